/*
 * Small theme lookups: resolving an attribute to a resource id or a colour, and reading a style's
 * primary and secondary text colours by index.
 */
package com.dalrinor.koleksilagubugis;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Colours of the screens' music controls, read from the theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute points to, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The text colours of a style, such as the one R.attr.toolbar_theme points to. */
    public static TypedArray getStyle(Context context, int styleResId) {
        // Index 0 is textColorPrimary and index 1 is textColorSecondary, the order the getters
        // read; the caller recycles the returned TypedArray.
        return context.obtainStyledAttributes(styleResId,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    public static int getPrimaryColor(TypedArray style) {
        return style.getColor(0, 0xdfffffff);
    }

    public static int getInactiveColor(TypedArray style, int fallback) {
        return style.getColor(1, fallback);
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // data holds the colour when the attribute resolves to a colour value.
        return value.data;
    }
}
