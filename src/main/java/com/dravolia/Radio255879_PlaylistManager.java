/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast, while recording a PlaylistStatus in its own SharedPreferences
 * so other components can poll it through the static is… helpers. The loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND takes as its base and SAVE writes out, so
 * both need an earlier load or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main
 * thread, which sets a flag and cancels the loader or expander the worker is using. Every outcome
 * status is set before its broadcast, so a receiver calling readStatus sees it.
 */
package com.dravolia;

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
 * Loads, expands and saves playlists in a background thread.
 */
public class Radio255879_PlaylistManager extends IntentService {
    /**
     * Name of the SharedPreferences file that holds the status. With the dot added it also becomes
     * KEY_BASE, the start of every action and broadcast name.
     */
    private static final String PACKAGE_NAME = "com.dravolia.";
    private static final String CLASS_NAME = "PlaylistManager";
    /**
     * Example: com.dravolia.Radio255879.PlaylistManager, the preferences file name.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + "Radio255879." + CLASS_NAME;
    /**
     * getActionPrefix returns this, so a receiver can match all of this service's actions and
     * broadcasts by prefix.
     */
    private static final String KEY_BASE = PREFS_NAME + ".";

    /*
    Action
     */

    static final String ACTION_CANCEL = KEY_BASE + "action.CANCEL";

    /**
     * Handled in onHandleIntent; needs the four string-array resource ids and an existing
     * currentPlaylist.
     */
    private static final String ACTION_EXPAND = KEY_BASE + "action.EXPAND";

    /**
     * Built by buildLoadIntent; in full it reads
     * com.dravolia.Radio255879.PlaylistManager.action.LOAD.
     */
    static final String ACTION_LOAD = KEY_BASE + "action.LOAD";

    private static final String ACTION_SAVE = KEY_BASE + "action.SAVE";

    /**
     * Sent for every failure or cancel, with EXTRA_STATUS holding the status name and, when known,
     * the filename or playlist id.
     */
    static final String ACTION_BROADCAST_ERROR = KEY_BASE + "broadcast.ERROR";

    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = KEY_BASE + "broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_BROADCAST_PLAYLIST_LOADED = KEY_BASE + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load ran to its end without giving a playlist, as opposed to ERROR for a missing
     * filename or a cancel.
     */
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = KEY_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = KEY_BASE + "broadcast.PLAYLIST_SAVED";

