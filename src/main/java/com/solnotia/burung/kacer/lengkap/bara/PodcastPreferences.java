/*
 * Stores the PlayerType by its enum name in a private preferences file; getPlayerType returns
 * STREAM until setPlayerType has stored a value.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the player type that the audio service last played with.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES = "com.solnotia.burung.kacer.lengkap.bara.PodcastPreferences";
    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(settings.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }

    static void setPlayerType(Context context, PlayerType playerType) {
        // apply writes in the background, so the new value can be read at once but may not be on
        // disk yet.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PLAYER_TYPE, playerType.name()).apply();
    }
}
