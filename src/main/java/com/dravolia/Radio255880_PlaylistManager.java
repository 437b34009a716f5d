/*
 * Runs playlist jobs in the background for the radio app: load from a file, expand with track data
 * from string-array resources, and save to a file. Each job arrives as an intent and is handled in
 * turn on the IntentService worker thread, while a cancel request is caught earlier on the main
 * thread in onStartCommand. Progress is written to private shared preferences so other components
 * can poll it, and results go out as local broadcasts. The static loadedPlaylist carries a
 * playlist from load to expand to save, so a SAVE or EXPAND needs an earlier LOAD or EXPAND to
 * have set it.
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

public class Radio255880_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, and onDestroy checks it for SAVING. Volatile because the worker thread writes it while
     * main-thread callbacks read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, whether it is loading or saving, so cancel and onDestroy can
     * reach it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private         LocalBroadcastManager broadcastManager;

    public Radio255880_PlaylistManager()
    {
        super("Radio255880_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses one day instead (86400 × 1000 = 86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Radio255880_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        intent.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return "com.dravolia.Radio255880.PlaylistManager.";
    }

    private static String getExtraPrefix()
    {
        return "com.dravolia.PlaylistManager.extra.";
    }


    /**
     * Static, so it outlives this service instance and is shared with callers through the getter
     * and setter below. It is replaced after each successful load or expansion.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist playlist)
    {
        loadedPlaylist = playlist;
    }


    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
     * and the status says why. Example: with maxAgeMillisecs 86,400,000 and a file timestamp
     * 90,000,000 ms old, the age is over the limit, so the result is STALE and null. A timestamp
     * later than now gives a negative age, which also counts as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before the load so that the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null and leaves the status as the caller set it. A
                // failed one returns null with ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long ageMillisecs = now - loader.timestamp;

                    if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs))
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts, so playback already
                        // has the playlist when receivers hear of it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else  // Stale
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so any component with a context can ask. EXPANDING reports true
     * here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Uses commit rather than apply, so the value is on disk before this returns and a component
     * polling getStatus sees it at once. The preferences file name is the action prefix without
     * its trailing dot.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader whose status is SAVING is left to finish, so a save in progress is not marked
     * cancelled. An expander that is pending or running is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Marking LOADING first lets pollers see the work has started even if the filename
            // check fails right after.
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String sFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", (86400L * 1000L));

                if (sFilename == null || "".equals(sFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(sFilename, maxAgeMillisecs);

                // The cancel can come from the flag or from either worker object. A cancelled load
                // leaves the status at LOADING inside loadPlaylist, so it is set to
                // CANCELLED_LOADING here.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                {
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(getExtraPrefix() + "FILENAME", sFilename);
                            loadedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // Carries the reason from loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can choose between fetching a new copy and
                        // reporting an error.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(getExtraPrefix() + "STATUS", status.name());
                        notLoadedIntent.putExtra(getExtraPrefix() + "FILENAME", sFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(sFilename, null);
                    return;
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Read once into a local so this run keeps the same base playlist even if another
                // thread calls setLoadedPlaylist during the expansion.
                final Playlist basePlaylist = loadedPlaylist;
                String basePlaylistId = null;

                if (basePlaylist != null)
                {
                    basePlaylistId = basePlaylist.id;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each ID defaults to 0 when absent. It must name a string-array resource, or
                // getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0);
                final String sFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // A null filename passes the empty-string test, so a save can be requested with no
                // filename; savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveFlag = (!"".equals(sFilename) && intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false));

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                else if (basePlaylist != null)
                {
                    final Resources resources = getResources();

                    if (resources != null)
                    {
                        // The expander starts from the base playlist's id and title, and the
                        // fields copied below keep the base metadata on the expanded result.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);

                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = basePlaylist.description;
                            expander.imageUrl = basePlaylist.imageUrl;
                            expander.author = basePlaylist.author;
                            expander.genre = basePlaylist.genre;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                }
                else
                {
                    playlist = null;
                }

                // Cancellation is checked before the result, because a cancelled expander's result
                // is not used even when it is not null.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later SAVE writes the expanded
                        // version rather than the original.
                        loadedPlaylist = playlist;
                        expandedIntent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save happens on the same worker pass, so the status goes from EXPANDED
                    // to SAVING to SAVED or ERROR_SAVING. Receivers get PLAYLIST_EXPANDED before
                    // the save result.
                    if (saveFlag)
                    {
                        savePlaylist(playlist, sFilename);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String sFilename = intent.getStringExtra(getExtraPrefix() + "FILENAME");
                // Saves whatever loadedPlaylist holds at this moment; when nothing has been
                // loaded, the result is ERROR_SAVING.
                savePlaylist(loadedPlaylist, sFilename);
                return;
            }
        }
    }


    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast. Only a save that completes returns early with PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field with status SAVING, so onDestroy leaves it running, but a
            // CANCEL intent still marks it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(getExtraPrefix() + "FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sends the current status field, so callers must call setStatus before this. The filename and
     * playlist ID extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getExtraPrefix() + "STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra(getExtraPrefix() + "FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job that is
     * already running on the worker thread instead of waiting behind it. The CANCEL intent is
     * still passed to super and queued, but onHandleIntent has no branch for it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = (intent != null ? intent.getAction() : null);

        if ((getActionPrefix() + "action.CANCEL").equals(action))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Asks the service to stop, which leads to onDestroy once the current job returns.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}/* END: PlaylistManager Class */
