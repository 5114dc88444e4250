package com.solnotia.burung.kacer.lengkap.bara;

/**
 * The app-wide services holder, created once when the application starts.
 */
final class AppServices {
    static final class Holder {
        static final AppServices INSTANCE = new AppServices();
    }
}
