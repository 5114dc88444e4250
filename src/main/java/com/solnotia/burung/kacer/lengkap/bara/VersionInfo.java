/*
 * Returns the manifest's versionName, or an empty string when the package manager cannot find this
 * package.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version as its manifest gives it.
 */
final class VersionInfo {
    private VersionInfo() {
    }

    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
