package com.dalrinor.koleksilagubugis;

/** Holds the listener of a stream lookup that also hears why a lookup found no statistics. */
interface ItemLoader {

    /** Hears a StreamMetadataTask: a failed lookup's status first, then the result. */
    interface ItemListener {
        /** The stream's statistics, or LoadResult.none() when the lookup found none. */
        void onResult(LoadResult result);

        /** The lookup of url failed: -1 when its page is no status line, -3 when no page came. */
        void onStatus(String url, int status);
    }
}
