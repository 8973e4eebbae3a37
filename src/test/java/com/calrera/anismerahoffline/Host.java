/*
 * Stands in for the framework parts the tests rely on. It keeps one real instance per service
 * class, delivers queued started intents to onStartCommand, runs AsyncTasks on real threads and
 * drains every looper. A test builds its Host first, because the constructor clears the app's
 * static singletons and installs the binder and media hooks. settle() is then called after each
 * action to run everything that action set off. Media data sources are turned into string keys,
 * from which MediaPlayer shadows read a duration and the metadata retriever shadow reads INFO
 * tags, both parsed from the WAV bytes by parse().
 */
package com.calrera.anismerahoffline;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host: does for the app what Android does and Robolectric leaves undone. Bound services get
 * their real binder, started intents reach the real service's onStartCommand, and the media
 * decoder's shadows learn each data source's duration and tags from the WAV file it names.
 */
public final class Host {
   private final Application app;
   /**
    * Service instances by class, filled lazily by instance(), so bound and started intents of one
    * class reach the same object.
    */
   private final Map<Class<?>, Service> services = new HashMap<>();
   /**
    * AsyncTasks handed to the pool and not yet finished; settle() treats any nonzero value as
    * busy.
    */
   private final AtomicInteger running = new AtomicInteger();
   /**
    * Intents seen by bindService, compared by identity in settle() so only those exact objects are
    * dropped from the started queue.
    */
   private final List<Intent> bindIntents = new ArrayList<>();
   /**
    * Grows on every delivered start, so each onStartCommand gets a new start id.
    */
   private int startId;

