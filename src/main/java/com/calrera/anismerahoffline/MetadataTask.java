/*
 * Subclasses supply only doInBackground; onPostExecute, which AsyncTask skips for a cancelled
 * task, calls the listener first and then the callback.
 */
package com.calrera.anismerahoffline;

import android.os.AsyncTask;

/**
 * A background metadata job the screens hold and cancel. It hands its result, on the main thread,
 * to the listener it was made with; a cancelled job tells nobody.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
   private final MetadataCallback callback;
   private final TrackInfoListener trackInfoListener;

   MetadataTask(MetadataCallback callback, TrackInfoListener trackInfoListener) {
      this.callback = callback;
      this.trackInfoListener = trackInfoListener;
   }

   @Override
   protected void onPostExecute(Result result) {
      if (trackInfoListener != null) {
         // The cast holds only when Result is TrackInfo, so a listener suits only such tasks; a
         // null result is passed through.
         trackInfoListener.onTrackInfo((TrackInfo)result);
      }

      if (callback != null) {
         // completed is true for any non-null result; canceled is false because a cancelled task
         // never gets here.
         callback.onMetadataJobFinished(result != null, false, result instanceof AudioResult ? (AudioResult)result : AudioResult.empty());
      }
   }
}
