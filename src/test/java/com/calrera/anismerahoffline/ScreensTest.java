/*
 * Runs every test twice, once per screen class with its row titles in display order. setUp takes a
 * fresh Host from Launcher.host(), open() builds and sets up the screen, and each action is
 * followed by host.settle() before views or the AudioService are read. controller and activity are
 * reassigned whenever a test reopens or recreates the screen. withPlaylist() is called before
 * open() so the screen starts with that list. server and hits serve the HTTP tests, and the server
 * is stopped after each test.
 */
package com.calrera.anismerahoffline;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs both playlist screens offer, driven as a user drives them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
   @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
   public static List<Object[]> screens() {
      // Titles are in row order, so Audio116272 shows "three" before "two".
      return Arrays.asList(new Object[][]{{Audio116271.class, new String[]{"Low tone", "Middle tone", "High tone"}},
            {Audio116272.class, new String[]{"one", "three", "two"}}});
   }

   private final Class<? extends Activity> screen;
   private final String[] titles;
   Host host;
   ActivityController<? extends Activity> controller;
   Activity activity;
   HttpServer server;
   /**
    * Counts requests the loopback server answers; an AtomicInteger because the handler runs on the
    * server's own thread.
    */
   final AtomicInteger hits = new AtomicInteger();

   public ScreensTest(Class<? extends Activity> screen, String[] titles) {
      this.screen = screen;
      this.titles = titles;
   }

   @Before
   public void setUp() {
      host = Launcher.host();
   }

   Activity open() {
      // setup() takes the activity through create, start and resume and makes it visible.
      controller = Robolectric.buildActivity(screen).setup();
      host.settle();
      activity = controller.get();
      return activity;
   }

   /**
    * Measures and lays out the decor at exactly 480 by 800 px so the RecyclerView has bound rows.
    * getChildAt indexes laid-out children, not adapter positions: it returns null past the last
    * one, which ends the loop in listShowsBundledTracks. After a scroll, child 0 is no longer
    * position 0.
    */
   View row(int position) {
      View decor = activity.getWindow().getDecorView();
      decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      decor.layout(0, 0, 480, 800);
      return ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(position);
   }

   String text(int id) {
      return ((TextView)activity.findViewById(id)).getText().toString();
   }

   void click(int id) {
      activity.findViewById(id).performClick();
      host.settle();
   }

   Menu menu() {
      return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu();
   }

   void menuItem(int id) {
      // Flag 0 runs the item's action without extra menu behaviour, as a tap on it would.
      menu().performIdentifierAction(id, 0);
      host.settle();
   }

   AudioService service() {
      return host.service(AudioService.class);
   }

   @Test
   public void listShowsBundledTracks() {
      open();
      List<String> shown = new ArrayList<>();
      // row(i) lays out again on each call, so the count stays right even if a click changed the
      // list.
      for (int i = 0; row(i) != null; i++) {
         shown.add(((TextView)row(i)).getText().toString());
      }
      assertEquals(Arrays.asList(titles), shown);
   }

   @Test
   public void tappingTrackPlaysItAndControlsShowIt() {
      open();
      row(1).performClick();
      host.settle();
      assertTrue(service().isPlaying());
      assertEquals(titles[1], service().getCurrentItem().title);
      assertEquals(service().getNowPlayingText(), text(R.id.track_title));
      assertEquals("0:01", text(R.id.time_total));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
   }

   @Test
   public void playPauseNextPrevious() {
      open();
      row(0).performClick();
      host.settle();
      click(R.id.pause);
      assertTrue(service().isPaused());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      // While paused, the current time is expected to be hidden once 500 ms of looper time have
      // passed, and visible again once play resumes.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
      click(R.id.play);
      assertTrue(service().isPlaying());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
      click(R.id.next);
      assertEquals(titles[1], service().getCurrentItem().title);
      assertEquals(titles[1], text(R.id.track_title));
      click(R.id.prev);
      assertEquals(titles[0], text(R.id.track_title));
   }

   /**
    * Rotated while the autoplayed track plays and the info of another is fetched; the screen shows
    * dialog 3 again as Android's managed-dialog restore does, which Robolectric skips.
    */
   @Test
   public void rotationKeepsThePlayingTrackAndTheInfoFetch() {
      // The AutoPlayTrack extra starts row 1 playing as the screen opens.
      controller = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("AutoPlayTrack", 1)).setup();
      host.settle();
      activity = controller.get();
      assertEquals(titles[1], service().getCurrentItem().title);
      // A position of 600 lets the later check tell continued playback from a restart at 0.
      service().seekTo(600);
      List<Runnable> held = new ArrayList<>();
      ShadowPausedAsyncTask.overrideExecutor(held::add); // the fetch waits for the rotation
      // Group 6 is the context entry that opens the track info dialog; its fetch is only queued
      // here.
      pick(2, 6);
      controller.recreate();
      activity = controller.get();
      activity.showDialog(3);
      // Each held task runs and is followed by a settle, and any task queued meanwhile is run too,
      // so the fetch completes against the recreated screen.
      while (!held.isEmpty()) {
         held.remove(0).run();
         host.settle();
      }
      assertTrue(service().getCurrentPosition() >= 600); // played on, not started again
      assertEquals(titles[2], dialogText(R.id.title_text));
   }

   @Test
   public void shuffleAndRepeatKeptAcrossRestarts() {
      open();
      click(R.id.indicator_shuffle);
      click(R.id.indicator_repeat);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
      assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
      menuItem(R.id.repeat_mode_all);
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
      controller.pause().stop().destroy();
      host.settle();
      host = Launcher.host(); // the service, only bound, ends with the screen: the modes come from the save
      open();
      // Called directly so the checked state of the menu reflects the modes the screen restored.
      activity.onPrepareOptionsMenu(menu());
      assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
      assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
      menuItem(R.id.shuffle_mode_off);
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
   }

   /**
    * Shuffle draws a play order and moves no row; holds for every order drawn.
    */
   @Test
   public void shuffleKeepsRowsAndPlaysEachTrackOnce() {
      open();
      click(R.id.indicator_shuffle);
      // Repeat-all lets next wrap past the end, so three presses never stop at the last track.
      menuItem(R.id.repeat_mode_all);
      row(0).performClick();
      host.settle();
      assertEquals(titles[0], ((TextView)row(0)).getText().toString());
      assertEquals(titles[0], service().getCurrentItem().title);
      HashSet<String> played = new HashSet<>();
      // Three presses yield three titles; set equality with the three distinct titles proves none
      // repeated and none was skipped.
      for (int i = 0; i < titles.length; i++) {
         played.add(service().getCurrentItem().title);
         click(R.id.next);
      }
      assertEquals(new HashSet<>(Arrays.asList(titles)), played);
      menuItem(R.id.shuffle_mode_off);
      // After shuffle is off, next must take the following row, wrapping: with current index 2 of
      // 3, it goes to titles[0].
      int current = Arrays.asList(titles).indexOf(service().getCurrentItem().title);
      click(R.id.next);
      assertEquals(titles[(current + 1) % titles.length], service().getCurrentItem().title);
   }

   @Test
   public void gotoCurrentTrackScrollsToIt() throws Exception {
      // Thirty entries of three strings each, all on the same asset, make a list longer than the
      // 800 px viewport.
      String[] entries = new String[90];
      for (int i = 0; i < 30; i++) {
         entries[3 * i] = "audio116271/low.wav";
         entries[3 * i + 1] = "Track " + i;
         entries[3 * i + 2] = "asset";
      }
      withPlaylist(entries);
      open();
      menuItem(R.id.goto_current_track);
      // With nothing played yet, goto only shows the no-current-track toast.
      assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      // scrollToPosition takes effect only at the next layout, which row(0) triggers, so the
      // holder at position 28 exists before the click.
      list.scrollToPosition(28);
      row(0);
      list.findViewHolderForAdapterPosition(28).itemView.performClick();
      host.settle();
      list.scrollToPosition(0);
      row(0);
      // Position 28 has no holder once scrolled back, so a holder found after goto proves the list
      // scrolled to the playing track.
      assertNull(list.findViewHolderForAdapterPosition(28));
      menuItem(R.id.goto_current_track);
      row(0);
      assertEquals("Track 28", ((TextView)list.findViewHolderForAdapterPosition(28).itemView).getText().toString());
   }

   @Test
   public void seekingMovesPlayback() {
      open();
      row(0).performClick();
      host.settle();
      SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
      // The listener is called directly with fromUser true and progress 600, which the service
      // reports back as its position.
      shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
      host.settle();
      assertEquals(600, service().getCurrentPosition());
   }

   @Test
   public void stopFromMenu() {
      open();
      row(0).performClick();
      host.settle();
      menuItem(R.id.stop);
      assertTrue(service().isStopped());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
      assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
   }

   @Test
   public void shareFromMenuAndFromContextMenu() {
      open();
      row(0).performClick();
      host.settle();
      menuItem(R.id.share);
      // The share text puts the playing title into the listening_to string.
      assertEquals(activity.getString(R.string.listening_to, titles[0]), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
      contextItem(2, 4);
      assertEquals(activity.getString(R.string.listening_to, titles[2]), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   void contextItem(int position, int group) {
      pick(position, group);
      host.settle();
   }

   /**
    * Long-presses a row and picks the context menu entry of the group.
    */
   void pick(int position, int group) {
      row(position).performLongClick();
      // The context menu appears as an AlertDialog whose list items are MenuItems. Every item of
      // the matching group is clicked, not only the first.
      ListView list = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
         if (((MenuItem)list.getAdapter().getItem(i)).getGroupId() == group) {
            list.performItemClick(null, i, i);
         }
      }
   }

   /**
    * The first sound asks for write-settings, then storage; with both granted the others are set at once.
    */
   @Test
   public void setsSoundsThroughPermissionSteps() {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      open();
      AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
      // With write-settings errored, the first sound request must go through the settings screen.
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
      contextItem(0, 1);
      ((android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      host.settle();
      // The positive button of the explanation dialog starts the write-settings screen for a
      // result.
      Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
      shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
      // Returning OK after allowing the op makes the screen request storage permissions next.
      shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
      String[] storage = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
      shadowOf(activity.getApplication()).grantPermissions(storage);
      // The grant is delivered by hand for the permissions the screen asked for.
      activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
      host.settle();
      // With both permissions granted, groups 2 and 3 set their sounds at once, and the loop
      // checks all three default types.
      contextItem(1, 2);
      contextItem(2, 3);
      for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
         assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
      }
   }

   /**
    * Gives the screen its own list: 116271 adopts the one its service holds, 116272 loads its saved
    * file. Each entry is file, title, type.
    */
   void withPlaylist(String... entries) throws Exception {
      // Entries come in threes, so integer division ignores a trailing partial entry.
      int n = entries.length / 3;
      String[] files = new String[n], names = new String[n], descriptions = new String[n], types = new String[n];
      for (int i = 0; i < n; i++) {
         files[i] = entries[3 * i];
         names[i] = entries[3 * i + 1];
         // Descriptions are "About " plus the title, which the info tests check.
         descriptions[i] = "About " + names[i];
         types[i] = entries[3 * i + 2];
      }
      boolean first = screen == Audio116271.class;
      // Audio116271 gets id "Audio116271/playlist_0", which its service holds; Audio116272 gets
      // "Audio116272/playlist_1", saved as its playlist file.
      Playlist list = new Playlist.PlaylistExpander(first ? "Audio116271/playlist_0" : "Audio116272/playlist_1", "Test").expand(files, names, descriptions, types).build();
      if (first) {
         service().setPlaylist(list);
      } else {
         new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), "Audio116272_playlist.json");
      }
   }

   /**
    * A loopback Shoutcast server answering 7.html with the given status and body.
    */
   String stream(int status, String body) throws Exception {
      // The handler answers /7.html while the track's URI ends in /stream, so the info shows
      // server data only if the screen asks for 7.html beside the stream URI.
      return serve("/7.html", status, body.getBytes("UTF-8")).replace("7.html", "stream");
   }

   String serve(String path, final int status, final byte[] body) throws Exception {
      // Port 0 lets the system pick a free port, which the returned URL reads back; backlog 0
      // takes the system default.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext(path, exchange -> {
         hits.incrementAndGet();
         // The length sent is the body's exact byte count, so the response is not chunked.
         exchange.sendResponseHeaders(status, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   @After
   public void stopServer() {
      if (server != null) {
         server.stop(0);
      }
   }

   String dialogText(int id) {
      View view = ShadowDialog.getLatestDialog().findViewById(id);
      // Returns null for a view that is not VISIBLE, so tests can assert that a section is absent.
      return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
   }

   @Test
   public void trackInfoOfLiveStreamFromItsServer() throws Exception {
      // The test expects listener counts 5 and 4 and bitrate 128 from this body, and the song
      // title after the sixth comma keeps its own comma.
      withPlaylist(stream(200, "<html><body>5,1,9,100,4,128,Song, live</body></html>"), "Radio", "stream");
      open();
      contextItem(0, 6);
      String sep = System.getProperty("line.separator");
      // The title section is the track name, a blank line and the stream's song title, joined with
      // the platform line separator.
      assertEquals("Radio" + sep + sep + "Song, live", dialogText(R.id.title_text));
      assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 5, 4)));
      assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
      assertEquals("About Radio", dialogText(R.id.description_text));
   }

   @Test
   public void failedStreamServerIsNotAskedAgain() throws Exception {
      withPlaylist(stream(404, "gone"), "Radio", "stream");
      open();
      contextItem(0, 6);
      ShadowDialog.getLatestDialog().cancel();
      host.settle();
      contextItem(0, 6);
      // One hit after two info requests shows the failed server is remembered, and its section
      // stays hidden.
      assertEquals(1, hits.get());
      assertEquals("Radio", dialogText(R.id.title_text));
      assertEquals(null, dialogText(R.id.shoutcast_text));
   }

   /**
    * Robolectric shows a managed dialog again without preparing it, so each case gets a fresh screen.
    */
   @Test
   public void trackInfoOfUntitledAndOfMissingAsset() throws Exception {
      // The first entry has an empty title; the second names an asset the app does not contain.
      withPlaylist("audio116271/low.wav", "", "asset", "audio116271/gone.wav", "Gone", "asset");
      open();
      contextItem(0, 6);
      assertEquals(activity.getString(R.string.track_has_no_title), dialogText(R.id.title_text));
      // A new screen is opened so the second info dialog is built afresh instead of shown again
      // unprepared.
      controller.pause().stop().destroy();
      open();
      contextItem(1, 6);
      assertEquals("Gone", dialogText(R.id.title_text));
      assertEquals("About Gone", dialogText(R.id.description_text));
   }

   @Test
   public void liveStreamIsNotSetAsSound() throws Exception {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      withPlaylist("http://127.0.0.1:9/stream", "Radio", "stream");
      open();
      // Group 3 sets the alarm sound, so the toast names alarm_sound for the stream it refuses.
      contextItem(0, 3);
      assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void upLeadsToHomeScreen() {
      open();
      shadowOf(activity).clickMenuItem(android.R.id.home);
      Intent up = shadowOf(activity).getNextStartedActivity();
      // Only Audio116272 navigates up to Audio116271; Audio116271 starts nothing, so null is
      // expected.
      assertEquals(screen == Audio116272.class ? Audio116271.class.getName() : null, up != null ? up.getComponent().getClassName() : null);
   }

   /**
    * On restart the cache sync finds the downloaded file where the cache entry says it is.
    */
   @Test
   public void downloadedTrackIsKeptOfflineWhileItsFileIsThere() throws Exception {
      ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
      // A connected Wi-Fi network is reported so the cache service can download.
      shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
      // The file served is 4096 zero bytes.
      String uri = serve("/remote.wav", 200, new byte[4096]);
      withPlaylist(uri, "Remote", "remote");
      open();
      AudioCacheService cache = host.service(AudioCacheService.class);
      cache.download(uri);
      host.settle();
      assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
      // Stopping and starting the screen runs the cache sync, which must mark the entry as saved.
      controller.stop().start();
      host.settle();
      assertTrue(cache.getCacheItem(uri).saved);
   }
}
