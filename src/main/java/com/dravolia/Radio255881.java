/*
 * Runs a radio screen that lists a playlist in a RecyclerView above play, pause and stop controls,
 * and drives a bound AudioService by sending it action intents. onStart binds the player service
 * and registers three local broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters them again. The playlist is either built at once from resource arrays or, when it
 * counts as expandable, loaded from or expanded into a JSON file by the playlist manager service,
 * whose answers come back through PlaylistManagerReceiver. While the service holds the same
 * playlist, the two share it, and player broadcasts update the title, the elapsed time, the
 * buttons and a blinking time display while paused. Row context menus set a track as ringtone,
 * notification or alarm sound once the needed permissions are granted, share it, act on the audio
 * cache, or fetch track details that are shown in managed dialogs 2 and 3.
 */
package com.dravolia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener. Row taps therefore reach onItemClick, and long presses
 * reach onCreateItemContextMenu, whose chosen entries come back through onContextItemSelected with
 * the row position as item id.
 */
public class Radio255881 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.AppChecker appChecker = new AndromoActivity.AppChecker();
    private int toolbarColor;
    private int accentColor;
    private int tintColor;
    private PlayerType playerMode;
    /**
     * Last text handed to setTitleText, recorded even when the title view was not found yet. It is
     * saved as "StatusText" and restored in onCreate, and the Stopped and now-playing handlers
     * compare it with the no_track string to decide whether the title is blanked.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Set only when the player connection reports the service connected, and cleared on disconnect
     * or in onStop. playTrack rebinds with its play intent when this is false.
     */
    private boolean serviceBound;
    /**
     * True from the moment bindService is issued until onStop. onStart binds only when this and
     * serviceBound are both false, and onStop unbinds when either is true, so a binding that has
     * not connected yet is still released.
     */
    private boolean serviceStarting;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    int appNameResId;
    /**
     * These four flags gate both which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on groups 1 to 4. The constructor turns the three sound options
     * off and sharing on.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed from
     * the menu.
     */
    private boolean shareMenuShown;
    /**
     * Whether the track resource arrays describe a playlist the manager service has to expand. It
     * chooses between loading JSON and building from resources, enables the reloads in onRestart
     * and the save in onStop, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and updateAdapter first finds both a playlist and a connected service
     * consumes it, so auto play happens at most once per launch.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records a spinner request made while refreshMenuItem did not exist yet; onCreateOptionsMenu
     * replays it. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable and is saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. showTrackInfo sets it and
     * the dialog's OK button or cancel clears it; after recreation it also forces a playlist load
     * with max age 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's content, read from the live view in onSaveInstanceState,
     * applied after layout in onPrepareDialog, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog (id 3) is up.
     * onPrepareDialog reads it to pick a lookup, and it is cleared when the lookup ends, fails or
     * is cancelled. It is parcelled across recreation as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose lookup produced empty info. A later lookup of the same URI
     * skips the network task and shows empty info at once; it is saved as "LastBad7Html".
     */
    volatile String badHtml;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private AudioCacheCallbacks pendingCacheLoader;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Pending ringtone request: the menu group (1 ringtone, 2 notification, 3 alarm) and the track
     * index. -1 in both means nothing is pending; the values outlive the trip to the permission
     * prompt or the system settings screen.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    private Toast toast;

    /**
     * Visibility the blink runnable applies on its next tick; it flips each time.
     */
    private boolean progressVisible;
    private BlinkTimer blinkController;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity;
     * lookup callbacks post their dialog changes through it.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 when absent or already
     * used.
     */
    private int autoPlayTrack;
    /**
     * Self-rescheduling runnable that refreshes the seek bar and time text once a second while the
     * service plays.
     */
    private Runnable progressTicker;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;


    /**
     * Reconciles each playlist track's cache record with the file on disk and, when the player
     * service is known, with its playback state. doInBackground returns whether any record
     * changed, and onPostExecute then redraws the list. onStop cancels it, and both loops check
     * isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; doInBackground reads its playlist and both services through this field,
         * so it has to be set before the task runs.
         */
        Radio255881 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and false is returned.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is on another playlist, the empty item stands in as the
                    // current track, so no track in this list counts as current.
                    boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation stops the loop between tracks; records already updated stay
                    // updated.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(item);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A downloaded flag survives only while caching is enabled
                                // and the cache file is still on disk.
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The opposite mismatch: the state says DOWNLOADED but the
                                    // flag is unset. With caching on and the file present the flag
                                    // is restored, otherwise the state falls back to NONE; both
                                    // count as a change.
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto download on, a QUEUED track is handed to the download
                                // queue unless it is a live stream or not downloadable. Otherwise
                                // a PLAYING or STREAMING mark left on a track that is not the
                                // service's current one becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) && (!same || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track on this playlist gets its live status:
                            // STREAMING or PLAYING while playing, PAUSED when paused. A stopped
                            // service skips this write via continue, though changes made earlier
                            // for the same track still count.
                            if (same && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one that changed nothing, leaves the list as drawn.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's answers. LOADED and EXPANDED install the manager's current
     * playlist with repeat OFF and the stored order; NOT_LOADED starts an expansion; an expansion
     * error stops the refresh spinner. SAVED and the other errors change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravolia.Radio255881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old playlist field: the service adopts the
                // new list only if it has none or holds the same playlist. The local declared
                // below shadows the field, which is why the swap goes through Radio255881.this.
                boolean syncService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                // The manager keeps the playlist in a static slot, which the activity reads back
                // here.
                Playlist playlist = Radio255881_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio255881.this.playlist = playlist;
                    Radio255881.this.playlist.repeatMode = repeatMode;
                    Radio255881.this.playlist.order = playlistMode;

                    // Aligning with the service's current track comes before updateAdapter so the
                    // list draws the right selection; the loaded list is then written back to JSON
                    // through the manager.
                    syncPlaylist(Radio255881.this.playlist);
                    updateAdapter();
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(Radio255881.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // A service paused on this list restarts the blinking time display.
                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.dravolia.Radio255881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dravolia.Radio255881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                Playlist playlist = Radio255881_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio255881.this.playlist = playlist;
                    Radio255881.this.playlist.repeatMode = repeatMode;
                    Radio255881.this.playlist.order = playlistMode;

                    syncPlaylist(Radio255881.this.playlist);
                    updateAdapter();

                    if (syncService) {
                        audioService.setPlaylist(Radio255881.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist came back.
                stopRefreshSpinner();
            } else if ("com.dravolia.Radio255881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dravolia.Radio255881.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra has to hold a PlaylistStatus constant name, since valueOf
                // rejects anything else; only an expansion error changes the UI.
                String status = intent.getStringExtra("com.dravolia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls. Every broadcast is ignored unless the service
     * holds this screen's playlist, so another list playing leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dravolia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dravolia.extra.STATE");
                // The STATE extra has to name a PlayerState constant for valueOf to succeed.
                AudioService.PlayerState newPlayerState = AudioService.PlayerState.valueOf(stateStr);
                switch (newPlayerState) {
                    // Preparing refreshes the title, shows the pause button, stops any blinking
                    // and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it currently reads no_track, which
                        // stays visible.
                        if ((statusText != null) && !statusText.equals(getString(com.dravolia.R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Redraws the rows after any state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dravolia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same update with or without a seek bar; only the seek bar step is
                    // skipped when it is missing. The broadcast returns here.
                    int seekPosition = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                } else {
                    int seekPosition = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormatter.format(seekPosition);
                    setTimeText(timeString);
                }
                return;

            } else if ("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked instead, unless the title currently reads no_track; example:
                // stopped with title "Song A" and new text "Song B" gives "".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(com.dravolia.R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(com.dravolia.R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);

            } else if ("com.dravolia.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dravolia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Sets defaults and builds the two service connections and the two runnables once per
     * instance. The colors keep these values until applyThemeColor replaces them.
     */
    public Radio255881() {
        accentColor = 0xdfffffff;
        tintColor = 0xdfffffff;
        appNameResId = -1;
        playerMode = PlayerType.STREAM;
        serviceBound = false;
        serviceStarting = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuShown = true;
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
        progressVisible = false;
        // new Handler() binds to the looper of the constructing thread.
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        toast = null;

        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service; the value read may be null, and
                // every use below checks for that.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;

                updateNowPlaying();

                if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlayerState.Paused)) {
                    startBlinking();
                }

                // If the service already holds a non-empty copy of the same playlist, the activity
                // adopts the service's instance so both share the current index and state. If the
                // service has none or an empty one, it gets this list. A different non-empty
                // service playlist is left as it is.
                if ((playlist != null) && (audioService != null)) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(isCacheEnabled());
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(isCacheEnabled());
                    }

                    // A track index from the launching intent wins over auto play of the first
                    // track. Both flags are cleared so a later reconnect does not start playback
                    // again. As in updateAdapter, neither interrupts playback or a paused track of
                    // this list.
                    boolean canPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (canPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart) {
                        if (canPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Selects the shared cache file, then merges in and deletes this screen's own
                // cache file.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;

                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDelete("Radio255881_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                pendingCacheLoader = null;
            }
        };

        // Toggles the time view on every tick so the paused position blinks
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    int newVisibility = progressVisible ? View.VISIBLE : View.INVISIBLE;
                    timeCurrentView.setVisibility(newVisibility);
                    progressVisible = !progressVisible;
                }
            }
        };
        // startBlinking and stopBlinking act on this timer; the tick period is set inside
        // BlinkTimer.
        blinkController = new BlinkTimer(runnable);

        // Posted on the seek bar or on the time view and reposted every 1000 ms while the service
        // plays, so it stops by itself once playback ends; updateNowPlaying starts it.
        progressTicker = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    int seekBarPosition;
                    if (seekBar != null) {
                        seekBarPosition = audioService.getPosition();
                        // A position of -1 means none is known: the seek bar gets -1, which
                        // ProgressBar clamps to its minimum, and the time reads 0:00.
                        if (seekBarPosition != -1) {
                            seekBar.setProgress(seekBarPosition);
                            String timeString = TimeFormatter.format(seekBarPosition);
                            setTimeText(timeString);
                        } else {
                            seekBar.setProgress(seekBarPosition);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    } else {
                        seekBarPosition = audioService.getPosition();
                        if (seekBarPosition != -1) {
                            String timeString = TimeFormatter.format(seekBarPosition);
                            setTimeText(timeString);
                        } else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };

    }

    /**
     * Request code 50 is the return from the system write-settings screen. The result code is not
     * used; permission is checked again instead. If granted, the stored request is retried,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                        setRingtoneOrPermission(permissionRequestCode, permissionTrackIndex);
                } else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the current index, or at 0 without
     * a playlist. Pause and stop only forward the action. Each of the three needs a connected
     * service and does nothing otherwise.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();
            if (id == com.dravolia.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dravolia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == com.dravolia.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.dravolia.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.dravolia.R.id.prev) {
                // With the service on this list, previous goes to the service; otherwise only the
                // local selection moves and the list redraws. Next below works the same way.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.dravolia.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.dravolia.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.dravolia.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.dravolia.R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other order switches back to SEQUENTIAL.
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(com.dravolia.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(com.dravolia.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.dravolia.R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the stored mode,
                // default OFF. A stored name that is not a RepeatMode constant makes valueOf
                // throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dravolia.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dravolia.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dravolia.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position from onCreateItemContextMenu and the group id picks the
     * action. Group 6 opens track info; an item id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cacheChanged = false;
                // Control flow in this switch has three exits. A plain break inside the inner
                // switch returns true right after it. "break groups" leaves the
                // outer switch and returns true there. An unknown group in the inner
                // switch goes to the superclass. Groups 1 to 4 also end up returning true when
                // their feature is disabled.
                groups:
                switch (groupId) {
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                // Sound settings need WRITE_SETTINGS first;
                                // setRingtoneOrPermission then checks storage permission before
                                // anything is written.
                                setRingtoneOrPermission(1, itemId);
                                return true;
                            }
                            requestSettingsPermission(1, itemId);
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneOrPermission(2, itemId);
                                return true;
                            }
                            requestSettingsPermission(2, itemId);
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneOrPermission(3, itemId);
                                return true;
                            }
                            requestSettingsPermission(3, itemId);
                            return true;
                        }
                        break;

                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String trackText = describeTrack(audioItem);
                                    // Example: a track titled "Song" with no details and an
                                    // unshareable URI gives listening_to("Song"); the app name is
                                    // used only if describeTrack returns empty text.
                                    String shareText = trackText.length() == 0
                                            ? getString(com.dravolia.R.string.listening_to,
                                            AppUtils.getAppName(this, appNameResId)) : trackText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, com.dravolia.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.dravolia.R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        switch (groupId) {
                            // Downloads the track and then plays it. The PLAY intent carries the
                            // track index, playlist id, manager action prefix, title and a pending
                            // intent that loads the saved JSON, so the service can rebuild the
                            // playlist when the download finishes. Each pending intent gets a
                            // fresh IdGenerator request code so they do not collapse into one.
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.dravolia.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.dravolia.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null)
                                            playIntent.putExtra("com.dravolia.extra.PLAYLIST_ID", currentPlaylist.id);
                                        playIntent.putExtra("com.dravolia.extra.PLAYLIST_MANAGER_PREFIX", Radio255881_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty())
                                            playIntent.putExtra("com.dravolia.extra.TITLE", title);
                                        Intent playlistLoadIntent = Radio255881_PlaylistManager.createLoadIntent(this, "Radio255881_playlist.json");
                                        playIntent.putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (pendingIntent != null) {
                                            // Calls the bound cache service directly; otherwise
                                            // starts the cache service with a DOWNLOAD intent
                                            // carrying the same URI and autoplay data.
                                            if (audioCacheService != null) {
                                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, com.dravolia.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Queues a download without autoplay, through the bound service or
                            // through a started one.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling needs the bound cache service; without it the selection
                            // is just consumed.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop act only when the chosen row is the service's current
                            // track on this playlist; both turn service caching off first.
                            case 16:
                                if ((audioService != null) && (playlist != null)
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setCacheEnabled(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if ((audioService != null) && (playlist != null)
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setCacheEnabled(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                break groups;
                            // Reset: for the service's current track the player is reset and the
                            // cached progress zeroed; for another track only the progress is
                            // zeroed, and only with the cache service bound. The list redraws
                            // after either.
                            case 18:
                                if ((audioService != null) && (playlist != null)) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setCacheEnabled(false);
                                        audioService.resetPlayer();
                                        if (audioCacheService != null)
                                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                        cacheChanged = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                                        cacheChanged = true;
                                    }
                                    if (cacheChanged) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file directly, or through a DELETE intent to the
                            // cache service when it is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCached(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.dravolia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        return true;
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls, restores saved state, then picks the playlist source. The manager's
     * state decides between starting a load, building from resources, or waiting for a request
     * that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent;
        boolean fromNotification;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.dravolia.R.string.Radio255881_activity_title);
        // The stub is replaced by the radio_controls layout; NO_ID lets the inflated root keep the
        // id from its layout file instead of taking the stub's.
        ViewStub viewstub = (ViewStub) findViewById(com.dravolia.R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(com.dravolia.R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            View inflated = viewstub.inflate();
            if (inflated == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and cached; updatePlayButtons reuses the same fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dravolia.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dravolia.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.dravolia.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.dravolia.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean mustReloadPlaylistInfo = false;
        // A showing info dialog or a pending lookup sets mustReloadPlaylistInfo, which forces a
        // playlist load with max age 0 below.
        if (savedInstanceState != null) {
            mustReloadPlaylistInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = mustReloadPlaylistInfo;
            badHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                mustReloadPlaylistInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        fromNotification = false;
        // Launch extras are read only on a fresh start, so recreation does not replay them.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart =
                ((savedInstanceState == null) && (fromNotification == false));

        // With the manager idle, an expandable list is loaded from JSON with a max age of 86400000
        // ms (24 hours), or 0 when info is being restored. Any other list is built from the
        // resource arrays at once.
        if (!Radio255881_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    com.dravolia.R.array.Radio255881_track_types,
                    com.dravolia.R.array.Radio255881_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                if (!showingTrackInfo && !mustReloadPlaylistInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist playlist;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio255881/radio_playlist_953146_700909_255881";

                expander = expander.fromResources(this,
                        com.dravolia.R.array.Radio255881_track_files,
                        com.dravolia.R.array.Radio255881_track_titles,
                        com.dravolia.R.array.Radio255881_track_descriptions,
                        com.dravolia.R.array.Radio255881_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                this.playlist = playlist;

                updateAdapter();
            }
        } else {
            // The manager is already loading or expanding, so no new request is sent: the flags
            // are recomputed only on a fresh start, and the spinner appears while expanding. The
            // result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.dravolia.R.array.Radio255881_track_types,
                        com.dravolia.R.array.Radio255881_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio255881_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.dravolia.R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on
     * every showDialog. Id 2 is the track info dialog, id 3 the lookup progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = inflater.inflate(com.dravolia.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
            }

            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(com.dravolia.R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup task runs: cancels it and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });

                return dlg;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.dravolia.R.menu.radio_list_options_menu, menu);
        // Share is shown as an always-visible action when enabled and removed otherwise. Refresh
        // is kept only when refreshNeeded, and a spinner requested before the menu existed starts
        // now.
        if(shareMenuShown)
        {
            MenuItem shareMenuItem = menu.findItem(com.dravolia.R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(com.dravolia.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.dravolia.R.id.share);
        }
        if(refreshNeeded)
        {
            refreshMenuItem = menu.findItem(com.dravolia.R.id.refresh);
            if(refreshSpinning) {
                startRefreshSpinner();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.dravolia.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.dravolia.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup and drops the service reference; unbinding already happened in
        // onStop.
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        // Cases leaving handled false fall through to the superclass.
        switch(item.getItemId())
        {
            default:
                handled = false;
                break;

            case com.dravolia.R.id.goto_current_track:
                Toast.makeText(this, com.dravolia.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.dravolia.R.id.refresh:
                // Saves the scroll position before starting an expansion.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case com.dravolia.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case com.dravolia.R.id.share:
            {
                String nowPlayingText = "";
                // While the service is active: listening_to with the now-playing text, plus the
                // URI of a shareable current item. Otherwise the current playlist item is
                // described. Example: text "Song" and shareable URI "u" give listening_to("Song")
                // + " u". Empty text falls back to listening_to with the app name.
                if ((audioService != null) && audioService.isActive()) {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0)
                            && !serviceText.equals(getString(com.dravolia.R.string.no_track))) {
                        nowPlayingText = getString(com.dravolia.R.string.listening_to, serviceText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = describeTrack(playlist.getCurrentItem());
                }

                String shareText = nowPlayingText.length() == 0
                        ? getString(com.dravolia.R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                        : nowPlayingText;

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);

                startActivity(shareIntent);
                handled = true;
            }
            break;

            case com.dravolia.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case com.dravolia.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case com.dravolia.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.dravolia.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.dravolia.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists scroll position, player state and current track on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields each time it is shown. Each detail has a
        // heading, a divider and a text view, shown together when the value is non-empty and set
        // GONE otherwise; an empty title shows track_has_no_title.
        if(id == 2)
        {
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(com.dravolia.R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(com.dravolia.R.string.track_has_no_title) : trackInfoTitle);
                View artistHeading = trackInfoView.findViewById(com.dravolia.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.dravolia.R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(com.dravolia.R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(com.dravolia.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.dravolia.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(com.dravolia.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(com.dravolia.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.dravolia.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(com.dravolia.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(com.dravolia.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.dravolia.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(com.dravolia.R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(com.dravolia.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.dravolia.R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(com.dravolia.R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.dravolia.R.id.scrollview);
                        // Posted so the scroll runs after layout has measured the new text.
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            // Chooses the lookup: a live stream uses StreamInfoTask unless its URI equals badHtml,
            // in which case empty info shows at once. A bundled asset uses AssetInfoTask on a file
            // descriptor, and any other track uses HttpInfoTask. Each callback ends in
            // showTrackInfo or, on error, removes the progress dialog.
            final AudioItem itemToFind = pendingItem;
            if(itemToFind != null)
            {
                if(itemToFind.type.isLiveStream())
                {
                    if(isNewBadHtml(itemToFind.uri))
                    {
                        pendingItem = itemToFind;
                        TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {

                            public final void onError(AudioItem track)
                            {
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }

                            @Override
                            public final void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(itemToFind, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callbacks);
                        pendingTask = task;
                        task.execute(itemToFind.uri);
                        return;
                    }
                    showTrackInfo(itemToFind, TrackInfo2.empty());
                    return;
                }

                pendingItem = itemToFind;
                TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {

                    public final void onError(AudioItem track)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }

                    @Override
                    public final void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(itemToFind, info);
                    }
                };
                if(itemToFind.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    pendingTask = task;
                    try {
                        String trackUri = itemToFind.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when one is set;
                        // example: folder "radio" and URI "a.mp3" give "radio/a.mp3".
                        String trackPath = (folderName != null && !"".equals(folderName)) ? (folderName + "/" + trackUri) : trackUri;
                        task.execute(getAssets().openFd(trackPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showToast(getString(com.dravolia.R.string.track_has_no_title) +
                                            "\n\n" + itemToFind.uri);
                                }

                            });
                        return;
                    }
                }
                HttpInfoTask httpInfoTask = new HttpInfoTask(callbacks);
                pendingTask = httpInfoTask;
                httpInfoTask.execute(itemToFind.uri);
                return;
            }
            // No pending item, for example after a restore that saved none, so the dialog is
            // removed on a later pass.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch (requestCode)
        {
            case 1:
                // Request codes are the menu groups 1 to 3 and map to
                // RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4).
                // permissionTrackIndex holds the track index here. A grant result of 0 is
                // PackageManager.PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clears the pending request for every code, including ones handed to the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Follows the manager's last status: after an expansion it expands again, after a save it
        // reloads with a one-day max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio255881_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys mirror the reads in onCreate; the scroll offset is taken from the live view only
        // while the info dialog shows.
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", badHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.dravolia.R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds only when no binding exists or is pending. The START intent carries player type 3,
        // the same value this screen assigns to audioService.playerType.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.dravolia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dravolia.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dravolia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dravolia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dravolia.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dravolia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dravolia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }

        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dravolia.Radio255881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dravolia.Radio255881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dravolia.Radio255881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dravolia.Radio255881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dravolia.Radio255881.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // On a first start audioService is still null and this returns at once; after a restart,
        // the reference from the previous binding is used until onServiceConnected runs again.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio255881_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        stopBlinking();

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next updateNowPlaying refresh the title, since it
        // sets the title only when titleView is null.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color; the text color is applied either way.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.dravolia.R.layout.audio_main);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids here match the cases in onContextItemSelected, and each item id is the row
        // position. The ringtone entry also needs a phone radio.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneAllowed) && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.dravolia.R.string.Radio255881_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.dravolia.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Caching is turned off for this screen, so onServiceConnected hands the service
     * setCacheEnabled(false).
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    private void applyThemeColor(int themeColor) {
        // -1 takes the text color of the toolbar theme; without that theme attribute accentColor
        // keeps its previous value. The accent is then applied to the play, pause and stop icons
        // with SRC_IN and to the title and time text.
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so older devices always report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices
        // without a cellular radio, gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestSettingsPermission(int type, int trackIndex) {
        // permissionRequestCode stores the ringtone kind (menu group 1 to 3) and
        // permissionTrackIndex stores the track index. Both go back to -1 however the request
        // ends.
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK opens the system write-settings screen for this package under request code
                // 50; onActivityResult then checks the permission again and retries the stored
                // request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dravolia"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setRingtoneOrPermission(int type, int trackIndex) {
        // Stores the request, then needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or
        // a direct request follows, using the menu group as the request code so
        // onRequestPermissionsResult can map it back. With it, the group maps to 1 TYPE_RINGTONE,
        // 2 TYPE_NOTIFICATION, 3 TYPE_ALARM, and the request is cleared.
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // Uses the stored permissionRequestCode, which equals type unless
                                // another request replaced it while the dialog was up.
                                ActivityCompat.requestPermissions(Radio255881.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks in order: storage mounted, playlist present, valid index holding an item, not a
        // live stream, and a phone radio for ringtones. Each failure shows a toast; otherwise
        // SetRingtoneService gets the item, the playlist folder and the ringtone type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Playlist playlist = this.playlist;
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (track.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String message = this.getString(R.string.unable_to_set_live_stream, typeName);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();

                } else if ((!hasPhoneService()) &&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                } else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM",
                            track);
                    serviceIntent.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    serviceIntent.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    this.startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it to the
     * JSON file afterwards. The shell set as the current playlist carries path, order, repeat mode
     * and owner. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent message = new Intent("com.dravolia.Radio255881.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio255881_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio255881/radio_playlist_953146_700909_255881";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio255881_PlaylistManager.setCurrentPlaylist(expander.build());

        message.putExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID",
                com.dravolia.R.array.Radio255881_track_files);
        message.putExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID",
                com.dravolia.R.array.Radio255881_track_titles);
        message.putExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.dravolia.R.array.Radio255881_track_descriptions);
        message.putExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.dravolia.R.array.Radio255881_track_types);

        message.putExtra("com.dravolia.PlaylistManager.extra.FILENAME",
                "Radio255881_playlist.json");
        message.putExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(message);
        startRefreshSpinner();
    }

    private void updateAdapter() {
        int listIndex;
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls swap its playlist.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio255881));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the row saved by savePlaylistState, default 0, from the per-activity
        // preferences rather than the shared file used for modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With a playlist or service missing nothing is consumed, and onServiceConnected tries
        // again later. autoPlayOnStart is cleared only after one of the two paths has run, never
        // on the early return.
        if ((playlist != null) && (audioService != null)) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        // Fallbacks in order: stored PLAYLIST_MODE, the current playlist's order, the service's
        // order, then SEQUENTIAL. A stored name that is not a PlaylistOrder constant makes valueOf
        // throw.
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder order = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an
        // expansion in the receiver.
        Intent intent = new Intent("com.dravolia.Radio255881.PlaylistManager.action.LOAD",
                null, this, Radio255881_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME",
                "Radio255881_playlist.json");
        intent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.dravolia.Radio255881.PlaylistManager.action.SAVE", null,
                this, Radio255881_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME",
                "Radio255881_playlist.json");
        // The intent carries only the file name, so the playlist to write goes through the
        // manager's static slot first.
        Radio255881_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        int listIndex = 0;

        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1), when no row is fully
            // visible, is stored as 0. commit writes synchronously.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncPlaylist(Playlist playlist) {
        // Does nothing without a service or a playlist. If the service's list does not match
        // this.playlist and is a different playlist, it keeps its own. If it is the same playlist
        // without matching, the service's current track is located in the new list so the
        // selection survives. A service with no playlist just receives this one.
        if ((audioService == null) || (playlist == null)) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                int currentIndex = servicePlaylist.getCurrentIndex();
                // Example: the service's index 1 no longer holds its current item "b", and the new
                // list has "b" at 3, so index 3 is selected. Lookup by item comes first, then by
                // URI, and an index that is not valid here is ignored.
                if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem serviceTrack = audioService.getCurrentItem();
                    if (serviceTrack != null) {
                        currentIndex = playlist.indexOf(serviceTrack);
                        if (currentIndex == -1) {
                            currentIndex = playlist.indexOfUri(serviceTrack.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                if (playlist.isValidIndex(currentIndex)) {
                    playlist.setCurrentIndex(currentIndex);
                }
            }

            // The playlist also takes the service's player state, which savePlaylistState
            // persists.
            playlist.playerState = audioService.getState();

        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        // Only the three RingtoneManager types are accepted and any other throws
        // IllegalArgumentException; every caller passes one of the three.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }

        String message = getString(stringId);
        return message;
    }

    private SharedPreferences getAppPreferences() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, readable by any code that
        // opens the same name, unlike getPreferences, which is used for the scroll row.
        return this.getSharedPreferences("com.dravolia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Example: title "Song", artist "B", year "1999", no album gives "Song (B, 1999)", followed by
     * a space and the URI when it is sharable. Without a title the URI alone is used. The result
     * is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Details follow the title in parentheses, in artist, album, year order, separated
                // by ", "; example: album "A" and year "1999" without an artist give "Song (A,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                if (track.isShareable()) {
                    // title is non-empty here, so a space always separates it from the URI.
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    nowPlayingText = title;
                }

            } else {
                if ((track.uri != null) && (track.uri.length() > 0)) {
                    nowPlayingText = track.uri;
                }
            }
        }
        return getString(com.dravolia.R.string.listening_to, nowPlayingText);
    }

    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        // Clears the pending lookup first, so the progress dialog's cancel listener no longer
        // acts. The dialog swap is posted through the handler, so it runs on the activity's thread
        // after the callback returns.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Identity comparison against the shared empty instance; the URI is recorded
                    // so the next lookup of this stream skips the network.
                    if ((info == TrackInfo2.empty()) && isNewBadHtml(track.uri)) {
                        badHtml = track.uri;
                    }
                }
            });
        }
    }

    private void setTrackInfo(AudioItem track, TrackInfo2 info) {
        String shoutcastText;
        // Example: title "Radio" with stream title "Song" gives "Radio", two line separators, then
        // "Song". The listener block reads online when status is non-zero, then current and unique
        // listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
        // cleared, so their dialog rows are hidden.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? track.title + separator + separator + info.getStreamTitle() : track.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? com.dravolia.R.string.metadata_status_online
                    : com.dravolia.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.dravolia.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(com.dravolia.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(com.dravolia.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(com.dravolia.R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    private boolean isNewBadHtml(String uri) {
        // A null URI never counts as new.
        return uri != null && !uri.equals(badHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // Needs the bound cache service to turn the name into a path; a null or empty name means
        // no file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isPlayingThisPlaylist() {
        // Gate used by the receivers, the controls and now-playing updates: the service has to
        // hold the same playlist as this screen.
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTimeText(String seekPositionString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.dravolia.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(seekPositionString);
        }
    }

    private void setTitleText(String nowPlayingText) {
        // statusText is set first, so the text is kept even before the view exists.
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.dravolia.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.dravolia.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Forces the time view visible, so stopping mid-blink does not leave it hidden.
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int trackIndex) {
        // The index is set on the playlist before it is handed to the service, and the track is
        // read through the adapter, so a position the adapter cannot resolve starts nothing.
        // Playing also needs a connected service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if ((track != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dravolia.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing titleView makes updateNowPlaying refresh the title for the new track.
            titleView = null;

            // Rebinds with the play intent if the binding was lost; otherwise updates the display
            // at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }

        }
    }

    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = false;
        // Pause shows only when asked for playing and the service is on this playlist; otherwise
        // play shows.
        if (playing) {
            isPlaying = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.dravolia.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.dravolia.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
        // Updates the activity's and the service's playlist and stores the mode; menu calls pass
        // no message, while the shuffle button passes one to toast.
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist playlistToSave;
        if (audioService != null) {
            playlistToSave = audioService.getPlaylist();
        } else {
            playlistToSave = null;
        }

        if (playlistToSave != null) {
            playlistToSave.order = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Pushes the mode to the service, the playlist and the preferences; a null or empty
        // message shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateNowPlaying() {
        // Runs only when the service holds this playlist. The title is set only when titleView is
        // null, that is, after onStop or playTrack cleared it. The ticker starts while playing,
        // and the buttons follow isPlaying.
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (titleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int seekBarPosition = audioService.getPosition();
            if (seekBarPosition != -1) {
                String timeString = TimeFormatter.format(seekBarPosition);
                setTimeText(timeString);
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying() && (timeCurrentView != null)) {
                timeCurrentView.postDelayed(progressTicker, 1000L);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    private void startRefreshSpinner() {
        boolean spinning;
        // refreshSpinning ends true only when the menu item did not exist yet; example: called
        // from onCreate before the menu is built, it stays true, and onCreateOptionsMenu starts
        // the spinner.
        spinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            spinning = false;
        }
        refreshSpinning = spinning;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is reused, so a new message replaces the text on screen instead of
            // queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
