/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService. The playlist is either built straight from resource arrays or, when expandable,
 * loaded or expanded by the Radio255884_PlaylistManager service, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist for the adapter and the
 * service. onStart binds to the audio service and registers three receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so each start and stop pair stays balanced. Audio
 * service broadcasts update the title, the time text, the seek bar and the play and pause buttons.
 * The context menu opens a track info dialog filled by background tasks, shares a track, or sets a
 * tone behind permission checks.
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

/** An activity to play online radio streams. */
public class Radio255884 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugLogging = true;

    /**
     * One static checker shared by every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.AppChecker appChecker = new AndromoActivity.AppChecker();

    /**
     * -1 marks the app name resource as not yet resolved; onCreate looks it up once and the share
     * actions pass it to AppUtils.getAppName as the fallback text.
     */
    int appNameResId = -1;

    // request codes for permission requests; also used as context menu group ids
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These codes share one switch in onContextItemSelected with MENU_GROUP_SHARE (4),
     * MENU_GROUP_TRACK_INFO (6) and the literal groups 11 to 19, so every value there must stay
     * distinct.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    // context menu groups
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * onContextItemSelected tests this group before its switch, and the item id of every entry in
     * it is the track's playlist index.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Short aliases for the Toast durations used throughout the class.
     */
    private static final int TOAST_LONG = Toast.LENGTH_LONG;
    private static final int TOAST_SHORT = Toast.LENGTH_SHORT;

    // request code for allowing system settings to be modified
    private static final int SYSTEM_SETTINGS_REQUEST = 50;

    // pending permission request info
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no request is waiting; they are set together before a permission
     * dialog or the settings screen opens, and cleared together when the user declines, cancels,
     * or the request finishes.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in every onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * The view fields are looked up lazily by the setters; onStop and playTrack set some of them
     * back to null so the next setter looks the view up again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The last text given to setTrackTitle; it is saved in the instance state and compared with
     * the no_track string to decide whether a title is showing.
     */
    private String statusText;

    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the controls' background.
     */
    private int controlsBackgroundColor;
    /**
     * Starting values only; applyToolbarTextColor, called at the end of onCreate, replaces both
     * from the toolbar theme when it resolves.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;

    // This provides a link to the Service that runs the MediaPlayer in the background.
    private AudioService audioService;

    /**
     * serviceBinding is true from the bindService call until onStop, while serviceBound is true
     * only once onServiceConnected ran; checking both keeps onStart from binding twice and lets
     * onStop unbind a binding that has not connected yet.
     */
    private boolean serviceBound = false, serviceBinding = false;

    // These are functionality flags to control which optional features are enabled.
    private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is kept and shown in the toolbar or
     * removed.
     */
    private boolean showShareAction = true;

    // Functionality for receiving broadcasts from the AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // Functionality for communicating with the service that sets a file as a ringtone,
    // notification or alarm sound.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Functionality for receiving broadcasts from the PlaylistManager.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The list of items in the music stream or local playlist.
    private Playlist playlist;

    // The playlist item to auto-play after binding to the service.
    private int autoPlayTrack = -1;

    // file names for persisted data
    private static final String PLAYLIST_FILE = "Radio255884_playlist.json";

    /**
     * Holds the cache service only after a connection delivers it; every branch that uses it
     * checks for null and most fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheCallbacks cacheDownloader;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated layout of the track info dialog, created in onCreateDialog and filled in
     * onPrepareDialog; it also supplies the scroll position saved in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields are written by setTrackInfo and saved in the instance state, so an open
     * track info dialog shows the same content after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a request is in flight, and onCreate
     * treats a restored value as a dialog still waiting for its result.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled in onDestroy and when the progress dialog is cancelled,
     * and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The address of the station whose info last came back empty; volatile because showTrackInfo
     * can be reached from a task callback, and isNewBadHtml compares against it to skip repeat
     * requests.
     */
    volatile String lastBadHtml;

    /** Get a user-readable version of the activity's title. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255884_activity_title);
    }

    /** Specify the type of activity for the purpose of help and feedback. */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Tell the parent class not to recolor the custom window title bar based on toolbar swatch. */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Get the class names of the parent activities. */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Whether the parent activity can be reached. */
    @Override
    protected boolean isParentReachable() {
        // The reachability answer comes entirely from the shared checker.
        return appChecker.isReachable(this, "material");
    }

    /** This activity uses a toolbar in place of custom window frame. */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overridden with an empty body, so no parent handling runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /** Set the layout of this activity. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The parent sets up the layout through setContentView() and the toolbar, so the views
        // looked up below exist only after this call.
        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration in this class goes through this local
        // broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio255884_activity_title);

        // inflate controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is null when it is not in the layout; after inflation it is replaced in the
        // hierarchy.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id written in the radio_controls layout
            // instead of taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            View viewStubInflated = viewStub.inflate();
            // If nothing was inflated the stub is hidden so it takes no space.
            if (viewStubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and their clicks go to onClick; updatePlayButtons repeats the
        // lookup if they were not found here.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // The recycler view is used without a null check here and in most other methods, so the
        // audio_main layout must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still -1, so a value set earlier on this instance is kept.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // True when the restored state had the info dialog open or a fetch pending; it later
        // forces the playlist load age limit to 0.
        boolean gettingTrackInfo = false;
        // check for an existing instance
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // An open info dialog counts the same as a pending fetch for that age limit.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A restored pending item means the progress dialog was waiting for info when the
            // activity went away.
            if (pendingTrack != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            // Defaults to 0, the top of the dialog, when no scroll position was saved.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the last title back on screen right away, before the service connects and sends
            // its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh spinner requested before the menu existed is remembered so
            // onCreateOptionsMenu can start it.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean autoPlayFlag = false;
        Intent startingIntent = getIntent();
        // Intent extras are read only on a fresh start; after recreation the restored state wins
        // and autoPlayTrack stays -1.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            // A launch from the playback notification must not restart playback, so this flag
            // turns autoplay off.
            autoPlayFlag = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // automatically start playing only on first time opening this activity
        autoPlay = savedInstanceState == null && ! autoPlayFlag;

        // When the manager service is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is started here.
        if (! Radio255884_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list must be expanded is decided from the track type and file resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio255884_track_types, R.array.Radio255884_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is accepted when reloading.
                long maxAgeMillis = 86400000L;  // 1 day
                // When the info dialog is involved the age limit passed is 0 instead of one day.
                if (showingTrackInfo || gettingTrackInfo) maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Playlist is not expandable so build it from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio255884/radio_playlist_953146_700909_255884";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio255884_track_files, R.array.Radio255884_track_titles, R.array.Radio255884_track_descriptions, R.array.Radio255884_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The owner class name ties the playlist to this activity.
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // make sure the recycler view has playlist items
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags, because a recreated instance already
                // restored them from its saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio255884_track_types, R.array.Radio255884_track_files);
            }
            // if already in process of expanding show progress icon
            if (Radio255884_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The current display rotation is recorded when the window manager reports a display.
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTextColor to take the colors from the toolbar theme.
        applyToolbarTextColor(-1);
    }

    /** Reload or expand the playlist if it is expandable. */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist needs checking after a restart; a resource-built one is
        // already complete.
        if (playlistExpandable) {
            AdManager.refresh();
            // Example: status EXPANDED starts a fresh expansion and skips the load, while SAVED
            // reloads the file with the one-day age limit; any other status does nothing here.
            PlaylistStatus playlistStatus = Radio255884_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);  // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets it
        // to false.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Set up needed activity recreation data, including saved state. */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is stored only when set, so onCreate reads null back and knows no fetch
        // was waiting.
        if (pendingTrack != null) savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view at save time, so the restored
        // dialog reopens at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /** Save the list scroll position, the player state and the current track. */
    private void savePlaybackState() {
        // Without a layout manager nothing is saved, including the player state and current track.
        if (layoutManager != null) {
            // Saved in the activity's own preferences, so refreshAdapter can scroll the list back
            // to this row.
            int topVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // if none of the items are completely visible use the top one instead
            if (topVisibleItem == RecyclerView.NO_POSITION) {
                // Example: when a tall row fills the screen and no row is completely visible, the
                // position is NO_POSITION and 0 is saved instead.
                topVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, topVisibleItem);
                    if (playlist != null) {
                        // The player state is saved by enum name and the current index as an int;
                        // both are skipped when there is no playlist.
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /** Cancel any running track info task and release the service. */
    @Override
    protected void onDestroy() {
        // cancel the AsyncTask if the activity is shut down first
        if (trackInfoTask != null) {
            // Cancelling with interrupt stops the fetch from calling back into a destroyed
            // activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        // Only the reference is dropped; the binding itself was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Save the scroll position and the playback state. */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and playback state are stored even when the
        // activity is only covered.
        savePlaybackState();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance, which runs later
        // only during a configuration change.
        retainedForConfig = false;
    }

    /** Save the playlist, unbind from the service and unregister the receivers. */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist if appropriate
        if (playlistExpandable && ! Radio255884_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // make sure any outstanding AsyncTask is canceled
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, so a connection that arrives later is
        // not left behind.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The time text is made visible again so it is not left hidden by a blink in the middle.
        stopBlink();
        // Each receiver is unregistered and set to null so onStart can create and register a new
        // one on the next start.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are dropped so the setters look them up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a stopped activity does not restart the spinner
        // when its menu is recreated.
        stopRefreshProgress();
    }

    /** Save the current playlist to file. */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself goes to the manager through
        // the static setCurrentPlaylist just before the service starts.
        Intent intent = new Intent("com.dravolia.Radio255884.PlaylistManager.action.SAVE", null, this, Radio255884_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio255884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** If the current playlist is currently being played. */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing, so the callers that get true can
        // use audioService without a further null check.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Stop the blinking of the time text and make it visible. */
    private void stopBlink() {
        // The text is forced visible because stopping could leave it in the hidden half of a
        // blink.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** Start the blinking of the time text. */
    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /** If this app can modify system settings. The WRITE_SETTINGS permission can only
     * be requested on API 23 and up, so on lower APIs it is permitted by default. */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the answer comes from the system setting the user can toggle for
            // this app.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /** Check if the device has telephone service. */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having phone service; only a reported
        // PHONE_TYPE_NONE counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Set while the activity is being recreated for a configuration change.
     */
    private boolean retainedForConfig;
    /**
     * True while the track info dialog is showing; cleared by its OK button or by cancelling it,
     * and saved in the instance state.
     */
    boolean showingTrackInfo;

    /**
     * Created with the activity on its main thread, so the runnables posted to it touch views on
     * that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts; its empty onReceive takes
     * no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's local broadcasts into changes to the title, time text, seek bar
     * and buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcast messages when this playlist isn't the one being played.
            if (! isPlayingThisPlaylist()) return;

            // The state arrives as an enum name and is mapped back with valueOf.
            if ("com.dravolia.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dravolia.extra.STATE");
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Preparing:
                        // Preparing shows the title the service already has and resets the time to
                        // the start of the track.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);  // hide play, show pause
                        stopBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the progress and blanks any real title, but leaves the
                        // no_track text in place.
                        resetSeekBar();
                        updatePlayButtons(false);  // show play, hide pause
                        stopBlink();
                        // clear existing title if any
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing pulls the title, position and buttons from the service, and
                        // updateNowPlaying also schedules the progress updates.
                        updateNowPlaying();
                        updatePlayButtons(true);    // hide play, show pause
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);  // show play, hide pause
                        // Paused makes the time text blink until playback resumes or stops.
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dravolia.broadcast.POSITION_CHANGED".equals(action)) {
                // The position always reaches the time text, and reaches the seek bar only when
                // that bar has already been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string; example: the service stopped
                // while "Station A" is showing, so the next text becomes "" and the old title is
                // blanked.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (! "com.dravolia.broadcast.TRACK_CHANGED".equals(action) && "com.dravolia.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager service's replies: it swaps in a loaded or expanded playlist, re-expands
     * after a failed load, and stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravolia.Radio255884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one; the service follows along when it had no list
                // or was holding this activity's.
                boolean needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist always gets repeat turned off and the order from preferences,
                // whatever the saved file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist loadedPlaylist = Radio255884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    // syncPlaylistToService compares against the playlist field, so the field must
                    // already hold the loaded list at this point.
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                    // The loaded playlist is written back to the same file right away.
                    savePlaylist();
                    if (needSync) {
                        // setPlaylist is called on this path only when needSync is true.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused track from this list blinks again after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.dravolia.Radio255884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Problem loading the saved playlist, so expand it again.
                expandPlaylist();
            }
            else if ("com.dravolia.Radio255884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the loaded case, but with no save here, since expandPlaylist asked
                // the manager to save after expanding.
                boolean needSync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist expandedPlaylist = Radio255884_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
            }
            else if (! "com.dravolia.Radio255884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dravolia.Radio255884.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; only ERROR_EXPANDING needs action, to stop the
                // spinner, while save and load errors are ignored.
                String status = intent.getStringExtra("com.dravolia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistError = PlaylistStatus.valueOf(status);
                    switch (playlistError) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shows pause and hides play only when the service is playing this activity's playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Example: with isPlaying true but another playlist in the service, this is false, so play
        // stays visible and pause hidden.
        boolean isPlayingThatRadioStation = isPlaying && isPlayingThisPlaylist();

        // Views missing from the layout are skipped without error.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingThatRadioStation) playButton.setVisibility(View.GONE);  // hide if this playlist is playing
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingThatRadioStation) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);  // hide if this playlist isn't playing
        }
    }

    /**
     * Cleared by whichever of onServiceConnected and refreshAdapter performs or skips the first
     * autoplay, so it fires at most once per fresh start.
     */
    private boolean autoPlay;  // auto-play on the first opening of this activity

    // connect with the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through its serviceReference, and the result may
            // be null, which later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Updates the title, time and buttons as soon as the connection is made.
            updateNowPlaying();

            // A track of this list that was left paused blinks on reconnect.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's own list instance keeps the current index and state
                    // in one shared object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the playlist retained by the service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        // tell the adapter to use the Service's playlist
                        PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (itemAdapter != null) {
                            itemAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // the service has no playlist, so give it this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }

                // A track index passed in the intent takes priority over autoplay. The early
                // return also skips the autoplay of track 0. As in refreshAdapter, neither interrupts
                // playback or a paused track of this list.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The intent's track index is used once, even when playback was not allowed.
                    autoPlayTrack = -1;
                    autoPlay = false;
                    return;
                }
                if (autoPlay) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService field still holds the old reference.
            serviceBound = false;
        }
    };

    // connect with the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio255884_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheDownloader = null;
        }
    };

    // Toggles the visibility of the time text while blinking.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips blinkVisible, so the time text alternates between visible and
            // invisible for as long as the timer runs.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    // Implements the callback when clicking on one of the items in the recycler.
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as NO_POSITION (-1) from a row that is not bound, are ignored.
        if (index < 0) return;
        playTrack(index);
    }

    @Override
    public void onClick(View view) {
        // All button clicks land here and are told apart by view id.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this activity's playlist again before the play intent, so play
                // always resumes this station list at its current index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Index 0 is sent when there is no playlist.
                intent.putExtra("com.dravolia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service as intents and do nothing while it is not
                // connected.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While this list plays, the service moves its own cursor; otherwise only the local
            // cursor moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Reached only when there is neither this list playing nor a local playlist.
            Toast.makeText(this, R.string.error_no_playlist, TOAST_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, TOAST_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored or derived order.
            if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat mode is read from preferences with OFF as the default; example: OFF goes
            // to ONE_TRACK, then to ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /** Ask the playlist manager service to load the saved playlist if it isn't older than the given age. */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.dravolia.Radio255884.PlaylistManager.action.LOAD", null, this, Radio255884_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /** Ask the playlist manager service to expand the playlist and save it afterwards. */
    private void expandPlaylist() {
        // The intent uses the application context, and the manager is first handed an empty
        // playlist built with this activity's path, order and owner to fill in.
        Intent intent = new Intent("com.dravolia.Radio255884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255884_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio255884/radio_playlist_953146_700909_255884";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio255884_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager fills the list from these resource arrays; SAVE_AFTER_EXPANDING makes it
        // save the result under the same file name.
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255884_track_files);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255884_track_titles);
        intent.putExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255884_track_descriptions);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255884_track_types);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by the EXPANDED broadcast or by an ERROR_EXPANDING status.
        startRefreshProgress();
    }

    /** Refresh the adapter by setting it to the new playlist. If the adapter has not been created
     * yet then create it.
     */
    private void refreshAdapter() {

        // Nothing happens before onCreate has found the recycler view.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // create adapter using the new playlist
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255884));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first row saved by savePlaybackState, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The autoplay logic mirrors onServiceConnected: whichever of the two runs when both the
        // playlist and the service exist starts the first playback.
        if (playlist != null && audioService != null) {
            // A track index from the intent wins over the plain autoplay of track 0.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With autoplay already used or disabled there is nothing more to do.
                if (! autoPlay) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /** Play the indicated item's audio. */
    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves first, so even without a service the chosen row becomes current.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; a missing adapter, an index the adapter returns no item
        // for, or no service ends the call here.
        AudioItem selectedAudioItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedAudioItem == null || audioService == null) return;

        // The service gets the full playlist, so previous and next keep working from the chosen
        // track.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setCacheEnabled(false);
        Intent playSingleTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playSingleTrackIntent.putExtra("com.dravolia.extra.TRACK_INDEX", index);
        startService(playSingleTrackIntent);

        // updateNowPlaying writes the title only when this field is null, so clearing it makes the
        // new track's title appear.
        trackTitleView = null;

        // If not yet bound, the same play intent is used to bind, and onServiceConnected later
        // refreshes the display.
        if (! serviceBound) {
            serviceBinding = true;
            bindService(playSingleTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // refresh title
        updateNowPlaying();
    }

    /** Update the title, time and play buttons from the service if it plays this playlist. */
    private void updateNowPlaying() {
        // Nothing changes while the service is missing or plays another list.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int milliseconds = audioService.getPosition();
                // A position of -1 shows 0:00.
                setTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // While playing, progressRunnable starts here and keeps reposting itself every
                    // second.
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            // The buttons reflect the service's current playing state.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /** Set the display of the track title. */
    private void setTrackTitle(String title) {
        // The text is recorded even when the view cannot be found, so it is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /** Set the display of the time position text. */
    private void setTimeText(String timeText) {
        // The time view is looked up once and reused, including by the blink timer.
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void resetSeekBar() {
        // Moves the seek bar back to the start and shows 0:00, even when the bar is missing.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /** Color the music controls with the toolbar text color; -1 takes the color from the toolbar theme. */
    private void applyToolbarTextColor(int color) {
        // -1 reads the text color from the toolbar theme; if that theme attribute does not
        // resolve, the previous toolbarTextColor is kept.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                toolbarTextColor = color;
            }
        }
        else {
            toolbarTextColor = color;
        }
        // The tint color starts equal to the text color and is replaced when the theme resolves.
        toolbarTintColor = toolbarTextColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeResId), toolbarTextColor);
        }
        // Each control icon and text is recolored with the text color, and missing views are
        // skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, so the controls keep their background and only the text color
        // is applied.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTextColor(textColor);
    }

    /** Get the playlist order saved under PLAYLIST_MODE; the fallbacks are used only when none is saved. */
    private Playlist.PlaylistOrder getPlaylistOrder() {
        // The stored enum name wins; example: nothing stored and a playlist present gives that
        // playlist's order, then the service's, and SEQUENTIAL when neither exists.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder result = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            result = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file rather than getPreferences, so order and repeat live apart from
        // the list position and playback state written by savePlaybackState.
        return getSharedPreferences("com.dravolia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Changes the order on both the local and the service playlist, stores it, and shows the
     * message only when one is given; the options menu passes null to stay silent.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder newOrder, String successMessage) {
        if (playlist != null) {
            playlist.order = newOrder;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.order = newOrder;
        }
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("PLAYLIST_MODE", newOrder.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, stores it under REPEAT_MODE, and
     * shows the message only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if (sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPreferencesEditor.commit();
            }
        }
        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /** Show a toast on-screen with the specified message. */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for later messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", TOAST_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Build the "listening to" text for sharing the given item. */
    private String buildNowPlayingText(AudioItem item) {
        // Builds a share line; example: title "Jazz", artist "A", no album, year "1999" gives
        // "Jazz (A, 1999)", and only year "1999" gives "Jazz (1999)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // The details start after the title and an opening parenthesis, with the
                    // fields added in artist, album, year order.
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (! hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable item gets its address appended after a space; example: "Jazz (A,
                // 1999) " followed by the uri.
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // With no title, the item's address alone is used.
                String file = item.uri;
                if (file != null && file.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is passed through the listening_to string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    private void requestRingtone(int requestCode, int trackIndex) {
        // trackIndex carries the playlist index of the chosen track, as every caller passes
        // index. The RingtoneManager type is picked from requestCode further down.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without storage permission the request waits for the user: a rationale dialog first when
        // the system asks for one, otherwise the system prompt, whose answer comes back in
        // onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code doubles as the permission request code,
                                // so onRequestPermissionsResult can map it back to a tone type.
                                ActivityCompat.requestPermissions(Radio255884.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With permission already granted the tone is set immediately, and the pending request is
        // cleared.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Show permission request description dialog.
     *
     * @param message          The message to show describing this permission.
     * @param clickListener    The callback that handles the positive and negative button actions.
     * @param cancelListener   The callback that clears the pending request when the dialog is canceled.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button constant;
        // cancelling the dialog goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request and explains it in a dialog; OK opens the system screen for modifying
     * settings, and onActivityResult resumes the request when it returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent allowWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for the fixed package name com.dravolia.
                        allowWriteIntent.setData(Uri.parse("package:com.dravolia"));
                        // SYSTEM_SETTINGS_REQUEST marks the result so onActivityResult can
                        // recognise it.
                        startActivityForResult(allowWriteIntent, SYSTEM_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /** Start the service that sets the given ringtone, notification or alarm tone. */
    private void setRingtone(int index, int ringtoneType) {

        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and phone service for ringtones only; each failure shows a toast and stops.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), TOAST_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, TOAST_LONG).show();
            return;
        }
        // An out-of-range index yields null instead of reaching getItem.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, TOAST_LONG).show();
            return;
        }
        // do not attempt to set live radio streams as ringtones, notification or alarm sounds
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), TOAST_LONG).show();
            return;
        }
        if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, TOAST_LONG).show();
            return;
        }
        // The item, its playlist folder and the tone type go to SetRingtoneService.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /** Get the readable name of the ringtone type. */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Every caller in this class passes one of the three RingtoneManager types handled
                // above.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Stops repeating once the service reference is gone.
            if (audioService == null) return;
            if (seekBar != null) {
                int milliseconds = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (milliseconds != -1) {
                    seekBar.setProgress(milliseconds);
                    setTimeText(TimeFormatter.format(milliseconds));
                }
                else {
                    seekBar.setProgress(milliseconds);
                    setTimeText("0:00");
                }
                // The runnable reposts itself only while playing, so a pause or stop ends the
                // one-second loop.
                if (audioService.isPlaying()) {
                    // update progress again in 1 second
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
                return;
            }
            // Without a seek bar only the time text is updated, and the repost goes through the
            // time view.
            int milliseconds = audioService.getPosition();
            if (milliseconds != -1) {
                setTimeText(TimeFormatter.format(milliseconds));
            }
            else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Set up in onCreate; the receivers and tasks read them to redraw the list.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** Load the content ad once the delayed ad load happens. */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Fill the context menu for a track in the list. */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indexes get no menu at all.
        if (playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id is the track's playlist index, which onContextItemSelected reads back as
            // the target of the chosen action.
            menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // With the flag values set in this class, the ringtone, notification and alarm entries are
        // not added, and the share entry is.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(PERMISSION_REQUEST_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(PERMISSION_REQUEST_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(PERMISSION_REQUEST_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Bundle keys for the instance state; the last three are keys in the preferences written by
     * savePlaybackState.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Holds the display rotation recorded in onCreate, or -1 when no display was available.
     */
    private int displayRotation = -1;

    /**
     * The phase toggled by the blink timer; true means the next tick makes the time text visible.
     */
    private boolean blinkVisible = false;

    /**
     * True when the playlist is filled by the manager service; it enables the refresh action, the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /** Create the options menu with the share and refresh actions. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            // Clearing refreshItem makes later start and stop calls leave the menu alone.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent's own overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void startRefreshProgress() {
        // Example: onCreate finds the manager expanding before the menu exists, so only the flag
        // is set; onCreateOptionsMenu then calls this again and the spinner replaces the refresh
        // icon.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            // Removing the action view brings back the refresh icon, and the deferred start is
            // cancelled.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** Fill the track info dialog, or start getting the track info for the progress dialog. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog shows a title and five optional sections: artist, album, year, station
        // details and description, each hidden entirely when its text is empty.
        if (id == DIALOG_TRACK_INFO) {
            if (! showingTrackInfo || trackInfoView == null) {
                return;
            }
            // title
            TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleText != null) {
                // An empty title shows the track_has_no_title string.
                trackInfoTitleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // artist
            View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
            View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
            TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoArtist);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            }
            // album
            trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.album_line);
            trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoAlbum);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            }
            // year
            trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.year_line);
            trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoYear);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            }
            // shoutcast
            trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoShoutcast);
                    trackInfoText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            }
            // description
            trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
            trackInfoLine = trackInfoView.findViewById(R.id.description_line);
            trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                if (trackInfoText != null) {
                    trackInfoText.setText(trackInfoDescription);
                    trackInfoText.setVisibility(View.VISIBLE);
                    // restore the scroll position of the dialog
                    final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollview != null) {
                        // Scrolling is posted so it runs after the dialog has laid out its text;
                        // scrolling now would be limited by the old content height.
                        scrollview.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollview.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for the pending item.
            final AudioItem trackItem = pendingTrack;
            if (trackItem == null) {
                if (handler != null) {
                    // With nothing to fetch the dialog is removed, posted so the removal runs
                    // after this prepare call returns.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }
            // Live streams use StreamInfoTask, assets use AssetInfoTask, and any other item uses
            // HttpInfoTask; each result goes to showTrackInfo.
            if (trackItem.type.isLiveStream()) {
                // Don't repeat requests for a station that returned bad HTML.
                if (isNewBadHtml(trackItem.uri)) {
                    pendingTrack = trackItem;
                    TrackInfoTask.Callback radioInfoCallbacks = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfo(TrackInfo2 radioStationInfo) {
                            showTrackInfo(trackItem, radioStationInfo);
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(radioInfoCallbacks);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(trackItem.uri);
                    return;
                }
                // A station that last returned empty info is shown straight away with empty info,
                // without another request.
                showTrackInfo(trackItem, TrackInfo2.empty());
                return;
            }
            pendingTrack = trackItem;
            TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback() {
                @Override
                public void onTrackInfo(TrackInfo2 audioInfo) {
                    showTrackInfo(trackItem, audioInfo);
                }
            };
            // Local assets are read directly, other files over HTTP.
            if (trackItem.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                trackInfoTask = assetInfoTask;
                try {
                    String trackPath = trackItem.uri;
                    String parentPath = playlist != null ? playlist.folder : null;
                    // There could just be a relative file name instead of a combined relative path/filename
                    String assetPath = parentPath != null && ! "".equals(parentPath) ? parentPath + "/" + trackPath : trackPath;
                    assetInfoTask.execute(getAssets().openFd(assetPath));
                } catch (IOException e) {
                    // An unreadable asset clears the request and shows the dialog with null info,
                    // which setTrackInfo treats like empty info.
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrack = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(trackItem, null);
                            }
                        });
                    }
                }
                return;
            }
            HttpInfoTask httpInfoTask = new HttpInfoTask(callbacks);
            trackInfoTask = httpInfoTask;
            httpInfoTask.execute(trackItem.uri);
        }
    }

    /**
     * Dialog ids for showDialog; they are separate from the menu and request codes even where the
     * numbers match.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Create the track info and progress dialogs. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // custom layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog can fill it each time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a fresh progress dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Can be called from a task callback, so the state is cleared right away and all view work is
     * posted to the handler.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackInfo2 radioStationInfo) {
        // the track info request is done now
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is replaced by the info dialog, which starts scrolled to
                    // the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(trackItem, radioStationInfo);
                    trackInfoScrollY = 0;  // start from top of scrollview
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Empty info is detected by reference to TrackInfo2.empty(); the address is
                    // remembered so the next request for that station skips the fetch.
                    if (radioStationInfo == TrackInfo2.empty() && isNewBadHtml(trackItem.uri)) {
                        lastBadHtml = trackItem.uri;
                    }
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audioItem, TrackInfo2 radioStationInfo) {
        String shoutcast;
        // Null or empty info leaves only the item's title and description.
        if (radioStationInfo != null && radioStationInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (radioStationInfo.getStreamTitle().length() > 0) {
                // Example: item title "Station" and stream title "Song" give "Station", a blank
                // line, then "Song".
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + radioStationInfo.getStreamTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status shows the online text, zero the offline text, followed by listener
            // counts and bitrate on separate lines.
            int idResource = radioStationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = new StringBuilder().append(getString(idResource)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(radioStationInfo.currentListeners), Integer.valueOf(radioStationInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(radioStationInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(radioStationInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(radioStationInfo.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so those sections stay hidden for radio info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** If the given address isn't the one that last returned bad HTML. */
    private boolean isNewBadHtml(String address) {
        // A null address never counts as new, so it is neither fetched nor remembered.
        return address != null && ! address.equals(lastBadHtml);
    }

    /** If the cached file at the given path exists. */
    private boolean cachedFileExists(String path) {
        // True only when the cache service is connected, the path is non-empty, and the resolved
        // cache file exists on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /** Give the service the new playlist, keeping the current track if the playlist is the same one. */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Hands the service a new playlist object while keeping its place in the track list when
        // the lists match.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply gets the new one.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The check uses the playlist field; both callers assign the new list to that
                // field before calling.
                if (! servicePlaylist.matches(playlist)) {
                    // A different playlist in the service is left alone, and the new one is not
                    // handed over.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item it is playing;
                    // otherwise the current item is searched for in the new list by item, then by
                    // uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            // Example: the service index is -1 while it plays an item found at
                            // position 5 of the new list, so 5 becomes the new current index.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Bind to the audio service and register the broadcast receivers. */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere takes effect when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with auto-create, so the service is created if it is not running.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dravolia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when onStop has cleared it, matching the unregistration
        // there.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.broadcast.STATE_CHANGED");
            filter.addAction("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravolia.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravolia.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravolia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravolia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.Radio255884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravolia.Radio255884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravolia.Radio255884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravolia.Radio255884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravolia.Radio255884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the service's state at once in case no broadcast arrives soon.
        updateNowPlaying();
    }

    /** Set the ringtone, notification or alarm sound once the storage permission is granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // An empty result array or a denial skips setting the tone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex holds the track index stored by requestRingtone, not a
                    // RingtoneManager type.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes passed to the parent.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** Continue the pending request if the user just allowed writing system settings. */
    @Override
    protected void onActivityResult(int requestCode, int statusCode, Intent intent) {
        if (requestCode == SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both pending values must still be set; requestRingtone then checks the storage
                // permission before setting the tone.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The parent also receives every result, including this one.
        super.onActivityResult(requestCode, statusCode, intent);
    }

    /** Handle the options menu items. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Items that leave result false, including the two shuffle entries, are also passed to the
        // parent.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, TOAST_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // While the service is active the share text is its now-playing title plus the uri
                // of a shareable current item; otherwise it is built from this playlist's current
                // track.
                if (audioService != null && audioService.isActive()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 && ! serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isShareable()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing else to say, the text names the app instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        if (! result) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Handle the track context menu items. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateItemContextMenu; -1 goes straight
        // to the parent.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    // Showing the progress dialog is what starts the fetch, in onPrepareDialog,
                    // for this pending item.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case PERMISSION_REQUEST_RINGTONE:
                if (ringtoneAllowed) {
                    // When system settings cannot be modified, the settings screen comes first and
                    // the tone request follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtone(PERMISSION_REQUEST_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtone(PERMISSION_REQUEST_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent startIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // An empty share text falls back to the app name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, TOAST_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, TOAST_LONG).show();
                    }
                    if (startIntent != null) {
                        startActivity(startIntent);
                    }
                }
                break;
            case 11:
                // download the track and play it when the download is done
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the play intent and the
                        // reload intent from resolving to the same PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;

                        Intent playIntent = new Intent("com.dravolia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dravolia.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            // The play intent names the playlist, the manager's action prefix and,
                            // when present, the track title.
                            playIntent.putExtra("com.dravolia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dravolia.extra.PLAYLIST_MANAGER_PREFIX", Radio255884_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dravolia.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent that reloads the saved playlist file travels with the
                        // play intent.
                        Intent reloadPlaylistIntent = Radio255884_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), reloadPlaylistIntent, 0));
                        // play the file after downloading
                        PendingIntent downloadCompleteIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // Without a PendingIntent nothing is downloaded.
                        if (downloadCompleteIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, TOAST_LONG).show();
                            return true;
                        }
                        // A connected cache service downloads directly; otherwise a DOWNLOAD
                        // intent carries the address and the play intent to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, downloadCompleteIntent);
                        }
                        else {
                            Intent intent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravolia.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.dravolia.extra.AUTOPLAY", true);
                            intent.putExtra("com.dravolia.extra.AUTOPLAY_INTENT", downloadCompleteIntent);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                // Queues a download of a downloadable, non-live track, with no playback
                // afterwards.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravolia.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.dravolia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the connected cache service; otherwise nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            // Both groups play the chosen track.
            case 15:
                playTrack(index);
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist in the service.
                    boolean isIndexOfCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isIndexOfCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isIndexOfCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isIndexOfCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    // The current track also has its player reset; any track has its saved
                    // progress set to 0 when the cache service is connected, and the list is
                    // redrawn after a reset.
                    boolean isIndexOfCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isIndexOfCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        progressReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // Deletes the cached copy directly or through a DELETE intent when the
                        // cache service is not connected.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dravolia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravolia.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /** Brings the cache states of the playlist's tracks in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask {
        Radio255884 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change made during the run is
                // picked up by the next run.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing; the status
                    // update below also requires playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String file = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                // Example: a track flagged downloaded whose cached file has gone
                                // loses the flag, and changed becomes true.
                                if (cacheItem.downloaded) {
                                    // A track flagged as downloaded loses the flag when caching is
                                    // off or its file is gone.
                                    if (! (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(file, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(file, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable tracks are queued
                                // again; otherwise a leftover PLAYING or STREAMING state on any
                                // track but the playing one becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (! playingThisPlaylist || ! isCurrentItem)) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track gets STREAMING or PLAYING, or PAUSED; if the
                            // service is neither playing nor paused its state is left unchanged.
                            if (playingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (! activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(file, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are reconciled, the same way as
                    // above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String file = trackItem.uri;
                            if (activity.audioCacheService.isTracked(file)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(file);
                                if (cacheItem.downloaded) {
                                    // An intact download is skipped, so changed stays untouched
                                    // for that track.
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(file, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(file, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // recycler view still exists.
            if (! isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
