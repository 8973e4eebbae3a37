/*
 * Handles one intent at a time on the IntentService worker thread. It opens the track as an asset,
 * a remote address or a local file, inserts a MediaStore audio row flagged for the requested sound
 * type, copies the bytes into that row's stream and makes the new uri the default for the type.
 * Any failure leaves the result as ERROR; the broadcast is always sent and carries the type, so
 * receivers know which setting the answer concerns.
 */
package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RingtoneManager types 1, 2, 4): the
 * sound is copied to the shared folder for that type, recorded in MediaStore and made the
 * default. Answers with a RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
   private static final String PREFIX = "com.calrera.anismerahoffline.SetRingtoneService.";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
      // Without the extra, the type is a ringtone.
      int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      String result = "ERROR";
      // A live stream has no end to copy, so it goes straight to the ERROR broadcast.
      if (item != null && !item.trackType.isLiveStream()) {
         // try-with-resources closes the input on every path; copy closes the output.
         try (InputStream in = open(item, folder)) {
            // Any type other than notification or alarm, including an unknown value, uses the
            // ringtones folder.
            String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                  : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file keeps the track's last path segment as its name, extension included, which
            // also drives the MIME guess below.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            // Since API 29 MediaStore places the file in the shared folder itself; before, it is
            // written where DATA says.
            if (Build.VERSION.SDK_INT >= 29) {
               values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
               File dir = Environment.getExternalStoragePublicDirectory(dirName);
               dir.mkdirs();
               values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the extension only; an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one of the three flags is true for a known type, so the sound is listed only
            // under that category.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // The row must exist before its stream can be opened, hence insert, then copy.
            copy(in, getContentResolver().openOutputStream(uri));
            // Runs only after the copy finished, so the default never points at an empty file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
         } catch (IOException | RuntimeException e) {
            e.printStackTrace();
         }
      }
      // The action is PREFIX plus RINGTONE_SET or ERROR.
      Intent broadcast = new Intent(PREFIX + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(PREFIX + "RINGTONE_TYPE", type);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }

   private InputStream open(AudioItem item, String folder) throws IOException {
      if (item.isAsset()) {
         // Asset tracks keep uris relative to the playlist folder, so the folder is put back in
         // front. Example: folder "sounds" and uri "birds/Rain.mp3" open "sounds/birds/Rain.mp3".
         return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
      }
      return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
   }

   private static void copy(InputStream in, OutputStream out) throws IOException {
      try {
         byte[] buffer = new byte[8192];
         // Copies until read reports end of stream.
         for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
         }
      } finally {
         out.close();
      }
   }
}
