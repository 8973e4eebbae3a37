/*
 * Drives AudioCacheService through started intents and direct calls against a loopback HTTP
 * server, then checks the cache entries, files and local broadcasts that result. The server serves
 * a 20000-byte WAV and an HTML page posing as an MP3, and counts each request so tests can prove
 * nothing was fetched. Host delivers the started intents and settle() waits out the downloads, so
 * every check runs after all queued work ends. Caches are kept per file name: selectCache switches
 * the active map, and the tests check what gets saved to and loaded from those files.
 */
package com.calrera.anismerahoffline;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
   private static final String EXTRA = "com.calrera.anismerahoffline.extra.";
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Every broadcast received, in arrival order; tests assert on its order and count.
    */
   private final List<Intent> broadcasts = new ArrayList<>();
   /**
    * Atomic because server threads increment it while the test thread reads.
    */
   private final AtomicInteger requests = new AtomicInteger();
   private HttpServer server;
   private Host host;
   private AudioCacheService cache;
   private String base;

   @Before
   public void setUp() throws Exception {
      // Port 0 lets the system pick a free port, which is read back into base.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      serve("/track.wav", "audio/wav", new byte[20000]);
      serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      // AudioCacheService is passed as bound, so a bindService call from the app reaches the same
      // instance that cache holds.
      host = new Host(app, AudioCacheService.class);
      IntentFilter filter = new IntentFilter();
      // Lists CATEGORY_DEFAULT so broadcasts that carry it still match, since every category of an
      // intent must appear in the filter.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
         filter.addAction("com.calrera.anismerahoffline.AudioCache.broadcast." + action);
      }
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
         }
      }, filter);
      cache = host.service(AudioCacheService.class);
   }

   @After
   public void tearDown() {
      server.stop(0);
   }

   private void serve(String path, String type, byte[] body) {
      server.createContext(path, exchange -> {
         requests.incrementAndGet();
         // htmlAnswerIsRefused depends on this Content-Type header; the body length is sent up
         // front.
         exchange.getResponseHeaders().set("Content-Type", type);
         exchange.sendResponseHeaders(200, body.length);
         // Closing the body stream ends the exchange.
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
   }

   private void send(String action, String uri) {
      // FROM_URI may be null, as it is for SAVE_CACHE.
      app.startService(new Intent("com.calrera.anismerahoffline.AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", uri));
      host.settle();
   }

   private String file(String name) throws Exception {
      // getFileStreamPath resolves a name in the app's files directory, where the cache files are
      // written.
      return new String(Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8");
   }

   private List<String> actions() {
      List<String> actions = new ArrayList<>();
      for (Intent intent : broadcasts) {
         actions.add(intent.getAction().replace("com.calrera.anismerahoffline.AudioCache.broadcast.", ""));
      }
      return actions;
   }

   @Test
   public void downloadStoresTheFileAndMarksTheEntry() {
      String uri = base + "/track.wav";
      send("DOWNLOAD", uri);

      CacheItem item = cache.getCacheItem(uri);
      assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
      assertTrue(item.saved);
      // All 20000 served bytes landed in a file inside the cache directory.
      assertEquals(20000, new File(item.filePath).length());
      assertEquals(cache.getCacheDirectory(), new File(item.filePath).getParent());
      assertEquals(item.filePath, broadcasts.get(0).getStringExtra(EXTRA + "TO_PATH"));
      assertEquals(uri, broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
      // There is exactly one broadcast: this download sends DOWNLOADED and nothing else.
      assertEquals(1, broadcasts.size());
   }

   @Test
   public void htmlAnswerIsRefused() {
      String uri = base + "/page.mp3";
      send("DOWNLOAD", uri);

      CacheItem item = cache.getCacheItem(uri);
      // The text/html content type fails the download, even though the status was 200 and the path
      // ends in .mp3.
      assertEquals(CacheItem.CacheState.ERROR, item.state);
      assertFalse(item.saved);
      // No file is left at the entry's path.
      assertFalse(new File(item.filePath).exists());
      assertEquals("[ERROR]", actions().toString());
      assertTrue(broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
      // The error names the uri under FILE rather than FROM_URI.
      assertEquals(uri, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
   }

   @Test
   public void cancelReachesADownloadStillQueued() {
      String uri = base + "/track.wav";
      cache.download(uri);
      // The downloader takes the CANCEL before the download it queued.
      Intent download = shadowOf(app).getNextStartedService();
      // cancelDownload queues its intent after the download was pulled from the queue, and
      // startService then puts the download back behind it.
      cache.cancelDownload(uri);
      app.startService(download);
      host.settle();

      assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
      // The server was never contacted.
      assertEquals(0, requests.get());
      assertFalse(new File(cache.getFilePath(uri)).exists());
      // The slot is free again: a new request downloads.
      send("DOWNLOAD", uri);
      // A CANCELLED entry does not block the uri.
      assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
   }

   @Test
   public void deleteRemovesTheFile() {
      String uri = base + "/track.wav";
      send("DOWNLOAD", uri);
      // The path is read before DELETE, because DELETE returns the entry to READY.
      String path = cache.getFilePath(uri);
      send("DELETE", uri);

      assertFalse(new File(path).exists());
      assertFalse(cache.isCached(uri));
      assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
      assertEquals("[DOWNLOADED, DELETED]", actions().toString());
   }

   @Test
   public void savedCacheLoadsAgain() {
      String uri = base + "/track.wav";
      cache.selectCache("first.dat");
      host.settle();
      send("DOWNLOAD", uri);
      // The progress set here must survive the save and the reload.
      cache.setPlaybackPosition(uri, 1234);
      // Switching away saves first.dat; forgetting its map makes the next selection read the file.
      cache.selectCache("second.dat");
      host.settle();
      // registerCache with null drops the in-memory map, so selecting first.dat again must read it
      // from disk.
      AudioCacheService.registerCache("first.dat", null);
      cache.selectCache("first.dat");
      host.settle();

      CacheItem item = cache.getCacheItem(uri);
      assertTrue(item.saved);
      assertEquals(1234, item.progress);
      assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
      assertTrue(new File(item.filePath).exists());
      // Only presence is checked, not order or count; the message lists all actions if the check
      // fails.
      assertTrue(actions().toString(), actions().containsAll(Arrays.asList("SAVED", "LOADED")));
   }

   @Test
   public void mergeAndDeleteFoldsAnOldFileIntoTheSelectedCache() throws Exception {
      String uri = base + "/track.wav";
      cache.selectCache("old.dat");
      host.settle();
      send("DOWNLOAD", uri);
      // audio_cache.dat starts without the entry, so any presence after the merge comes from
      // old.dat.
      cache.selectCache("audio_cache.dat");
      host.settle();
      assertFalse(cache.containsItem(uri));
      cache.mergeAndDeleteCache("old.dat");
      host.settle();

      assertTrue(cache.isCached(uri));
      assertFalse(app.getFileStreamPath("old.dat").exists());
      // SAVE_CACHE without a uri writes the selected cache, so its file can be read back.
      send("SAVE_CACHE", null);
      assertTrue(file("audio_cache.dat").contains("track.wav"));
   }

   @Test
   public void downloadForACacheSwitchedAwayIsWrittenToItsFile() throws Exception {
      String uri = base + "/track.wav";
      cache.selectCache("a.dat");
      host.settle();
      // Both downloads are only queued here; switching to b.dat before settling means they finish
      // after a.dat is no longer selected.
      cache.download(uri);
      cache.download(base + "/page.mp3");
      cache.selectCache("b.dat");
      host.settle();

      assertFalse(cache.containsItem(uri));
      // getCacheMap reaches a.dat's map while a.dat is not selected.
      assertTrue(AudioCacheService.getCacheMap("a.dat").isCached(uri));
      assertTrue(file("a.dat").contains("\"saved\":true"));
      assertTrue(actions().contains("DOWNLOADED"));
      assertTrue(shadowOf(cache).isForegroundStopped()); // the failed one gave its slot back too
   }

   @Test
   public void firstCacheSelectedKeepsTheEntriesMadeBefore() {
      String uri = base + "/track.wav";
      send("DOWNLOAD", uri);
      // Selecting the first cache after a download keeps the entries already made.
      cache.selectCache("first.dat");
      host.settle();
      assertTrue(cache.isCached(uri));
   }

   @Test
   public void noConnectionNoDownload() {
      String uri = base + "/track.wav";
      // A null active network makes the service see no connection.
      shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      send("DOWNLOAD", uri);

      assertFalse(cache.containsItem(uri));
      assertEquals(0, requests.get());
      // Not even an ERROR broadcast follows the refusal.
      assertTrue(broadcasts.isEmpty());
   }

   @Test
   public void refusedAndCachedRequestsHoldNoDownloadSlot() throws Exception {
      String uri = base + "/track.wav";
      ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo network = connectivity.getActiveNetworkInfo();
      cache.selectCache("c.dat");
      host.settle();
      shadowOf(connectivity).setActiveNetworkInfo(null);
      // This request is refused because there is no network.
      send("DOWNLOAD", uri);
      shadowOf(connectivity).setActiveNetworkInfo(network);
      // This one downloads, now that the network is restored.
      send("DOWNLOAD", uri);
      // The uri is already cached, so this fetches nothing new.
      send("DOWNLOAD", uri);
      // Moves the main looper's clock one second ahead, so messages that these requests posted
      // with a delay run.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // Only broadcasts from the next download are checked.
      broadcasts.clear();
      // The query keeps the server's /track.wav context but makes a new cache entry.
      send("DOWNLOAD", uri + "?again");

      assertTrue(actions().toString(), actions().contains("SAVED"));
      assertTrue(file("c.dat").contains("track.wav?again"));
      // Foreground stops only once no slot is held, so the refused and the cached requests above
      // released theirs.
      assertTrue(shadowOf(cache).isForegroundStopped());
   }
}
