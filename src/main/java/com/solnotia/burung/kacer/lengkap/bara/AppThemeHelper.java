/*
 * Works in two steps: an attribute is first resolved to a style id, and that style is then queried
 * for a colour. The colour can then be paired with a contrasting or a dimmed colour for drawing on
 * top of it.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme and the styles it names.
 */
final class AppThemeHelper {
    private AppThemeHelper() {
    }

    /** The style or theme resource that a theme attribute names, or 0 when it names none. */
    static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references, so an attribute that points at another
        // attribute yields the final resource id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The background colour of a style, or -1 when it has none. */
    static int getBackgroundColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.background});
        int color = a.getColor(0, -1);
        // TypedArray objects are shared by the framework, so each one must be recycled once it has
        // been read.
        a.recycle();
        return color;
    }

    /** Black on a light colour, white on a dark one. */
    static int getContrastColor(int color) {
        // Each channel runs from 0 to 255, so luminance does too. Pure yellow (255,255,0) gives
        // about 225.9, above 160, so black. The -1 default is opaque white, which gives 255 and
        // also black.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 160 ? Color.BLACK : Color.WHITE;
    }

    /** A colour taken halfway towards the background it sits on: an inactive control's colour. */
    static int getDimmedColor(int backgroundColor, int color) {
        // Each channel is the integer mean, so white over black gives 127,127,127. Alpha is
        // dropped and the result is always opaque.
        return Color.rgb((Color.red(color) + Color.red(backgroundColor)) / 2,
                (Color.green(color) + Color.green(backgroundColor)) / 2,
                (Color.blue(color) + Color.blue(backgroundColor)) / 2);
    }

    /** The colour that a theme attribute holds, or 0 when it holds none. */
    static int getAttributeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
