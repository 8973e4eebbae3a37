/*
 * Robolectric test that starts SetRingtoneService three times with ringtone type 2 and records the
 * suffix of every local broadcast it sends back. The three requests are a bundled asset, a STREAM
 * item and an asset path that should fail, so exactly one success and two errors are expected, in
 * that order. Because order is asserted, each request is followed by host.settle() before the next
 * one starts. The test then reads back the notification sound the successful request installed.
 */
package com.calrera.anismerahoffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
   /**
    * Stripped from each received action, so "...SetRingtoneService.ERROR" is recorded as "ERROR".
    */
   private static final String PREFIX = "com.calrera.anismerahoffline.SetRingtoneService.";

   @Test
   public void setsNotificationSoundAndRefusesLiveStreamOrMissingFile() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      Host host = new Host(app);
      final List<String> got = new ArrayList<>();
      IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
      filter.addAction(PREFIX + "ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            got.add(intent.getAction().substring(PREFIX.length()));
         }
      }, filter);
      // Only the first item should succeed: the second is a STREAM, and the third names an asset
      // the service is expected to reject.
      AudioItem[] items = {new AudioItem("audio116273/bell.wav", "Bell", "", TrackType.ASSET),
            new AudioItem("http://127.0.0.1:1/live", "Live", "", TrackType.STREAM),
            new AudioItem("audio116273/none.wav", "None", "", TrackType.ASSET)};
      for (AudioItem item : items) {
         Intent intent = new Intent(app, SetRingtoneService.class);
         intent.putExtra(PREFIX + "AUDIO_ITEM", item);
         intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
         // 2 is RingtoneManager.TYPE_NOTIFICATION, the same type that is read back after the loop.
         intent.putExtra(PREFIX + "RINGTONE_TYPE", 2);
         app.startService(intent);
         host.settle();
      }
      assertEquals("[RINGTONE_SET, ERROR, ERROR]", got.toString());
      // Only the first request should have changed the notification default, so this URI must
      // point at the copy of bell.wav.
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
      try (Cursor row = app.getContentResolver().query(sound, null, null, null, null);
           InputStream in = app.getContentResolver().openInputStream(sound)) {
         row.moveToFirst();
         // The stored row must sit under Notifications and carry the IS_NOTIFICATION flag, not
         // just be an audio entry.
         assertEquals("Notifications", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
         assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
         // The stored bytes are counted one by one and compared with the asset's size on disk, so
         // an empty or truncated copy fails. The relative path is resolved against the test run's
         // working directory.
         int length = 0;
         while (in.read() >= 0) {
            length++;
         }
         assertEquals(new File("src/main/assets/audio116273/bell.wav").length(), length);
      }
   }
}
