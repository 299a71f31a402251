/*
 * Reads the chosen player type under "player_type" in the default shared preferences, STREAM when
 * nothing is stored.
 */
package com.lanrenex.deen;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio screens' preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
