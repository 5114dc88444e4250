package com.solnotia.burung.kacer.lengkap.bara;

/**
 * The app-wide settings holder, created once when the application starts.
 */
final class AppSettings {
    static final class Holder {
        static final AppSettings INSTANCE = new AppSettings();
    }
}
