/*
 * Each query fetches ConnectivityManager anew through the reflected application context, so the
 * answer reflects the network at call time. The three public checks share one private test in
 * which -1 means any network type.
 */
package com.calrera.anismerahoffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network as ConnectivityManager reports it. The calls take no Context: the running
 * application is used.
 */
public final class NetworkState {

   private NetworkState() {
   }

   /**
    * The application of this process, as the framework's ActivityThread holds it.
    */
   static Context getApplicationContext() {
      try {
         // ActivityThread is reached by name through reflection; any reflective failure is
         // rethrown unchecked as IllegalStateException.
         return (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   private static boolean isConnected(int type) {
      ConnectivityManager manager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = manager.getActiveNetworkInfo();
      // No active network gives false; e.g. with Wi-Fi active, isConnected() and isWifiConnected()
      // are true and isMobileConnected() is false.
      return info != null && info.isConnected() && (type < 0 || info.getType() == type);
   }

   public static boolean isConnected() {
      return isConnected(-1);
   }

   public static boolean isWifiConnected() {
      return isConnected(ConnectivityManager.TYPE_WIFI);
   }

   public static boolean isMobileConnected() {
      return isConnected(ConnectivityManager.TYPE_MOBILE);
   }
}
