/*
 * Reads the player type, stored as an enum constant name under player_type in the default shared
 * preferences.
 */
package com.dravolia;

import android.content.Context;
import android.preference.PreferenceManager;

/** The stored player type; streaming unless set otherwise. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context c) {
        String name = PreferenceManager.getDefaultSharedPreferences(c).getString("player_type", PlayerType.STREAM.name());
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
