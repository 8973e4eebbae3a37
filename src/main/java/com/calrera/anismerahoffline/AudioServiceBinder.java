/*
 * Clients reach the service through serviceRef.get(), which can return null once the service has
 * been collected.
 */
package com.calrera.anismerahoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService hand their clients; it holds the service weakly.
 */
class AudioServiceBinder<T> extends Binder {
   public final WeakReference<T> serviceRef;

   AudioServiceBinder(T service) {
      serviceRef = new WeakReference<T>(service);
   }
}
