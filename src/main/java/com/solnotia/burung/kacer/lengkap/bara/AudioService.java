package com.solnotia.burung.kacer.lengkap.bara;

/**
 * The player service (its issue writes the rest); Playlist keeps the player's state.
 */
public class AudioService {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
