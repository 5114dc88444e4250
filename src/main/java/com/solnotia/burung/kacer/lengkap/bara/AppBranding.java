/*
 * Two static lookups against the calling Context, used for the screens' branding.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Context;

/**
 * The theme colour and the name the screens show for the app.
 */
final class AppBranding {
    private AppBranding() {
    }

    /** The theme's primary colour. */
    static int getThemeColor(Context context) {
        // Read from the given context's theme, so screens with different themes can get different
        // colours; 0 when colorPrimary is unset.
        return AppThemeHelper.getAttributeColor(context, R.attr.colorPrimary);
    }

    /** The app's display name, its label; the same whatever theme colour the caller has. */
    static String getDisplayName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
