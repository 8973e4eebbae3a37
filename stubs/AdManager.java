package com.calrera.anismerahoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service SDK wrapper, which is not part of this project: banner and
 * fullscreen calls are accepted and show nothing.
 */
final class AdManager {
   private AdManager() {
   }

   static void loadBanner(Activity activity, LinearLayout bannerLayout) {
   }

   static void refresh() {
   }

   static void requestFullscreen(Activity activity) {
   }

   static void showFullscreen(Activity activity) {
   }

   static void destroyFullscreen(Activity activity) {
   }
}
