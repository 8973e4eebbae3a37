/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work in onHandleIntent by intent action. Each step records its outcome through
 * setStatus, which keeps the volatile status field and a STATUS string in private shared
 * preferences in step, so the static isLoading, isSaving and isExpanding helpers can read it from
 * any context. Outcomes go out as local broadcasts carrying the filename, playlist id or status
 * name. The static currentPlaylist links the actions: load and expand replace it, and expand and
 * save read it. Cancel requests bypass the queue in onStartCommand.
 */
package com.calrera.anismerahoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that loads, expands and saves a playlist in a background thread.
 * Results are reported through local broadcasts, and the current status
 * is kept in the shared preferences.
 */
public class Audio116271_PlaylistManager extends IntentService {
    
    /**
     * Last status passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast copy
     * its name, so it must be set before they run; onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Loader of the current load or save, since savePlaylist replaces it with one wrapping the
     * playlist being written. onStartCommand and onDestroy mark it CANCELLED from the main thread,
     * and onHandleIntent checks isCancelled after loading.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the EXPAND branch; cancelled by onStartCommand, or by onDestroy while running or
     * pending, and checked after expand to report CANCELLED_EXPANDING.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a later EXPAND or SAVE intent still finds the playlist the last LOAD or EXPAND
     * stored, even if it is handled by another instance of the service.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by a CANCEL request and never reset afterwards, so every later check on this instance
     * sees it.
     */
    private volatile boolean cancelled;
    
    public Audio116271_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio116271_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service. MAX_AGE is set to 0, which turns off the age check in
     * loadPlaylist, so the default in onHandleIntent never applies to intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent
                = new Intent("com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.LOAD",
                             null,
                            context,
                             Audio116271_PlaylistManager.class);
        loadIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return(loadIntent);
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale or the file is missing. A cancelled
     * loader leaves the status unchanged here, and the caller sorts out cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age compares the file's timestamp with when the
                // load began and a slow read does not add to it.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
            
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    // With maxAge of one day (86,400,000 ms) and a timestamp two days before now,
                    // age is 172,800,000, above maxAge, so the result is STALE; with maxAge 0 any
                    // age, even a negative one, is accepted.
                    long age = now - loader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService learns of the playlist before onHandleIntent makes it
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }
    
    /**
     * Reads the preferences file that storeStatus writes and turns the stored name back into the
     * enum with valueOf; UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs
                = context.getSharedPreferences("com.calrera.anismerahoffline.Audio116271.PlaylistManager",
                                               Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getPreferencesName() {
        return("com.calrera.anismerahoffline.Audio116271.PlaylistManager.");
    }

    /**
     * True only while an expand is running or was the last step recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return(getStoredStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * An EXPANDING status counts here as well as in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * EXPANDING counts here too, as an expand can end in a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Changes the field and the stored copy together, so this instance and other components
     * reading getStoredStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs
            = getSharedPreferences("com.calrera.anismerahoffline.Audio116271.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStoredStatus call right after setStatus
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Reports SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an error broadcast for a
     * null playlist, a null or empty filename, or an IOException from the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // SAVING is set before the loader is replaced, so onDestroy, which leaves the loader alone
        // while saving, does not cancel this write.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            // Reached only when save throws nothing, so the error reporting below is skipped.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status name tells receivers which failure happened; filename and playlistID are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
    
    @Override
    public void onCreate() {
        // IntentService calls onCreate before any intent is handled, so broadcastManager is ready
        // for onHandleIntent.
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is cancelled only when not saving; the expander is cancelled whenever it is
        // running or pending.
        if ((status != PlaylistStatus.SAVING)
            && (loader != null)
            && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        
        if ((expander != null)
            && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Called on the worker thread for one queued intent at a time, so loads, expands and saves
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        Playlist playlist = null;
        
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME");
                // One day applies only when the extra is absent.
                long maxAge = intent.getLongExtra("com.calrera.anismerahoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename != null)
                    && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);

                    // A cancel from onStartCommand, a cancelled loader or a cancelled expander
                    // turns any result into CANCELLED_LOADING, replacing whatever status
                    // loadPlaylist left.
                    if (cancelled || (loader != null) && (loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before receivers are told, so
                            // getCurrentPlaylist returns it when PLAYLIST_LOADED is handled.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    // Even if the loading didn't work, we still need to notify back
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else {
                    // A null or empty filename fails without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                String playlistID = null;

                playlist = currentPlaylist;
                if (playlist != null) {
                    playlistID = playlist.id;
                    // Each resource id is 0 when its extra is absent.
                    int filesResID = intent.getIntExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.calrera.anismerahoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.calrera.anismerahoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypesResID = intent.getIntExtra("com.calrera.anismerahoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME");
                    // A missing filename leaves saveflag true when SAVE_AFTER_EXPANDING is set;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveflag = !"".equals(filename) && intent.getBooleanExtra("com.calrera.anismerahoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Only a cancel seen before expanding is caught here; one arriving during
                    // expand shows up through expander.isCancelled below.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current id and title and copies author,
                            // description, cover image and language, so the built playlist keeps
                            // them alongside the tracks from the four string arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] tracktypes = resources.getStringArray(tracktypesResID);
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

                    // A cancelled expander wins even when a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which becomes current.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.calrera.anismerahoffline.Audio116271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before receivers hear
                            // of it.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.calrera.anismerahoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast, so the stored status moves
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveflag) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever playlist is current; savePlaylist reports ERROR_SAVING if none
                // has been loaded or expanded yet.
                setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.calrera.anismerahoffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
     * CANCEL acts at once instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any loading or expanding that is in progress
        if ((intent != null)
            && "com.calrera.anismerahoffline.Audio116271.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf(); // WILL CAUSE ONDESTROY TO BE CALLED
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return(super.onStartCommand(intent, flags, startId));
    }
}
