/*
 * Reads app-wide values for the screens: the theme's colorAccent through ThemeUtils, and the app's
 * label from the package manager as the organization name.
 */
package com.dalrinor.koleksilagubugis;

import android.content.Context;

/** What the screens say about the app itself, e.g. in a share text with no track. */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The name the app is published under: its label. */
    public static String getOrganizationName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
