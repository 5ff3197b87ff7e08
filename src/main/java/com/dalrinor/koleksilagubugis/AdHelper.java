/*
 * Keeps a screen's ad banner area hidden: attach collapses the given container, and refresh does
 * nothing.
 */
package com.dalrinor.koleksilagubugis;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads, and hides the banner's
 * place in the layout.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void attach(Activity activity, LinearLayout container) {
        // A null container is skipped; GONE also frees the space the banner took in its parent
        // layout.
        if (container != null)
            container.setVisibility(View.GONE);
    }

    public static void refresh() {
    }
}
