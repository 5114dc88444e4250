/*
 * Holds one parsed status page as final fields, built by ShoutcastInfoTask; callers check for
 * empty() with == rather than by comparing values.
 */
package com.solnotia.burung.kacer.lengkap.bara;

/**
 * What a stream server's status page tells: stream status (non-zero when a source is on the
 * air), listener counts, bitrate in kbps and the song title. empty() is one shared instance, told
 * apart by identity, for a stream whose status could not be had.
 */
public class ShoutcastInfo {
    /**
     * The task compares results against this one instance. A page that parses to all zeros and an
     * empty title is a separate object, so it still counts as a real answer.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    /**
     * Reached only through getSongTitle; it is never null, because both the parser and EMPTY
     * supply a string.
     */
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
