/*
 * Names the single player kind, STREAM, whose ordinal is 0.
 */
package com.solnotia.burung.kacer.lengkap.bara;

/**
 * The kind of player the audio service runs; its ordinal travels in the PLAYER_TYPE extra.
 */
public enum PlayerType {
    STREAM
}
