/*
 * Exercises the Audio116273 screen end to end: its track list, tapping a row to play, and the
 * track info dialog for assets and live streams. Helpers open the activity, read row texts,
 * long-press a row into its info dialog, and save a playlist that the screen's manager then loads.
 * Live streams are served by loopback HTTP servers that record each requested path, so tests can
 * check which page the screen fetches and that a failed stream is not asked twice. Every helper
 * ends with host.settle(), so assertions see the state after all services, loopers and AsyncTasks
 * are done.
 */
package com.calrera.anismerahoffline;

import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Audio116273Test {
   /**
    * Every server started by stream(); they are stopped in tearDown so ports and threads do not
    * outlive the test.
    */
   private final List<HttpServer> servers = new ArrayList<>();
   /**
    * Synchronized because server threads append while the test thread reads.
    */
   private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
   private Application app;
   private Host host;
   private Audio116273 screen;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      host = Launcher.host();
   }

   @After
   public void tearDown() {
      for (HttpServer server : servers) {
         server.stop(0);
      }
   }

   private void open() {
      // setup() takes the activity through create, start and resume before settling.
      screen = Robolectric.buildActivity(Audio116273.class).setup().get();
      host.settle();
   }

   private String rows() {
      RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
      String texts = "";
      // Only laid-out children are read, each followed by ";", so two rows give "Bell;Buzz;".
      for (int i = 0; i < list.getChildCount(); i++) {
         texts += ((TextView)list.getChildAt(i)).getText() + ";";
      }
      return texts;
   }

   /** Long-presses a row and picks "Track info" from its context menu; returns what shows then. */
   private Dialog trackInfo(int row) {
      RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
      list.getChildAt(row).performLongClick();
      // The long-press shows the row's context menu as an AlertDialog, and its item 0 is clicked.
      Dialog menu = ShadowDialog.getLatestDialog();
      ListView items = ((android.app.AlertDialog)menu).getListView();
      items.performItemClick(items.getChildAt(0), 0, 0);
      host.settle();
      // After settling, this is either the info dialog or, while a fetch is still pending or has
      // failed, the progress dialog.
      return ShadowDialog.getLatestDialog();
   }

   /** A loopback Shoutcast server answering every page with this body; returns its stream's uri. */
   private String stream(String page) throws Exception {
      // Port 0 lets the system pick a free port, which is read back for the uri.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         requests.add(exchange.getRequestURI().getPath());
         // ISO-8859-1 maps each char to one byte, so the length sent matches the body written.
         byte[] body = page.getBytes("ISO-8859-1");
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      servers.add(server);
      // The uri's path is /stream, but the screen fetches a different page, as
      // liveStreamInfoComesFromItsServer shows.
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
   }

   /** Saves a playlist of these tracks as the screen's and has its manager load it. */
   private void load(String[] files, String[] titles, String[] types) throws Exception {
      String[] descriptions = new String[files.length];
      for (int i = 0; i < files.length; i++) {
         // Descriptions follow the titles, so "Radio" gets "About Radio".
         descriptions[i] = "About " + titles[i];
      }
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio116273/playlist_2", null);
      new Playlist.PlaylistLoader(expander.expand(files, titles, descriptions, types).build()).save(app, "Audio116273_playlist.json");
      // The manager is started with the saved file's name; settle() waits until its load and
      // everything it sets off have run.
      app.startService(Audio116273_PlaylistManager.buildLoadIntent(app, "Audio116273_playlist.json"));
      host.settle();
   }

   private static String text(Dialog dialog, int id) {
      View view = dialog.findViewById(id);
      // Hidden views read as "", so one comparison covers both the text and the visibility.
      return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : "";
   }

   @Test
   public void listsItsTracksAndPlaysATappedOne() {
      open();
      assertEquals("Bell;Buzz;", rows());
      RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
      // Tapping row 1 plays the second track through the real AudioService instance held by host.
      list.getChildAt(1).performClick();
      host.settle();
      AudioService service = host.service(AudioService.class);
      assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
      assertEquals("Buzz", service.getCurrentItem().title);
   }

   @Test
   public void assetTrackInfoShowsItsTags() {
      open();
      Dialog dialog = trackInfo(0);
      assertEquals("Bell", text(dialog, R.id.title_text));
      assertEquals("Sample Artist", text(dialog, R.id.artist_text));
      assertEquals("Sample Album", text(dialog, R.id.album_text));
      assertEquals("2020", text(dialog, R.id.year_text));
      // Asset tracks keep the Shoutcast field hidden.
      assertEquals("", text(dialog, R.id.shoutcast_text));
      assertTrue(screen.showingTrackInfo);
   }

   @Test
   public void aPlaylistTheManagerCannotLoadIsExpandedAndSaved() {
      open();
      // As this test shows, a load the manager cannot complete makes it expand the playlist and
      // save it to this file.
      app.startService(Audio116273_PlaylistManager.buildLoadIntent(app, "Audio116273_playlist.json"));
      host.settle();
      assertEquals(PlaylistStatus.SAVED, Audio116273_PlaylistManager.readStatus(app));
      assertTrue(new File(app.getFilesDir(), "Audio116273_playlist.json").exists());
      assertEquals("Bell;Buzz;", rows());
   }

   @Test
   public void liveStreamInfoComesFromItsServer() throws Exception {
      open();
      // The assertions below read this body's comma fields back: 12 listeners, 30 peak, 100 max, 9
      // unique, 128 kbps, and the song title.
      load(new String[]{stream("<html><body>12,1,30,100,9,128,Song Title</body></html>")}, new String[]{"Radio"}, new String[]{"stream"});
      assertEquals("Radio;", rows());
      Dialog dialog = trackInfo(0);
      // The screen joins its lines with the platform line separator.
      String nl = System.getProperty("line.separator");
      // The item title, a blank line, then the song title from the server's page.
      assertEquals("Radio" + nl + nl + "Song Title", text(dialog, R.id.title_text));
      assertEquals("Stream is online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
      assertEquals("", text(dialog, R.id.artist_text));
      assertEquals("About Radio", text(dialog, R.id.description_text));
      // The only request went to /7.html, not to the stream's own path.
      assertEquals("[/7.html]", requests.toString());
   }

   @Test
   public void failuresShowWhatTheItemItselfSays() throws Exception {
      open();
      // A body without the comma status fields makes the stream fetch fail.
      String bad = stream("no status here");
      load(new String[]{bad, "audio116273/missing.wav"}, new String[]{"Silent radio", "Lost"}, new String[]{"stream", "asset"});
      Dialog progress = trackInfo(0);
      // lastBadHtml holds the uri whose status page could not be read.
      assertEquals(bad, screen.lastBadHtml);
      // After the failure, the progress dialog stays up until it is cancelled.
      assertTrue(progress.isShowing());
      progress.cancel();
      host.settle();
      assertFalse(progress.isShowing());
      // The stream that failed is not asked again: the item's own title and description show.
      Dialog dialog = trackInfo(0);
      assertEquals("Silent radio|About Silent radio|", text(dialog, R.id.title_text) + "|" + text(dialog, R.id.description_text) + "|" + text(dialog, R.id.shoutcast_text));
      // There is still one request in total, so the failed stream was not fetched a second time.
      assertEquals(1, requests.size());
      dialog.dismiss();
      dialog = trackInfo(1);
      // A missing asset yields no tags, so the artist field stays hidden and only the item's own
      // title and description show.
      assertEquals("Lost|About Lost|", text(dialog, R.id.title_text) + "|" + text(dialog, R.id.description_text) + "|" + text(dialog, R.id.artist_text));
      // Dialog 3 with no item pending, e.g. restored after its fetch was let go, ends in a toast.
      screen.showDialog(3);
      host.settle();
      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
   }
}
