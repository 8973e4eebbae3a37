package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves a playlist in a background thread.
 * Results are reported through local broadcasts, and the current status
 * is kept in the shared preferences.
 */
public class Audio116271_PlaylistManager extends IntentService {
    
    /**
     * Mirrors the stored status. broadcastError and the NOT_LOADED broadcast read it to report
     * which step failed.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so every service instance and the static accessors share it. It is replaced only by
     * a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    
    public Audio116271_PlaylistManager() {
        super("Audio116271_PlaylistManager");
    }

    /**
     * Sends a maximum age of 0, which turns off the staleness check. Without this extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent
                = new Intent("example.studio.anismerahoffline.Audio116271.PlaylistManager.action.LOAD",
                             null,
                            context,
                             Audio116271_PlaylistManager.class);
        loadIntent.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return(loadIntent);
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. A cancelled
     * or failed loader leaves the status unchanged here, and the caller sorts out cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load.
                // For example, with a timestamp of 1000, now of 5000 and maxAge of 3000, the age
                // is 4000 and the playlist is rejected.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
            
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                }
                else {
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        playlist = null;
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        
                        // AudioService hears about the playlist before the LOADED broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistManagerStatus getStoredStatus(ContextWrapper context) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences("example.studio.anismerahoffline.Audio116271.PlaylistManager",
                                               0);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getPreferencesName() {
        return("example.studio.anismerahoffline.Audio116271.PlaylistManager.");
    }

    static boolean isExpanding(ContextWrapper context) {
        return(getStoredStatus(context) == PlaylistManagerStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistManagerStatus status = getStoredStatus(context);
        return((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistManagerStatus status = getStoredStatus(context);
        return((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so the stored status is in place before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }
    
    private void storeStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs
            = getSharedPreferences("example.studio.anismerahoffline.Audio116271.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast, and
     * nothing is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistManagerStatus.SAVING);
        // Replaces the field, so onStartCommand and onDestroy then act on this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistManagerStatus.SAVED);

            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save throws.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("example.studio.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("example.studio.anismerahoffline.Audio116271.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING.
        if ((status != PlaylistManagerStatus.SAVING)
            && (loader != null)
            && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        
        if ((expander != null)
            && (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * IntentService runs this on one worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        Playlist playlist = null;
        
        if (intent != null) {
            final String action = intent.getAction();
            if ("example.studio.anismerahoffline.Audio116271.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day (24 * 60 * 60 * 1000). It applies only when the extra is
                // absent.
                long maxAge = intent.getLongExtra("example.studio.anismerahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null)
                    && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);

                    // && binds tighter than ||. A cancellation seen here discards even a playlist
                    // that loaded.
                    if (cancelled || (loader != null) && (loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("example.studio.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can read it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    // Even if the loading didn't work, we still need to notify back
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("example.studio.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("example.studio.anismerahoffline.Audio116271.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                
                String playlistID = null;

                // Expansion works from the current playlist. With none loaded, the result is
                // ERROR_EXPANDING and the broadcast carries no ID.
                Playlist original = currentPlaylist;
                playlist = original;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                    // would throw Resources.NotFoundException.
                    int filesResID = intent.getIntExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("example.studio.anismerahoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("example.studio.anismerahoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypesResID = intent.getIntExtra("example.studio.anismerahoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty check, so saveflag can be true.
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveflag = !"".equals(filename) && intent.getBooleanExtra("example.studio.anismerahoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] tracktypes = resources.getStringArray(tracktypesResID);
                                // Copies the metadata of the original onto the expanded playlist.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.coverImage = playlist.coverImage;
                                expander.language = playlist.language;
                                playlist = expander.expand(files, titles, descriptions, tracktypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // A cancelled expander takes priority over any result it produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        // AudioService receives the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(original);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("example.studio.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before any save, so a
                            // later SAVE writes it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("example.studio.anismerahoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveflag) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("example.studio.anismerahoffline.Audio116271.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist overwrites this status. A null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);

                playlist = currentPlaylist;
                String filename = intent.getStringExtra("example.studio.anismerahoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("example.studio.anismerahoffline.Audio116271.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread when the intent arrives, so a cancel takes effect while the worker
     * is still busy. The CANCEL intent itself is still queued and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any loading or expanding that is in progress
        if ((intent != null)
            && "example.studio.anismerahoffline.Audio116271.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf(); // WILL CAUSE ONDESTROY TO BE CALLED
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
