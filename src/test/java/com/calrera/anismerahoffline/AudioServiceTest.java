/*
 * Plays a three-track playlist built from the Audio116271 resource arrays through AudioService's
 * started actions. It checks player state, index, title and the local broadcasts the service
 * sends. Host gives each WAV its real duration, so completion fires once the main looper is
 * advanced past 1000 ms. The receiver turns each broadcast into one token, so a sequence of events
 * compares as a single string.
 */
package com.calrera.anismerahoffline;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
   private static final String EXTRA = "com.calrera.anismerahoffline.extra.";
   private final List<String> got = new ArrayList<>();
   private Application app;
   private Host host;
   private AudioService service;
   private Playlist playlist;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      host = new Host(app, AudioService.class);
      service = host.service(AudioService.class);
      IntentFilter filter = new IntentFilter();
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for (String b : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
         filter.addAction("com.calrera.anismerahoffline.broadcast." + b);
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(EXTRA + "STATE");
            String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // Extras are checked in this order, so a broadcast carrying a state shows as the state
            // even if it also has text; -1 marks a position broadcast without a position.
            got.add(state != null ? state : text != null ? "'" + text + "'" : error != null ? "E " + error
                  : intent.getAction().endsWith("POSITION_CHANGED") ? "@" + intent.getIntExtra(EXTRA + "SEEK_POSITION", -1) : "TRACK");
         }
      }, filter);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
      // The id is set before build() so the built playlist carries it.
      expander.id = "Audio116271/playlist_0";
      playlist = expander.fromResources(app, R.array.Audio116271_track_files, R.array.Audio116271_track_titles,
            R.array.Audio116271_track_descriptions, R.array.Audio116271_track_types).build();
   }

   private void send(String action, int index) {
      Intent intent = new Intent("com.calrera.anismerahoffline.audio.action." + action, null, app, AudioService.class);
      // A negative index sends no TRACK_INDEX extra, as for PAUSE, NEXT and STOP.
      if (index >= 0) {
         intent.putExtra(EXTRA + "TRACK_INDEX", index);
      }
      app.startService(intent);
      host.settle();
   }

   private String now() {
      // The index comes from the playlist and the state and title from the service, e.g. "Playing
      // 1 Middle tone".
      return service.getPlayerState() + " " + playlist.getCurrentIndex() + " " + service.getCurrentItem().title;
   }

   @Test
   public void playsPausesResumesSeeksMovesAndStops() {
      service.setPlaylist(playlist);
      send("PLAY", 1);
      assertEquals("Playing 1 Middle tone", now());
      // Host reads this duration from the WAV's fmt and data chunks.
      assertEquals(1000, service.getDuration());
      send("PAUSE", -1);
      send("PLAY", 1);
      // This is a direct call, not an intent; settle() then lets its @500 broadcast arrive.
      service.seekTo(500);
      host.settle();
      assertEquals(500, service.getCurrentPosition());
      // Playing track 1 first announces its text, then Preparing, the track change and Playing;
      // resuming after the pause sends no new track or text.
      assertEquals("['Middle tone', Preparing, TRACK, Playing, Paused, Playing, @500]", got.toString());
      send("NEXT", -1);
      assertEquals("Playing 2 High tone", now());
      send("PREVIOUS", -1);
      assertEquals("Playing 1 Middle tone", now());
      // Cleared so only STOP's broadcasts are compared.
      got.clear();
      send("STOP", -1);
      // Stopping clears the now-playing text before it reports Stopped.
      assertEquals("['', Stopped]", got.toString());
      // The stopped state is mirrored onto the playlist as well.
      assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
   }

   @Test
   public void completionAdvancesByRepeatMode() {
      service.setPlaylist(playlist);
      // Indexed by ordinal, so the order must follow RepeatMode's declaration order: the first
      // mode stops on the last track, the second replays it, and the third wraps to track 0.
      String[] expected = {"Stopped 2 High tone", "Playing 2 High tone", "Playing 0 Low tone"};
      for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
         playlist.repeatMode = mode;
         send("PLAY", 2);
         // 1001 ms carries the clock just past the 1000 ms track, so completion fires.
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
         host.settle();
         // The failure message names the mode.
         assertEquals(mode.name(), expected[mode.ordinal()], now());
      }
   }

   @Test
   public void manualMovesIgnoreOneTrackAndWrapUnderAllTracks() {
      service.setPlaylist(playlist);
      playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
      send("PLAY", 0);
      // NEXT moves on even under ONE_TRACK; that mode only governs completion.
      send("NEXT", -1);
      assertEquals("Playing 1 Middle tone", now());
      playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      send("PREVIOUS", -1);
      // Starting from track 1, the second PREVIOUS wraps from 0 to 2.
      send("PREVIOUS", -1);
      assertEquals("Playing 2 High tone", now());
      // NEXT wraps from 2 back to 0.
      send("NEXT", -1);
      assertEquals("Playing 0 Low tone", now());
   }

   @Test
   public void playForAnotherPlaylistLoadsItThroughItsManager() throws Exception {
      // The playlist is saved to a.json while the service holds none, so PLAY must load it.
      new Playlist.PlaylistLoader(playlist).save(app, "a.json");
      Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
      play.putExtra(EXTRA + "TRACK_INDEX", 2);
      play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
      // The service gets the playlist id and a PendingIntent for the manager's load intent; index
      // 2 must survive the load.
      play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
            Audio116271_PlaylistManager.createLoadIntent(app, "a.json"), PendingIntent.FLAG_IMMUTABLE));
      app.startService(play);
      host.settle();
      // Reads back the playlist the service loaded, because now() takes the index from it.
      playlist = service.getPlaylist();
      assertEquals("Playing 2 High tone", now());
   }

   @Test
   public void missingAssetReportsError() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "x");
      service.setPlaylist(expander.expand(new String[]{"none.wav"}, new String[]{"None"}, new String[]{""}, new String[]{"asset"}).build());
      send("PLAY", 0);
      // A missing asset leaves the player stopped, and the last broadcast is the error, naming the
      // title and then the file: "None: none.wav".
      assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
      assertEquals("E None: none.wav", got.get(got.size() - 1));
   }
}
