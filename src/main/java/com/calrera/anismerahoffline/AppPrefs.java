/*
 * Static helpers that read the app's settings from the default shared preferences and the package
 * manager; the class cannot be created.
 */
package com.calrera.anismerahoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * App-wide settings: the chosen theme and the app's name as the user sees it.
 */
final class AppPrefs {
   private AppPrefs() {
   }

   static int getThemeId(Context context) {
      // A theme id that was never stored reads as 0.
      return PreferenceManager.getDefaultSharedPreferences(context).getInt("theme_id", 0);
   }

   /**
    * Every theme shows the app under its one label.
    */
   static String getAppName(Context context, int themeId) {
      return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
   }
}
