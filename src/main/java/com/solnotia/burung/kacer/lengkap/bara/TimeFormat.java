/*
 * Integer division truncates: 59999 ms gives 0:59. Minutes do not roll over into hours, so one
 * hour shows as 60:00.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import java.util.Locale;

/**
 * Formats a track time for the player's labels.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds, "m:ss": 61500 gives "1:01". */
    static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
