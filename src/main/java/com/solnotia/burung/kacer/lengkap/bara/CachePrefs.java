/*
 * Reads two audio cache switches from the default shared preferences of the context that
 * AndromoApplication.getAppContext gives, and reports whether external storage is writable.
 * Nothing is cached here: every call reads the preference afresh, so a changed setting shows on
 * the next call.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

/**
 * The audio cache settings, read from the app's default shared preferences.
 */
public final class CachePrefs {
    /**
     * Both keys are package-visible constants, and both getters default to true when the key has
     * never been stored.
     */
    static final String AUTO_DELETE = "audio_cache_auto_delete";
    static final String AUTO_DOWNLOAD = "audio_cache_auto_download";

    private CachePrefs() {
    }

    /** Whether entries whose file has left the cache folder are marked as not cached. */
    public static boolean isAutoDeleteEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean(AUTO_DELETE, true);
    }

    /** Whether tracks left QUEUED are downloaded when a screen checks its list. */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean(AUTO_DOWNLOAD, true);
    }

    /** Whether external storage, where the cache folder lies, is mounted for writing. */
    public static boolean isStorageReady() {
        // Only MEDIA_MOUNTED counts, so a card mounted read-only (MEDIA_MOUNTED_READ_ONLY) or one
        // that is removed gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
