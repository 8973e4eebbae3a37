/*
 * Owns at most one MediaPlayer and one Playlist. onStartCommand turns action intents into play,
 * pause, stop or skip, and every new track goes through prepare, which releases the old player,
 * builds a new one and prepares it asynchronously. The MediaPlayer callbacks then start playback,
 * advance through the playlist or stop. Each state change is mirrored into the playlist's
 * playerState and sent as a local broadcast, so screens stay in step without polling. A PLAY
 * naming a playlist not held here fires the request's load intent and waits for handOver to
 * deliver that playlist on the main thread.
 */
package com.calrera.anismerahoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens bind to it to hand it their playlist
 * and read its state, start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, and follow
 * it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
   /**
    * Preparing lasts from prepare until onPrepared; isPrepared counts only Playing and Paused, so
    * duration and position read -1 while preparing.
    */
   public enum PlayerState { Preparing, Playing, Paused, Stopped }

   private static final String ACTION_PREFIX = "com.calrera.anismerahoffline.audio.action.";
   private static final String BROADCAST_PREFIX = "com.calrera.anismerahoffline.broadcast.";
   private static final String EXTRA_PREFIX = "com.calrera.anismerahoffline.extra.";

   /**
    * The running service, for the static hooks the playlist managers call.
    */
   private static volatile AudioService instance;

   /**
    * Track to start when a PLAY for a playlist not held here has had that playlist loaded.
    */
   public int startIndex;
   /**
    * Set by a PLAY that waits for a playlist load; handOver acts only while it is true and clears
    * it, so a repeated load notification does not restart playback.
    */
   private boolean autoPlay;
   /**
    * Id the pending PLAY waits for; a loaded playlist with any other id is ignored.
    */
   private String pendingPlaylistId;
   private Playlist playlist;
   private AudioItem currentItem;
   /**
    * Null when stopped; a new one is built for every track and never reused.
    */
   private MediaPlayer player;
   private PlayerState state = PlayerState.Stopped;
   private String nowPlayingText = "";
   private Handler handler;
   private LocalBroadcastManager broadcastManager;

   @Override
   public void onCreate() {
      super.onCreate();
      // Main-looper handler, so handOver's posts from worker threads change playlist, autoPlay and
      // pendingPlaylistId on the thread onStartCommand runs on.
      handler = new Handler(Looper.getMainLooper());
      broadcastManager = LocalBroadcastManager.getInstance(this);
      // Set last, after handler and broadcastManager exist, because handOver reaches both through
      // it.
      instance = this;
   }

   @Override
   public IBinder onBind(Intent intent) {
      // Each bind gets a new binder holding the service weakly.
      return new AudioServiceBinder<AudioService>(this);
   }

   @Override
   public void onDestroy() {
      releasePlayer();
      // Cleared only if it still points here, so a newer instance that already registered itself
      // is not wiped.
      if (instance == this) {
         instance = null;
      }
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent gives a null action, which matches no branch, so nothing happens.
      String action = intent != null ? intent.getAction() : null;
      if (getPlayAction().equals(action)) {
         // -1 when absent; play then falls back to the current track or the first.
         int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
         String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
         PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
         // The load path needs an id, a held playlist with another id or none, and a load intent;
         // e.g. PLAY for "a" while "a" is held plays at once without loading.
         if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
            // The playlist comes back through onPlaylistLoaded, which then starts this track.
            pendingPlaylistId = playlistId;
            startIndex = index;
            autoPlay = true;
            try {
               loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
               broadcastError(e.toString());
            }
         } else {
            play(index);
         }
      } else if (getPauseAction().equals(action)) {
         // Ignored unless playing, so a PAUSE during Preparing has no effect.
         if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
         }
      } else if (getStopAction().equals(action)) {
         // stop releases the player and broadcasts Stopped before stopSelf asks the service to
         // end.
         stop();
         stopSelf();
      } else if (getNextAction().equals(action)) {
         if (playlist != null) {
            // MANUAL lets the playlist pick the index for a user skip; -1 means there is none and
            // the current track keeps playing.
            int index = playlist.next(Playlist.NavigationHint.MANUAL);
            if (index != -1) {
               prepare(playlist.getItem(index));
            }
         }
      } else if (getPreviousAction().equals(action)) {
         // -1 from previous means there is nothing to go back to, and playback is left as it was.
         if (playlist != null && playlist.previous() != -1) {
            prepare(playlist.getCurrentItem());
         }
      }
      return START_NOT_STICKY;
   }

   /**
    * Both loading and expanding a playlist go through handOver, so either can complete a pending
    * PLAY.
    */
   static void onPlaylistLoaded(Playlist playlist) {
      handOver(playlist);
   }

   static void onPlaylistExpanded(Playlist playlist) {
      handOver(playlist);
   }

   /**
    * Called on a manager's worker thread; the service takes the playlist on the main thread when
    * it is the one a PLAY waits for.
    */
   private static void handOver(final Playlist loaded) {
      // Read once into a local so the runnable works on this instance even if instance is later
      // replaced or cleared.
      final AudioService service = instance;
      if (service != null && loaded != null) {
         service.handler.post(new Runnable() {
            @Override
            public void run() {
               // Checked when the runnable runs, not when posted, so a newer PLAY that replaced
               // pendingPlaylistId makes this older playlist be ignored.
               if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                  service.autoPlay = false;
                  service.pendingPlaylistId = null;
                  service.playlist = loaded;
                  service.play(service.startIndex);
               }
            }
         });
      }
   }

   /**
    * Plays a track of the playlist, resuming it when paused on it; an invalid index means the
    * current track, or the first.
    */
   private void play(int index) {
      // No playlist or an empty one means nothing is played and no state changes.
      if (playlist == null || playlist.size() == 0) {
         return;
      }
      if (!playlist.isValidIndex(index)) {
         // E.g. index -1 with current index 3 plays track 3; with no valid current index it plays
         // track 0.
         index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
      }
      AudioItem item = playlist.getItem(index);
      // Resumes only when paused on a matching track; in every other case, including one already
      // Playing, the track restarts from the start through prepare.
      if (state == PlayerState.Paused && AudioItem.isSame(item, currentItem)) {
         playlist.setCurrentIndex(index);
         player.start();
         setState(PlayerState.Playing);
         return;
      }
      playlist.setCurrentIndex(index);
      prepare(item);
   }

   private void prepare(AudioItem item) {
      // Released first so two MediaPlayers never exist together.
      releasePlayer();
      currentItem = item;
      player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      // Falls back to the uri when the title is null or empty.
      setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
      // Preparing and TRACK_CHANGED are sent before the source is opened, so screens learn of the
      // new track even when opening it fails.
      setState(PlayerState.Preparing);
      Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
      trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
      broadcast(trackChanged);
      try {
         if (item.isAsset()) {
            String folder = playlist.folder;
            // The asset path is the uri under the playlist folder, e.g. folder "music" and uri
            // "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri itself.
            AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            try {
               player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
               // Closing right after setDataSource is allowed, since MediaPlayer does not need the
               // caller's descriptor once that call returns.
               fd.close();
            }
         } else {
            player.setDataSource(item.uri);
         }
         // Returns at once; playback starts later in onPrepared, or onError reports a failure.
         player.prepareAsync();
      } catch (IOException | RuntimeException e) {
         stop();
         broadcastError(item.title + ": " + e.getMessage());
      }
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      mp.start();
      setState(PlayerState.Playing);
   }

   /**
    * Advances by the playlist's repeat mode; stops at the end of the list.
    */
   @Override
   public void onCompletion(MediaPlayer mp) {
      // AUTOMATIC lets the playlist apply its repeat mode; without a playlist the index is -1 and
      // playback stops.
      int index = playlist != null ? playlist.next(Playlist.NavigationHint.AUTOMATIC) : -1;
      if (index == -1) {
         stop();
      } else {
         prepare(playlist.getItem(index));
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      String title = currentItem != null ? currentItem.title : "";
      stop();
      broadcastError(title + ": error " + what + "/" + extra);
      // Returning true marks the error as handled, so MediaPlayer does not go on to call
      // onCompletion.
      return true;
   }

   private void stop() {
      // Only the player goes; currentItem and the playlist stay, so a later PLAY can start the
      // same track again.
      releasePlayer();
      setNowPlayingText("");
      setState(PlayerState.Stopped);
   }

   private void releasePlayer() {
      if (player != null) {
         player.release();
         player = null;
      }
   }

   private void setState(PlayerState newState) {
      state = newState;
      if (playlist != null) {
         // Mirrored into the playlist so whoever holds it sees the player's state without binding.
         playlist.playerState = newState;
      }
      Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
      intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
      intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
      broadcast(intent);
   }

   private void setNowPlayingText(String text) {
      nowPlayingText = text;
      Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
      intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
      broadcast(intent);
   }

   private void broadcastError(String message) {
      Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
      intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
      broadcast(intent);
   }

   private void broadcast(Intent intent) {
      // Receivers' filters must list CATEGORY_DEFAULT, since every category of an intent has to be
      // in a filter for it to match.
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastManager.sendBroadcast(intent);
   }

   public void seekTo(int position) {
      // Ignored, with no broadcast, unless a track is playing or paused.
      if (isPrepared()) {
         player.seekTo(position);
         Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
         intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
         broadcast(intent);
      }
   }

   public void setAutoPlay(boolean autoPlay) {
      this.autoPlay = autoPlay;
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   /**
    * Only swaps the reference: the player and state are left alone, and the new playlist's
    * playerState is set on the next state change.
    */
   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   public AudioItem getCurrentItem() {
      return currentItem;
   }

   public PlayerState getPlayerState() {
      return state;
   }

   public boolean isPrepared() {
      return state == PlayerState.Playing || state == PlayerState.Paused;
   }

   public boolean isPlaying() {
      return state == PlayerState.Playing;
   }

   public boolean isPaused() {
      return state == PlayerState.Paused;
   }

   public boolean isStopped() {
      return state == PlayerState.Stopped;
   }

   /**
    * True while the current track plays from the network.
    */
   public boolean isStreaming() {
      return isPlaying() && currentItem != null && currentItem.isRemote();
   }

   public int getDuration() {
      // -1 whenever no prepared player exists.
      return isPrepared() ? player.getDuration() : -1;
   }

   public int getCurrentPosition() {
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   public String getNowPlayingText() {
      return nowPlayingText;
   }

   public Playlist.RepeatMode getRepeatMode() {
      // Without a playlist the defaults are OFF here and SEQUENTIAL for shuffle, and setRepeatMode
      // does nothing.
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode repeatMode) {
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
   }

   public String getPlayAction() {
      return ACTION_PREFIX + "PLAY";
   }

   public String getPauseAction() {
      return ACTION_PREFIX + "PAUSE";
   }

   public String getStopAction() {
      return ACTION_PREFIX + "STOP";
   }

   public String getNextAction() {
      return ACTION_PREFIX + "NEXT";
   }

   public String getPreviousAction() {
      return ACTION_PREFIX + "PREVIOUS";
   }
}