    /*
    Extra
     */

    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * Extras use a shorter base without the Radio255879 segment, so extra keys never start with
     * KEY_BASE.
     */
    private static final String EXTRA_BASE = PACKAGE_NAME + CLASS_NAME + ".extra.";
    /**
     * Example: com.dravolia.PlaylistManager.extra.FILENAME.
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * Public so callers of EXPAND can set them; each is read with getStringArray during expansion.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, not the enum, so receivers turn it back with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /*
    PlaylistManager member variables
     */

    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand and onDestroy on the main thread and read on the worker thread,
     * hence volatile. Nothing here clears cancelled, so once set it holds for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; onDestroy tests it, and broadcastError
     * and the NOT_LOADED broadcast send it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager manager;
    /**
     * The loader in use, shared with onStartCommand and onDestroy so they can cancel it from the
     * main thread; savePlaylist also puts its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Assigned only during EXPAND; onStartCommand and onDestroy cancel through it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The name is given to the worker thread.
     */
    public Radio255879_PlaylistManager() {
        super("Radio255879_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, so a file of any age loads. Without the extra,
     * onHandleIntent uses 24 hours instead.
     */
    static Intent buildLoadIntent(Context context, String fromFile) {
        // Explicit intent: both the action and the component class point at this service.
        Intent intent = new Intent(Radio255879_PlaylistManager.ACTION_LOAD, null, context, Radio255879_PlaylistManager.class);
        intent.putExtra(Radio255879_PlaylistManager.EXTRA_FILENAME, fromFile);
        intent.putExtra(Radio255879_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and passed the age check, otherwise null. Status
     * becomes STALE, NOT_FOUND or ERROR_LOADING (also for a failed load), but a cancelled load
     * leaves it as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a CANCEL on the main thread can mark this
        // loader while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        try {
            // The clock is read before loading, so the time spent loading does not count towards
            // the age.
            long nowMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load sets no status here, which leaves onHandleIntent to set
            // CANCELLED_LOADING.
            if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed()) return playlist; // Cancelled or failed.
            long ageMilliSecs = nowMilliSecs - loader.timestamp;
            // A max of 0 or less skips the check, and a timestamp in the future (ageMilliSecs < 0)
            // counts as stale. Example: max 86,400,000 (24 h), file written 25 h ago, ageMilliSecs =
            // 90,000,000, so STALE and null.
            if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.toPlaylist(this);
            // FRESH is stored before AudioService is told and before onHandleIntent broadcasts
            // LOADED.
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the caller stores it in currentPlaylist
            // and broadcasts LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file is told apart from other I/O errors, so the NOT_LOADED broadcast can
            // carry NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored. A stored name must match a PlaylistStatus
     * constant, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(SP_KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return KEY_BASE;
    }

    /**
     * Replaces the playlist that EXPAND and SAVE work on, with no load, status change or
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty argument, or an IOException, ends in ERROR_SAVING and an error broadcast
     * carrying toFile, which may be null.
     */
    private void savePlaylist(Playlist playlist, String toFile) {
        // The empty string is compared through equals, so a null toFile cannot throw here.
        if (playlist != null && toFile != null && !"".equals(toFile)) {
            // Set here as well, so an EXPAND that saves afterwards shows SAVING while the file is
            // written.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist for writing and takes the loader field, so a CANCEL arriving now
            // marks this saver rather than an earlier loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, toFile);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, toFile);
                // The SAVED broadcast carries only the filename, not the playlist id.
                manager.sendBroadcast(savedIntent);
                // Returning here keeps a successful save off the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(toFile, null);
    }

    /**
     * commit() writes synchronously, so readStatus from another component sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        // Same file and key that readStatus reads.
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(SP_KEY_STATUS, s.name());
                e.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the status first. Filename and id are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        manager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        // Returns what the last successful LOAD, EXPAND or setCurrentPlaylist left; null before
        // any of them.
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so it works from any component without a reference to the running
     * service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * True from the moment a LOAD or EXPAND request sets its first status until it sets its
     * outcome.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Same stored-status check as above, for the save path and for expansion, which may end with a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        // manager is created here, before any intent reaches onHandleIntent, because every outcome
        // is reported through it.
        super.onCreate();

        /*
        Setup the BroadcastManager
         */
        manager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while SAVING, so a save in progress keeps running. Loads in
        // progress are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent when the service is restarted; it is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000); // Default to 24 hours in milliseconds
                // A missing or empty filename fails at once; the error broadcast includes the
                // filename only when it is not null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Runs synchronously on this worker thread, and loadPlaylist sets the outcome
                    // status itself.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel that arrived during the load wins over its result, and the playlist
                    // is dropped.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            manager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // A load that ran but gave nothing gets its own action, apart from the
                        // ERROR broadcast.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        manager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set first, so isExpanding and the combined checks read true for the whole
                // request.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the shared currentPlaylist. With none, it ends in
                // ERROR_EXPANDING with no id.
                final Playlist oldPlaylist = currentPlaylist;
                // Taken before expanding, so errors and cancels report the old playlist's id.
                final String playlistId = (oldPlaylist != null ? oldPlaylist.id : null);
                Playlist newPlaylist = null;
                if (oldPlaylist != null) {
                    // The ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Used only for the optional save after expanding.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Catches a cancel that came before any work began; the old id goes with the
                    // error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Starts from the old playlist's id and title; the four string arrays
                            // supply the items, and the metadata below is copied across.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] filesList = resources.getStringArray(fileResId);
                                String[] titlesList = resources.getStringArray(titleResId);
                                String[] descriptionList = resources.getStringArray(descriptionResId);
                                String[] trackTypeList = resources.getStringArray(trackTypeResId);

                                // Copy data from the old playlist
                                expander.description = oldPlaylist.description;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.author = oldPlaylist.author;
                                expander.genre = oldPlaylist.genre;

                                // Runs on this thread; isCancelled is tested right after, so a
                                // cancel during expand discards newPlaylist.
                                newPlaylist = expander.expand(filesList, titlesList, descriptionList, trackTypeList).build();
                            }
                        }
                    }
                    // A cancel wins even when expand returned a playlist, which is then dropped
                    // and currentPlaylist stays as it was.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the new playlist, before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            manager.sendBroadcast(expandedIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so listeners see the
                        // expansion before the save or its error.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING, so the stored status moves from EXPANDED
                            // to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // Reached when no new playlist came out of the expansion.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when currentPlaylist was null, so the error carries neither filename
                    // nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String toFile = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared at this moment, whether loaded, expanded or
                // set from outside.
                savePlaylist(currentPlaylist, toFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Not handled here, see onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the running worker without waiting in the
        // queue behind it. The intent still goes to super and is queued, where onHandleIntent
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Any LOAD or EXPAND intents already queued on this instance then end as cancelled as
            // well.
            cancelled = true;
            if (loader != null) {
                // The worker sees this through isCancelled once load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Once the service stops, onDestroy cancels any loader or expander that is still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
