/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each through a LocalBroadcastManager broadcast. Every step records a PlaylistStatus
 * both in the volatile field and in private SharedPreferences, so other components can poll
 * progress through the static readStatus helpers without binding to the service. The static
 * currentPlaylist is shared state across requests: a successful load or expansion replaces it, and
 * EXPAND and SAVE read it as their input. CANCEL is handled in onStartCommand on the main thread,
 * which flags the running loader or expander.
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
 * An {@link IntentService} subclass for saving, loading, and expanding
 * playlists. Broadcasts Intents to signal completion. Also saves the status of
 * the most recently performed action in SharedPreferences.
 */
public class Radio255881_PlaylistManager extends IntentService {

    // available actions:
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Unlike the other actions, this one takes effect in onStartCommand, before the Intent is
     * queued behind the request it is meant to stop.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    // common Intent extras:
    private static final String EXTRA_FILENAME = "com.dravolia.PlaylistManager.extra.FILENAME";

    // resource IDs of the string arrays used for expanding:
    private static final String EXTRA_FILES_RES_ID =
            "com.dravolia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dravolia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intents returned from the service:
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Each broadcast carries CATEGORY_DEFAULT, so receivers registered with only the action still
     * match.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
    		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
    		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
    		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Intent extras to include with the Intents returned from the service:
    private static final String EXTRA_STATUS = "com.dravolia.PlaylistManager.extra.STATUS";
    /**
     * Sent with LOADED and EXPANDED broadcasts, and with error broadcasts from the expand path.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.dravolia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Held as fields rather than locals so onStartCommand and onDestroy, on the main thread, can
     * cancel the job running on the worker thread.
     */
    private Playlist.PlaylistExpander expander;
    private Playlist.PlaylistLoader storage;
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * broadcastError copies its current name into each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * This boolean can be used to alert a running expander/loader/writer thread
     * that the thread should stop what it is doing. It is volatile so the
     * running thread can avoid caching the value.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio255881_PlaylistManager() {
        super("Radio255881_PlaylistManager");
    }

    /**
     * Creates an Intent that makes this service perform action LOAD without
     * an age limit.
     * 
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, 
        		Radio255881_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables expiry, because loadPlaylist only checks age when maxAge > 0.
        // Without this extra, onHandleIntent defaults to one day.
        intent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, stop, stale, missing file or read error. Status is set for all but
     * cancel, a stop (failed load) as ERROR_LOADING. Example: maxAge 86,400,000 with a timestamp
     * 25 hours old gives age 90,000,000, so the result is STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                // Taken before load() so the age is measured from the moment the request started.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);

                if (this.storage.isCancelled()) {
                    return result;
                }

                if (this.storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // expire old playlists
                long age = now - this.storage.timestamp;
                // A negative age means the stored timestamp lies in the future, and it is treated
                // as stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = this.storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads the status that setStatus persisted, falling back to UNKNOWN when no status has
        // been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The preference name and the "STATUS" key must match setStatus.
        SharedPreferences settings = context.getSharedPreferences(
        		"com.dravolia.Radio255881.PlaylistManager", MODE_PRIVATE);
        String status = result.name();
        if (settings != null && settings.contains("STATUS")) {
            status = settings.getString("STATUS", result.name());
            // valueOf needs the stored string to be a PlaylistStatus constant name, which
            // setStatus provides by writing state.name().
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
	 * @return The prefix of the action and broadcast strings of this service.
	 */
	public static String getActionPrefix() {
		// The static ACTION_ and BROADCAST_ constants call this during class initialization, so it
		// must not depend on instance state.
		return "com.dravolia.Radio255881.PlaylistManager.";
	}

    static void setCurrentPlaylist(Playlist playlist) {
        Radio255881_PlaylistManager
                .currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and reports SAVED with a broadcast, or ERROR_SAVING with an
     * error broadcast. A null playlist, a null filename or an empty filename fails before any I/O.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the storage field so onDestroy can see that a save is in progress. It skips
        // cancelling while status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (this.storage == null) {
            return;
        }

        try {
            this.storage.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Only sent after save() returns without an IOException. Any other exception escapes
            // to onHandleIntent and leaves the status at SAVING.
            Intent notice = new Intent();
            notice.setAction(BROADCAST_PLAYLIST_SAVED);
            notice.addCategory(Intent.CATEGORY_DEFAULT);
            notice.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notice);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the persisted copy in step. Callers set the status before
     * broadcasting, because broadcastError and the NOT_LOADED notice read the field.
     */
    private void setStatus(final PlaylistStatus state) {
        this.status = state;

        SharedPreferences pref = getSharedPreferences(
        		"com.dravolia.Radio255881.PlaylistManager", 
        		MODE_PRIVATE);
        if (pref == null) {
            return;
        }

        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }

        editor.putString("STATUS", state.name());
        // commit() writes synchronously, so a readStatus call from another component sees the new
        // value as soon as this returns.
        editor.commit();
    }

    /**
     * Either argument may be null, and a null argument leaves its extra out of the broadcast.
     */
    private void broadcastError(final String filename,
            final String playlist_id) {
        Intent notice = new Intent();
        notice.setAction(BROADCAST_ERROR);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notice.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            notice.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(notice);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component, including ones that hold no reference to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, since every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop the loader, but let the saver continue
        if (PlaylistStatus.SAVING != status) {
            // While SAVING, the loader is left running so a save finishes even as the service is
            // torn down.
            if (this.storage != null && 
            		(this.storage.isPending() || this.storage.isRunning())) {
                this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && 
        		(this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time, in the order they were queued. A null Intent, which the
        // system can redeliver, is ignored.
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_LOAD.equals(ACTION)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // expire old playlists
                long maxAge = intent.getLongExtra(
                        "com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        24 * 60 * 60 * 1000L);

                // Status is already LOADING at this point, and it is moved to ERROR_LOADING so
                // pollers do not see a load stuck in progress.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Example: with the default maxAge of 86,400,000 ms, a file saved 25 hours ago
                // comes back null with status STALE.
                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancelled loader returns null from loadPlaylist without setting a status, so
                // this check is what moves the status out of LOADING.
                if (this.cancelled
                        || (this.storage != null && 
                        this.storage.isCancelled()) 
                        || (this.expander != null && 
                        this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                // loadPlaylist, so receivers can tell why nothing was loaded.
                if (playlist == null) {
                    Intent notice = new Intent();
                    notice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notice.addCategory(Intent.CATEGORY_DEFAULT);
                    notice.putExtra(EXTRA_STATUS, status.name());
                    notice.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notice);
                    return;
                }

                if (playlist != null) {
                    Intent notice = new Intent();
                    notice.setAction(BROADCAST_PLAYLIST_LOADED);
                    notice.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so receivers that call getCurrentPlaylist
                    // see the new playlist.
                    Radio255881_PlaylistManager.currentPlaylist = playlist;
                    notice.putExtra(EXTRA_FILENAME, filename);
                    notice.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(notice);
                }
                return;
            }

            if (ACTION_EXPAND.equals(ACTION)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist already in memory, from a prior load, expansion or
                // setCurrentPlaylist call.
                final Playlist initialPlaylist = Radio255881_PlaylistManager
                        .currentPlaylist;
                if (initialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String ID = initialPlaylist.id;
                // Each of these IDs must name a string-array resource. A missing extra yields 0,
                // which names none.
                final int FILES_RES_ID = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int TITLES_RES_ID = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int DESCRIPTIONS_RES_ID = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int TRACK_TYPES_RES_ID = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);

                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // A null FILENAME passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean SAVE_AFTER_EXPANDING = !"".equals(FILENAME)
                        && intent
                                .getBooleanExtra(
                                		"com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                		false);

                Playlist resultPlaylist = null;

                // Nothing in this class clears this flag, so after a CANCEL, every later expansion
                // in the same service instance stops here.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                } else if (initialPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(
                                initialPlaylist.id, 
                                initialPlaylist.title);
                        if (this.expander != null) {
                            String[] files = res
                                    .getStringArray(FILES_RES_ID);
                            String[] titles = res
                                    .getStringArray(TITLES_RES_ID);
                            String[] descriptions = res
                                    .getStringArray(DESCRIPTIONS_RES_ID);
                            String[] trackTypes = res
                                    .getStringArray(TRACK_TYPES_RES_ID);

                            this.expander.description = initialPlaylist.description;
                            this.expander.expandMethod = initialPlaylist.expandMethod;
                            this.expander.expandSource = initialPlaylist.expandSource;
                            this.expander.username = initialPlaylist.username;

                            // The four arrays come from the resources named in the Intent, and the
                            // initial playlist only supplies the id, title and metadata copied
                            // above.
                            resultPlaylist = this.expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked before the null test so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, ID);
                    return;
                } else if (resultPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, ID);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which currentPlaylist also
                    // becomes below.
                    AudioService.onPlaylistExpanded(resultPlaylist);

                    Intent notice = new Intent();
                    notice.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    notice.addCategory(Intent.CATEGORY_DEFAULT);
                    // Expanded playlists replace the loaded one, so a later SAVE writes the
                    // expanded version.
                    Radio255881_PlaylistManager.currentPlaylist = resultPlaylist;
                    notice.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                    broadcastManager.sendBroadcast(notice);
                }

                // Only reached after a successful expansion, because every failure path above
                // returns first.
                if (SAVE_AFTER_EXPANDING) {
                    savePlaylist(resultPlaylist, FILENAME);
                    return;
                }
            }

            if (ACTION_SAVE.equals(ACTION)) {
                // Set here as well as in savePlaylist, so pollers see SAVING even before the input
                // checks run.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Radio255881_PlaylistManager
                        .currentPlaylist, filename);
                return;
            }

            // cancelling is handled in onStartCommand
            if (ACTION_CANCEL.equals(ACTION)) {
                // The CANCEL Intent still reaches this queue through super.onStartCommand, and it
                // is dropped here.
                return;
            }
        }
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, 
    		final int startId) {
        // Runs on the main thread, so it can flag the worker thread's loader or expander while a
        // request is still being processed.
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_CANCEL.equals(ACTION)) {
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The stop takes effect through onDestroy, which cancels any expander that is
                // still pending or running.
                stopSelf();
            }
        }
        // Passes every Intent, CANCEL included, to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