   /**
    * Hosts the app of this context; bindService on each of the bound classes, whatever the intent's
    * action, gets its real binder, and the intent it binds with is not taken for a started one.
    */
   public Host(Context context, Class<?>... bound) {
      app = (Application)context.getApplicationContext();
      // A new app each test: statics would keep the last test's receivers, service, lists and caches.
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
      ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
      ReflectionHelpers.setStaticField(Playlist.class, "appContext", null);
      for (Class<?> manager : new Class<?>[]{Audio116271_PlaylistManager.class, Audio116272_PlaylistManager.class, Audio116273_PlaylistManager.class}) {
         ReflectionHelpers.setStaticField(manager, "currentPlaylist", null);
      }
      // A cached pool runs queued AsyncTasks at the same time rather than one after another.
      ExecutorService pool = Executors.newCachedThreadPool();
      ShadowPausedAsyncTask.overrideExecutor(task -> {
         // Counted before the task is handed to the pool, so settle() never sees zero between
         // hand-off and start.
         running.incrementAndGet();
         pool.execute(() -> {
            try {
               task.run();
            } finally {
               // Decremented in finally, so a task that throws still lets settle() finish.
               running.decrementAndGet();
            }
         });
      });
      // Robolectric looks up each bindService intent here, then records it as started as well.
      ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForIntent",
            new HashMap<Intent.FilterComparison, Object>() {
               @Override
               public Object getOrDefault(Object key, Object otherwise) {
                  // Records the intent, then looks it up under a component-only key; that matches
                  // the component-only registrations made below, whatever action or extras the
                  // caller used.
                  Intent intent = ((Intent.FilterComparison)key).getIntent();
                  bindIntents.add(intent);
                  return super.getOrDefault(new Intent.FilterComparison(new Intent().setComponent(intent.getComponent())), otherwise);
               }
            });
      // Registering each bound class here creates its service at once and calls onBind with a
      // plain component intent.
      for (Class<?> cls : bound) {
         Intent intent = new Intent(app, cls);
         shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
               new ComponentName(app, cls), instance(cls).onBind(intent));
      }
      // Every file-descriptor data source becomes a "wav@" key built by describe(), under which
      // the WAV's tags are registered.
      DataSource.setFileDescriptorTransform(Host::describe);
      // Each MediaPlayer data source gets the duration that duration() derives from its key.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(duration(key(source)), 0));
   }

   /** The one instance of a service class, created on first use as Android would. */
   public <T> T service(Class<T> cls) {
      return cls.cast(instance(cls));
   }

   @SuppressWarnings("unchecked")
   private Service instance(Class<?> cls) {
      // Built and created once per class; later calls return the same object, as Android keeps one
      // instance of a running service.
      return services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<Service>)c).create().get());
   }

   /** Delivers started intents, runs every looper and waits for AsyncTasks until nothing is left to do. */
   public void settle() {
      // Rounds repeat until one finds no work, or end after 20 seconds so a test that never goes
      // idle still finishes.
      for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
         // Starting from the AsyncTask count makes a round with tasks still running count as busy,
         // even if no intent or looper had work.
         boolean busy = running.get() > 0;
         // Drains every started intent, including ones that onStartCommand queues while this loop
         // runs.
         for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
            int at = 0;
            // The search is by identity, so an equal but separate started intent is still
            // delivered.
            while (at < bindIntents.size() && bindIntents.get(at) != intent) {
               at++;
            }
            if (at < bindIntents.size()) {
               bindIntents.remove(at); // Android hands a bind intent to onBind only.
               continue;
            }
            try {
               // The service is picked by the intent's component class name, so a started intent
               // must name its component explicitly.
               instance(Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
               throw new IllegalStateException(e);
            }
         }
         // Idling one looper may post to another, which is why busy is set and another round
         // follows.
         for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!shadowOf(looper).isIdle()) {
               shadowOf(looper).idle();
               busy = true;
            }
         }
         // settle() ends only after a round with no running task, no started intent and no pending
         // looper message.
         if (!busy) {
            return;
         }
         try {
            // A short pause gives pool threads time before the next check.
            Thread.sleep(5);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   private static String key(DataSource source) {
      try {
         // Reads DataSource's private dataSource string, which duration() treats as a describe()
         // key, a file path or a URL.
         Field field = DataSource.class.getDeclaredField("dataSource");
         field.setAccessible(true);
         return (String)field.get(source);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
   }

   /** Duration in ms of the WAV that a data source names: a described descriptor, a file or a URL. */
   private static int duration(String key) {
      // A described key carries its duration between '#' and '|', so "wav@512#1000|7" gives 1000.
      if (key.startsWith("wav@")) {
         return Integer.parseInt(key.substring(key.indexOf('#') + 1).split("\\|")[0]);
      }
      // Otherwise the key is opened as a URL when it contains "://" and as a file path when it
      // does not; no tags are collected on this path.
      try (InputStream in = key.contains("://") ? new URL(key).openStream() : new FileInputStream(key)) {
         return parse(Channels.newChannel(in), -1, null);
      } catch (Exception e) {
         // A source that cannot be read counts as 0 ms instead of failing the test.
         return 0;
      }
   }

   /** Keys a descriptor by the WAV at its offset: its duration, and registers its INFO tags. */
   private static String describe(FileDescriptor fd, long offset) {
      Map<Integer, String> tags = new HashMap<>();
      int ms;
      try {
         // Reads at the given offset, so a WAV stored inside a larger file is parsed from its own
         // header.
         ms = parse(new FileInputStream(fd).getChannel(), offset, tags);
      } catch (Exception e) {
         // A descriptor that cannot be parsed still gets a key, with duration 0 and no tags.
         ms = 0;
      }
      // The tags' hash joins the offset and duration in the key, so two sources with the same
      // offset and length but different tags get separate metadata.
      String key = "wav@" + offset + "#" + ms + "|" + tags.hashCode();
      // Each tag is registered under the key the retriever shadow will be given for this source.
      for (Map.Entry<Integer, String> tag : tags.entrySet()) {
         ShadowMediaMetadataRetriever.addMetadata(key, tag.getKey(), tag.getValue());
      }
      return key;
   }

   /** Walks the RIFF chunks: fmt gives the byte rate, data its length, LIST/INFO the tags. */
   private static int parse(ReadableByteChannel in, long offset, Map<Integer, String> tags) throws Exception {
      // Only the first 64 KiB are read; a chunk beyond that is not seen, and if the data chunk
      // lies there the duration comes out 0.
      ByteBuffer all = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);
      // A descriptor gets one positional read at the offset; a stream is read until the buffer is
      // full or the stream ends, since one read may return fewer bytes.
      if (offset >= 0) {
         ((FileChannel)in).read(all, offset);
      } else {
         while (all.hasRemaining() && in.read(all) > 0) { }
      }
      all.flip();
      // Skips the 12-byte RIFF header (RIFF id, size and WAVE form type) to reach the first chunk.
      all.position(12);
      int byteRate = 0;
      long dataLength = 0;
      // Each chunk needs its 8-byte id and size header inside the buffer.
      while (all.remaining() >= 8) {
         int id = all.getInt();
         int size = all.getInt();
         int start = all.position();
         if (id == 0x20746d66) { // "fmt "
            // In the fmt layout the byte rate follows format (2 bytes), channels (2) and sample
            // rate (4), hence offset 8.
            byteRate = all.getInt(start + 8);
         } else if (id == 0x61746164) { // "data"
            // RIFF sizes are unsigned, so masking keeps sizes of 2 GiB and more positive.
            dataLength = size & 0xffffffffL;
         } else if (id == 0x5453494c && tags != null) { // "LIST"
            // Subchunks start after the 4-byte list type and stop at the list's end or the
            // buffer's limit, whichever comes first.
            for (int p = start + 4; p + 8 <= start + size && p + 8 <= all.limit(); ) {
               int tag = all.getInt(p);
               int length = all.getInt(p + 4);
               // Text is clipped to what the buffer holds, so a length running past the limit
               // cannot overrun it.
               byte[] text = new byte[Math.min(length, all.limit() - p - 8)];
               all.position(p + 8);
               all.get(text);
               // All NUL bytes are removed from the value, including the terminator.
               String value = new String(text, "UTF-8").replace("\0", "");
               // Four INFO ids map to the artist, album, year and title keys; any other subchunk
               // is skipped.
               Integer metaKey = tag == 0x54524149 ? MediaMetadataRetriever.METADATA_KEY_ARTIST
                     : tag == 0x44525049 ? MediaMetadataRetriever.METADATA_KEY_ALBUM
                     : tag == 0x44524349 ? MediaMetadataRetriever.METADATA_KEY_YEAR
                     : tag == 0x4d414e49 ? MediaMetadataRetriever.METADATA_KEY_TITLE : null;
               if (metaKey != null) {
                  tags.put(metaKey, value);
               }
               // Moves past the header, the text and one pad byte when the length is odd, so
               // length 5 advances p by 14.
               p += 8 + length + (length & 1);
            }
         }
         // A chunk reaching past the buffer ends the walk instead of jumping beyond the limit.
         if (start + size + (size & 1) > all.limit()) {
            break;
         }
         // Chunks are word-aligned, so after a chunk of size 5 whose data starts at 20, the next
         // header begins at 26.
         all.position(start + size + (size & 1));
      }
      // Duration in ms is data bytes over bytes per second: 88200 bytes at 88200 bytes/s gives
      // 1000, and no fmt chunk gives 0. The long product keeps large data lengths from
      // overflowing.
      return byteRate == 0 ? 0 : (int)(dataLength * 1000 / byteRate);
   }
}
