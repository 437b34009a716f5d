/*
 * Runs playlist work on the IntentService worker thread: LOAD, EXPAND and SAVE action intents
 * reach onHandleIntent, which reads or rebuilds a Playlist through Playlist.PlaylistLoader and
 * Playlist.PlaylistExpander and keeps the result in the static currentPlaylist. These three
 * actions record their progress as a PlaylistStatus in a private SharedPreferences file via
 * writeStatus, so other components can poll it with readStatus and the is... helpers. Each outcome
 * is also announced by a local broadcast whose action starts with getActionPrefix(). A CANCEL
 * intent is acted on at once in onStartCommand, flagging the loader and expander so the worker
 * reports a CANCELLED status, and loaded or expanded playlists are also pushed to AudioService.
 */
package com.dravolia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for loading in the playlist file, saving the playlist
 * file and expanding the playlist.
 */
public class Radio255883_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and read by the static getter. It is replaced
     * after a successful load or expand, or through setCurrentPlaylist, and EXPAND and SAVE work
     * on whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status written by writeStatus in this instance. It is volatile because onDestroy reads
     * it on the main thread while onHandleIntent writes it on the worker thread; broadcastError
     * and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by onHandleIntent. Nothing in this
     * class clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for the current load or save. It is volatile so a CANCEL handled on the
     * main thread can set its state while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Created in onCreate; every result and error broadcast goes through it, so they stay inside
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio255883_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Radio255883_PlaylistManager");
    }

    /**
     * Creates an intent to load a playlist file.
     *
     * @param context  The context in which to create the intent.
     * @param filename The name of the playlist file, used to retrieve the playlist.
     * @return The intent to load the specified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(context, Radio255883_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", filename);
        //always re-load a new version of the playlist
        intent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Attempts to load the specified playlist from a file.
     *
     * @param filename     The name of the playlist file.
     * @param maxAgeMillis The maximum number of milliseconds that may have
     *                     elapsed since the timestamp of the playlist file.
     *                     If the playlist file is older than {@code maxAgeMillis},
     *                     load will fail. If {@code maxAgeMillis} is zero
     *                     or negative, this check will be ignored.
     * @return The {@code Playlist} instance if successful, {@code null} if not.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus status;

        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // nowMillis is taken before load, so time spent reading the file does not count
                // toward the file's age.
                long nowMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                // A failed load writes ERROR_LOADING. A cancelled one returns null without writing
                // a status, and onHandleIntent then writes CANCELLED_LOADING.
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    if (this.playlistLoader.isFailed()) {
                        writeStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before
                // nowMillis, the result is STALE. A timestamp later than nowMillis makes ageMillis
                // negative, which is also STALE unless maxAgeMillis <= 0 switches the check off.
                long ageMillis = nowMillis - this.playlistLoader.timestamp;
                if ((maxAgeMillis <= 0L) || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                    playlist = this.playlistLoader.toPlaylist(this);
                    writeStatus(PlaylistStatus.FRESH);
                    // AudioService gets the fresh playlist here, before onHandleIntent stores it
                    // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // A stale file yields null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                    // carrying STALE.
                    writeStatus(PlaylistStatus.STALE);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error; in both
                // cases null is returned.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            writeStatus(status);
        }
        return playlist;
    }

    /**
     * Gets the current status of the PlaylistManager from
     * the system preferences.
     *
     * @param context The context with which to access the system preferences.
     * @return The current PlaylistManager status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when the preference file has no STATUS entry, for example before any
        // action has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final String PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME = "com.dravolia.Radio255883.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final String PLAYLIST_MANAGER_STATUS = "STATUS";
            if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Every action name adds "action.X" to this prefix and every broadcast name adds
     * "broadcast.X".
     */
    public static String getActionPrefix() {
        return "com.dravolia.Radio255883.PlaylistManager.";
    }

    /**
     * Sets the current playlist instance.
     *
     * @param playlist The current playlist instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to a file, so it can be re-loaded later.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the playlist file to which to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // The save reuses the playlistLoader field, which is why onDestroy leaves that loader
            // alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                writeStatus(PlaylistStatus.SAVED);
                //broadcast intent with status
                Intent savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(savedIntent);
                // Returning here skips the ERROR_SAVING path below, which an IOException from save
                // falls through to.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Write the specified playlist manager status to the
     * system preferences.
     *
     * @param status The playlist manager status to write to the
     *               system preferences.
     */
    private void writeStatus(PlaylistStatus status) {
        // Keeps the in-memory copy for broadcastError and onDestroy, then persists it under the
        // key that readStatus reads.
        this.status = status;
        final String PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME = "com.dravolia.Radio255883.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_PREFERENCE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                final String PLAYLIST_MANAGER_STATUS = "STATUS";
                prefsEditor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error that was encountered when attempting
     * to save, load or expand the specified playlist.
     *
     * @param filename   The name of the playlist file that had the error.
     * @param playlistId The playlist ID, if known.
     */
    private void broadcastError(String filename, String playlistId) {
        //broadcast intent with status
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status most recently written, so callers write the error status before
        // calling this.
        errorIntent.putExtra("com.dravolia.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dravolia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Gets the current {@code Playlist} instance.
     *
     * @return The current Playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so it reflects the last status written, even by an earlier
        // service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every result path broadcasts through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // During SAVING, playlistLoader holds the save loader, so it is not marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename;
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole load.
                writeStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.dravolia.PlaylistManager.extra.FILENAME");
                // Without the extra, files up to 86,400,000 ms (24 × 60 × 60 × 1000, one day) old
                // are accepted. createLoadIntent passes 0 to turn the age check off.
                long maxAgeMillis = intent.getLongExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a loaded result. Even a playlist that loaded, and was
                    // already handed to AudioService, is dropped, and CANCELLED_LOADING goes out
                    // as an error.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.dravolia.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //include the current PlaylistStatus in the intent
                        notLoadedIntent.putExtra("com.dravolia.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else {
                    // A null or empty filename is treated as a load error without touching the
                    // loader.
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                Playlist newPlaylist = null;
                // Expansion starts from currentPlaylist. With none loaded, it ends in
                // ERROR_EXPANDING with no playlist ID.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each extra names a string-array resource. A missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResID = intent.getIntExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.dravolia.PlaylistManager.extra.FILENAME");
                    // A null FILENAME still counts as non-empty here; savePlaylist then rejects it
                    // and writes ERROR_SAVING.
                    boolean shouldSave = !("".equals(filename));
                    shouldSave = shouldSave && intent.getBooleanExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                // The expanded playlist inherits the base URL, genre and language
                                // of the current playlist, along with its id and title.
                                this.playlistExpander.baseUrl = playlist.baseUrl;
                                this.playlistExpander.genre = playlist.genre;
                                this.playlistExpander.language = playlist.language;
                                newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A CANCEL arriving during expand is noticed only after expand and build
                    // return, and the built playlist is then discarded.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced just below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra("com.dravolia.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (shouldSave) {
                            // Saving runs after the expanded broadcast, so the persisted status
                            // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.dravolia.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // CANCEL is queued like any other action, but onStartCommand has already done the
                // cancelling, so nothing is left to do here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so
                // it can flag work already running on the worker thread.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
