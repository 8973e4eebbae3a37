/*
 * Reads the chosen player type from default shared preferences, STREAM when nothing is stored.
 */
package com.calrera.anismerahoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's player settings, kept in the app's default preferences.
 */
final class PodcastPreferences {
   private PodcastPreferences() {
   }

   static PlayerType getPlayerType(Context context) {
      // A stored name that is not a PlayerType constant makes valueOf throw
      // IllegalArgumentException.
      return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
   }
}
