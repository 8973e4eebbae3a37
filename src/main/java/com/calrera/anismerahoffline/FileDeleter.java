/*
 * Deletes every given path in doInBackground and ANDs the results, so one failure makes the whole
 * result false; onPostExecute hands it to the callback when one was given.
 */
package com.calrera.anismerahoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background; the callback hears on the main thread whether every
 * file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

   public interface DeleteCallback {
      void onDeleteResult(boolean success);
   }

   private final DeleteCallback callback;

   public FileDeleter(DeleteCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      boolean success = true;
      for (String path : paths) {
         // &= keeps the loop going after a failure, so every path is still tried; a missing file
         // counts as a failure because delete returns false, and no paths at all give true.
         success &= new File(path).delete();
      }
      return success;
   }

   @Override
   protected void onPostExecute(Boolean success) {
      if (callback != null) {
         callback.onDeleteResult(success);
      }
   }
}
