/*
 * Answers playback settings with fixed values: the player type is STREAM, and the context is never
 * read.
 */
package com.dalrinor.koleksilagubugis;

import android.content.Context;

/** The playback settings the audio screens read. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Tracks are always streamed by AudioService. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
