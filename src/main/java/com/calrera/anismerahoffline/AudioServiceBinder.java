package com.calrera.anismerahoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

class AudioServiceBinder<T> extends Binder {
   public final WeakReference<T> serviceRef;

   AudioServiceBinder(T service) {
      serviceRef = new WeakReference<T>(service);
   }
}
