/*
 * Drives a radio screen that lists stream and file tracks from a playlist, binds to AudioService
 * to play them, and mirrors the player's state, position and now-playing text in a control bar and
 * in the list rows. The playlist is either built on the spot from resource arrays or comes from
 * Radio255878_PlaylistManager, which loads a saved JSON file or expands the arrays and answers
 * through local broadcasts handled by PlaylistManagerReceiver. Binding and receiver registration
 * happen in onStart and are undone in onStop. onServiceConnected, refreshPlaylistView and the
 * manager receiver each reconcile the shown list with the service's list and perform a one-time
 * auto-play. Context and options menu items add sharing, track info dialogs, download and cache
 * actions, shuffle and repeat modes, and setting a track as ringtone, notification or alarm sound
 * once the needed permissions are granted.
 */
package com.dravolia;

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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the control buttons and the item-click and
 * context-menu listener for the PlaylistAdapter rows, so every control and row callback lands on
 * the methods of this class.
 */
public class Radio255878 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean loggingEnabled = true;

    // variables for theme support
    private static AndromoActivity.AppChecker themeHelper = new AndromoActivity.AppChecker();
    /**
     * Background color last received from onToolbarSwatchReady and applied to the controls layout;
     * it keeps its default until a swatch color other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Replaced in onStart with the value PodcastPreferences returns for this context.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The list shown by the adapter. It is null until built in onCreate or delivered by the
     * playlist manager, and it may be swapped for the service's own instance when both describe
     * the same list, so index and state changes made by either side are then seen by the other.
     */
    private Playlist playlist;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and both
     * share paths use it to name the station when there is no track text to share.
     */
    int appNameResId = -1;
    
    /**
     * Title reported to the analytics layer of the superclass.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio255878_activity_title);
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
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the share line for one item: the title, then whichever of artist, album and year
	 * exist in parentheses separated by commas, then the URI after a space if the item is
	 * shareable. Example: title Song, artist Band, no album, year 1999 and a shareable item with
	 * URI U give "Song (Band, 1999) U". An item without a title uses its URI alone, and a null
	 * item or one with neither leaves the argument empty. The result is always passed through the
	 * listening_to format string.
	 */
	private String getListeningToText(AudioItem audioItem)
    {
        String listeningTo = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                listeningTo = title;

                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;
                boolean hasArtistName = artistName != null && artistName.length() > 0; 
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title is not followed by an empty pair of parentheses.
                if (hasArtistName || hasAlbumName || hasYear)
                {
                    listeningTo += " (";
                    
                    if (hasArtistName)
                    {
                        listeningTo += artistName;

                        if (hasAlbumName)
                        {
                            listeningTo += ", " + albumName;
                        }

                        if (hasYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbumName)
                        {
                            listeningTo += albumName;
                        
                            if (hasYear)
                            {
                                listeningTo += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                listeningTo += year;
                            }
                        }
                    }
                    
                    listeningTo += ")";
                }
                
                // Shareable items get their URI appended after the descriptive text, separated by
                // one space.
                if (audioItem.isShareable())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }
                    
                    listeningTo += audioItem.uri;
                }
            }
            else
            {
                String urlStr = audioItem.uri;
                
                if (urlStr != null && urlStr.length() > 0)
                {
                    listeningTo = audioItem.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, listeningTo);
    }
	
    /**
     * Flipped on every blink tick; a tick shows the time view when the flag is true and hides it
     * when false, so the elapsed time alternates between visible and hidden while paused.
     */
    private boolean textBlinkState = false;

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks that arrive before the time view has been looked up do nothing and leave the
            // flag unchanged.
            if (currentTimeView != null)
            {
                if (textBlinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                textBlinkState = !textBlinkState;
            }
        }
    });
    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run on the UI thread; the track info code uses it to remove and show dialogs from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 when no default display is available.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent through the AutoPlayTrack extra; -1 means
     * none. It is reset to -1 once an auto-play attempt has been made, whether or not playback
     * actually started.
     */
    private int autoPlayTrack = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Service instance taken from the binder's reference in onServiceConnected. It is null before
     * the first connection and after onDestroy, and most methods skip their service work while it
     * is null.
     */
    private AudioService audioService;
    
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object itself, so the calls below go
            // straight to the service's methods rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            
            // Refreshing before any playlist is handed over makes the control bar show whatever
            // the service was already doing when this screen bound to it.
            updatePlaybackUi();
            
            if (audioService != null)
            {
                // A paused track of this list restarts the blinking that a Paused broadcast would
                // start, because the pause may have happened while this screen was not bound and
                // not listening.
                if (isPlaylistActive())
                {
                    if (audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                
                // A service without a list, or with an empty one, gets this screen's list. When
                // the service already holds the same list, the screen adopts the service's
                // instance instead, so both share one current index and player state, and the
                // adapter is rebound to that instance. A different list in the service is left
                // alone.
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }
                else if (playlist.isSamePlaylist(activePlaylist))
                {
                    playlist = activePlaylist;
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                
                // Auto-play runs once, when both the service and the playlist exist. A track index
                // from the launching intent wins over the default first track, and both flags are
                // cleared so a later reconnect does not start playback again. As in
                // refreshPlaylistView, it never interrupts playback or a paused track of this list.
                boolean isIdle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());

                // Because && binds tighter than ||, isIdle is true when the service is stopped, or
                // when it is paused on a list other than this one; a track paused on this list
                // counts as busy.
                if (autoPlayTrack >= 0)
                {
                    if (isIdle)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (isIdle)
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared here; audioService keeps the reference it had.
            serviceBound = false;
        }
    };

    /**
     * Cache service reached through audioCacheConnection; the download, cancel and delete actions
     * call it directly when it is set and otherwise send the equivalent intent to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // The shared cache file is selected before mergeAndDelete is called with this screen's
            // own cache file name.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio255878_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioCacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Background reconciliation of cache state; onStop cancels it, and its loops check for
     * cancellation on every item.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, saved across recreation and reapplied after
     * layout; reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog should be shown; showTrackInfo sets it and the dialog's OK button
     * or cancel clears it. onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the sections of the info dialog; a null or empty value hides that section together
     * with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog. It is saved across recreation,
     * and a non-null value on restore makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last stream whose info came back as the empty marker; live streams equal to it
     * skip the network fetch and show empty info at once. Being volatile, a write made on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Last text put in the title view through setTrackTitle; saved and restored so the title
     * survives recreation, and compared with the no_track text to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand; it
     * enables the refresh action, saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not started from the notification. The first time both playlist and
     * service exist, track 0, or autoPlayTrack when set, is played if the service is idle, and the
     * flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a retained instance during a configuration change and
     * cleared again on the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The refresh action while the menu shows it; null before the menu exists or when no refresh
     * is needed, in which case startRefreshAnimation only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested while no refresh item existed; onCreateOptionsMenu
     * starts the animation once it finds the item, and the flag is saved across recreation.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the options menu keeps the refresh item; on a fresh start it equals
     * playlistExpandable, and otherwise it is restored from saved state.
     */
    private boolean needRefresh;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Permission request code and track index waiting for the user's answer; -1 means nothing is
     * pending. Both are set together and reset together once the request is answered, declined or
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheCallbacks pendingTask;
    /**
     * One Toast reused by showToast, so each status message replaces the text of the same toast
     * instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Text color for the control bar; the initial value stays only until applyToolbarColors
     * receives an explicit color or resolves one from the toolbar theme. tintColor is derived from
     * it there.
     */
    private int toolbarThemeColor = -1 - (1 << 29);
    private int tintColor = toolbarThemeColor;

    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * These flags gate both the context-menu entries and their handlers; a handler whose flag is
     * false still consumes the selection.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When true the share item is forced to show as an always-visible action with its own icon;
     * when false the item is removed from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Builds the screen once per creation: inflates the control bar, wires the buttons and list,
     * restores saved fields, reads the auto-play extras on a fresh start, then picks the playlist
     * source and applies toolbar colors. Binding to the service is left to onStart, so the
     * playlist may arrive before or after the service; onServiceConnected and refreshPlaylistView
     * each handle whichever comes second.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers registered in onStart go through this local manager, so only broadcasts sent
        // inside this app process reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio255878_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            // The control bar layout is inflated before the button lookups below so that any
            // buttons it contains can be found by id.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);

            View inflatedView = controlsStub.inflate();

            if (inflatedView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired only when present, so a control bar without one of them still
        // works; the same lookups are repeated lazily in updatePlayButtons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a full relayout of itself on every notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Set when an info fetch was in progress before recreation; it forces the zero maximum age
        // below just as an open info dialog does.
        boolean trackInfoVisible = false;

        // Restores the fields written by onSaveInstanceState under the same keys; a saved status
        // text is pushed straight to the title view.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                trackInfoVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        // The auto-play extras are read only on a fresh start; after recreation getIntent returns
        // the original launching intent, and reading it again would start the same track a second
        // time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a launch from the app list sets autoPlayPending, a launch with fromNotification
        // set to true does not, and any recreation from saved state does not.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        
        // While the manager is neither loading nor expanding, this screen picks the source itself:
        // an expandable list is loaded from the saved JSON file, anything else is built directly
        // from the resource arrays.
        if (!Radio255878_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio255878_track_types, R.array.Radio255878_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; an open or pending info dialog
                // passes 0 instead.
                long maxAge = showingTrackInfo || trackInfoVisible ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // A non-expandable list needs no manager work: the expander is filled from the
                // four resource arrays, the stored order and repeat mode OFF, and the built list
                // is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio255878/radio_playlist_953146_700909_255878";
                expander = expander.fromResources(this, R.array.Radio255878_track_files, R.array.Radio255878_track_titles, R.array.Radio255878_track_descriptions, R.array.Radio255878_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is still loading or expanding, so none is built here, and playlist stays
            // null until its broadcast delivers one. The flags are recomputed only on a fresh
            // start, because otherwise the saved state above restored them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio255878_track_types, R.array.Radio255878_track_files);
                needRefresh = playlistExpandable;
            }

            // show the refresh progress while the playlist is still being expanded

            if (Radio255878_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // -1 asks applyToolbarColors to resolve the text color from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    /**
     * Shows the service position in the seek bar and time view and posts itself again after 1000
     * ms, but only while the service is playing, so the chain ends by itself after a pause or
     * stop. A position of -1 shows 0:00. updateTrackInfoUi starts the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        progressBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        progressBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int progress = audioService.getPosition();

                    if (progress != -1)
                    {
                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which marks it current and
     * starts it.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which is how
     * onContextItemSelected finds the track again: group 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share and 6 track info. The ringtone entry also requires a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneAllowed && hasPhoneService())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the track index back from the item id and the action from the group id. Groups 1 to 3
     * set a sound when system settings may be written and otherwise ask for that permission first;
     * group 4 shares; group 6 opens the info progress dialog; other groups go to
     * contextItemSelected. Groups 1 to 4 and 6 return true even when their feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // NOTE: intent stays null if error occurs

        int itemIndex = item.getItemId();

        // An item id of -1 is passed to the superclass unchanged.
        if (itemIndex != -1)
        {
            int groupId = item.getGroupId();

            switch (groupId)
            {
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, itemIndex);
                        }

                        return true;
                    }

                    break;
                }

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, itemIndex);
                        }

                        return true;
                    }

                    break;
                }

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_CODE_ALARM, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, itemIndex);
                        }

                        return true;
                    }

                    break;
                }

                case 4:
                {
                    if (shareAllowed)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemIndex);

                            if (audioItem != null)
                            {
                                String listeningToText = getListeningToText(audioItem);

                                if (listeningToText.length() == 0)
                                {
                                    final String stationName = AppUtils.getAppName(this, appNameResId);

                                    listeningToText = getString(R.string.listening_to, stationName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }


                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);

                            return true;
                        }
                    }

                    break;
                }

                case 6:
                {
                    // track info

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            // The item is parked in pendingTrack before showDialog(3) because
                            // onPrepareDialog for that dialog reads it to choose and start the
                            // right info fetch.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }

                default:
                {
                    return contextItemSelected(groupId, itemIndex, item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }
    
    /**
     * Handles groups 11 to 19 with the same item-id-as-track-index scheme: download and play,
     * download only, cancel download, play, pause, stop, rewind and delete download. Unknown
     * groups go to the superclass.
     */
    private boolean contextItemSelected(int groupId, int itemIndex, MenuItem item)
    {
        switch (groupId)
        {
            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // requestCode comes from IdGenerator so each download gets its own
                        // PendingIntent: the system treats two PendingIntents as one when their
                        // request code and intent match apart from extras, so a reused code could
                        // return an older intent carrying older extras.
                        int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String itemTitle = audioItem.title;

                        // create pending intent for starting audio service

                        Intent playIntent = new Intent("com.dravolia.audio.action.PLAY", null, this, AudioService.class);

                        // Everything AudioService needs to start this track is packed into the
                        // intent: the index, player type, playlist id when a list exists, the
                        // manager's action prefix and, when non-empty, the title.
                        playIntent.putExtra("com.dravolia.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.dravolia.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.dravolia.extra.PLAYLIST_MANAGER_PREFIX", Radio255878_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            playIntent.putExtra("com.dravolia.extra.TITLE", itemTitle);
                        }

                        // set the playlist load intent as a pending intent
                        Intent playlistLoadIntent = Radio255878_PlaylistManager.createLoadIntent(this, "Radio255878_playlist.json");
                        // The saved-playlist load intent is wrapped in its own PendingIntent with
                        // a fresh request code and attached to the play intent.
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        
                        playIntent.putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        // create pending intent to start or switch to playing the downloaded item

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null)
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise the same request travels as a DOWNLOAD intent with the
                            // autoplay flag and the PendingIntent, and startService starts the
                            // cache service if it is not running.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            break;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }

                // Missing items, items that are not downloadable and live streams fall through to
                // here and are consumed without any action.
                return true;
            }

            case 12: // download only
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Download-only queues the URI when the cache service is bound and
                        // otherwise sends a DOWNLOAD intent with autoplay false and no
                        // PendingIntent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dravolia.extra.AUTOPLAY", false);

                            startService(intent);
                            return true;
                        }
                    }
                }

                return true;
            }

            case 13: // cancel download
            {
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }

                return true;
            }

            // Groups 14 and 15 both play the chosen track; the break leads to the final return
            // true.
            case 14:
            case 15: // play the given track
            {
                playTrack(itemIndex);
                break;
            }

            case 16: // pause current track
            {
                // Pause acts only when the chosen row is the current track of the list the service
                // is playing; a request on any other row does nothing. Stop follows the same rule.
                if (audioService != null && playlist != null)
                {
                    boolean trackIsPlaying = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        // active list

                        if (playlist.isCurrentIndex(itemIndex))
                        {
                            trackIsPlaying = true;
                        }
                    }

                    if (trackIsPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }

                return true;
            }

            case 17: // stop current track
            {
                if (audioService != null && playlist != null)
                {
                    boolean trackIsPlaying = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        // active list

                        if (playlist.isCurrentIndex(itemIndex))
                        {
                            trackIsPlaying = true;
                        }
                    }

                    if (trackIsPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }

                return true;
            }

            case 18: // go to beginning of track
            {
                if (audioService != null && playlist != null)
                {
                    boolean trackIsPlaying = false;
                    boolean saveStopPosition = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        // active list

                        if (playlist.isCurrentIndex(itemIndex))
                        {
                            trackIsPlaying = true;
                        }
                    }

                    // Rewinding the current track resets the player and, with the cache service
                    // bound, zeroes its saved progress; for any other track only the saved
                    // progress is zeroed, and only with the cache service bound. All rows are then
                    // redrawn.
                    if (trackIsPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPlayer();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        }

                        saveStopPosition = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        saveStopPosition = true;
                    }

                    if (saveStopPosition)
                    {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;
            }

            case 19: // delete download (remove from cache)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.dravolia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                            return true;
                        }
                    }
                }

                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Records the text in statusText even when no view exists yet, so a later save still carries
     * it; the view is looked up on first use and again after onStop or playTrack drops the cached
     * reference.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Writes the time text, looking the view up once and reusing it afterwards.
     */
    private void setTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Marks the track current, then, when the adapter resolves it and the service is known, hands
     * the service this list and sends the play intent with the index. Without a bound connection
     * the same intent is used to bind and onServiceConnected refreshes the UI; otherwise the UI is
     * refreshed at once. With no service nothing is sent, although the current index has already
     * moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCacheEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.dravolia.extra.TRACK_INDEX", trackIndex);

                startService(intent);
                // Dropping the cached title view makes updateTrackInfoUi fetch the new now-playing
                // text, since it sets the title only while this reference is null.
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();                   
                }
            }
        }
    }

    /**
     * Touches the controls only while the service plays this screen's list, so playback of another
     * list does not overwrite this title or time.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlaylistActive())
            {
                updateTrackInfoUi(audioService);
            }
        }
    }

    /**
     * For an active service it sets the title when the view reference is empty, shows the position
     * and, while playing, starts progressUpdater one second later. An inactive service shows 0:00.
     * The play and pause buttons are updated in every case.
     */
    protected void updateTrackInfoUi(AudioService audioService)
    {
        if (audioService.isActive())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int progress = audioService.getPosition();

            setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

            if (audioService.isPlaying())
            {
                if (currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Looked up in onCreate and again lazily in updatePlayButtons if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True only when the service exists, this screen has a list, and the service holds the same
     * list; broadcasts and UI updates are gated on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is made visible: pause while this list is playing, play
     * otherwise, including while another list is playing.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row savePlaybackState stored under listIndex, or row 0. With both playlist and service
     * present it performs the pending auto-play: the intent's track if one was given, else track 0
     * when autoPlayPending is set, and only when the service is stopped or paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255878));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||: for example, a service paused on this same list gives
                // false, so a track paused on this list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isActive)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play the method returns here, before the flag reset
                // below.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isActive)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    // hands the new playlist to the audio service, keeping the position of the current track
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Both callers pass the field playlist just after assigning it. When the service's list
        // does not match it but is the same list, the current position is carried over: the
        // service list's own index if it still points at the service's current item, else a lookup
        // of that item in the new list, else a lookup by URI. Example: the service plays item X
        // with its index at -1, and X sits at 2 in the new list, so index 2 becomes current.
        if (audioService != null && newPlaylist != null)
        {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null)
            {
                Playlist.prepare();

                if (!activePlaylist.matches(playlist))
                {
                    if (!activePlaylist.isSamePlaylist(newPlaylist))
                    {
                        // The service holds some other list, so it keeps it and nothing is handed
                        // over.
                        return;
                    }

                    // list is the same, so attempt to set position using track ID
                    int listIndex = activePlaylist.getCurrentIndex();

                    if (listIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(listIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            listIndex = newPlaylist.indexOf(currentTrack);

                            if (listIndex == -1)
                            {
                                listIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            listIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(listIndex))
                    {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }

                // The service's player state is copied onto the new list before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks for the
     * file at the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Ignores every broadcast while the service plays another list, so only this list's playback
     * drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.dravolia.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dravolia.extra.STATE");
				AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateString);

                switch (newState)
                {
                    // A pause shows the play button and starts the elapsed time blinking.
                    case Paused:
                    {
                        updatePlayButtons(false);
                        
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }

                    
                    // Preparing a track shows its title and the pause button, stops the blinking
                    // with the time left visible, and zeroes the progress.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                        
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        
                        setTimeText("0:00");

                        break;
                    }
                    
                    // Playing refreshes the title and time through updatePlaybackUi, which also
                    // starts the progress chain.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayButtons(true);

                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                        
                            currentTimeView.setVisibility(View.VISIBLE); 
                        }

                        break;
                    }

                    // The seek bar is looked up here because onStop clears the reference.
                    case Stopped:
                    {
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        
                        
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                        
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        // The title is blanked on stop unless it already shows the no_track text,
                        // which then stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            
                // Every state change redraws all rows.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dravolia.broadcast.POSITION_CHANGED".equals(action))
            {
                // A missing position extra counts as 0; the bar moves when it exists, and the time
                // text is updated in both cases.
                if (progressBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track text. A non-empty text that
                // arrives while the service is stopped is replaced by an empty string unless the
                // title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dravolia.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dravolia.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the two ringtone service results; neither result changes this
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dravolia.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.dravolia.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the shown one, a failed
     * load triggers expansion from the resource arrays, and an expansion error ends the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // forceUpdate is computed before playlist is replaced, so it compares the
                // service's list with the list shown before this load; a service without a list
                // also qualifies. When set, the new list goes to the service even if
                // updateServicePlaylist returned early.
                boolean forceUpdate = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Each delivered list gets repeat mode OFF and the order from getPlaylistOrder,
                // whatever it carried when saved.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist loadedPlaylist = Radio255878_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is sent back to the manager to be saved.
                    savePlaylist();

                    if (forceUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a paused track of the newly active list starts the
                    // blink.
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to rebuilding the list from the resource arrays through
                // the manager.
                expandPlaylist();
            }
            else if ("com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean forceUpdate = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist loadedPlaylist = Radio255878_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (forceUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // The animation stops even when the manager delivered no list.
                stopRefreshAnimation();
            }
            else if ("com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dravolia.Radio255878.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.dravolia.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            return;
                        }

                        // Only an expansion error ends the refresh animation; load and save errors
                        // return without changes.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            return;
                        }

                        default:
                        {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * -1 means derive the text color from the toolbar theme attribute; any other value is taken as
     * the color itself. The color then tints the play, pause and stop icons with SRC_IN, which
     * keeps each icon's shape and replaces its colors, and colors the title and time text.
     * onCreate passes -1; onToolbarSwatchReady passes the swatch's text color.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                toolbarThemeColor = textColor;
            }
        }
        else
        {
            toolbarThemeColor = textColor;
        }
            
        tintColor = toolbarThemeColor;
        
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        
        if (toolbarTheme != 0)
        {
            // tintColor starts from the text color and is adjusted by the theme when one resolves.
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarThemeColor);
        }

        ImageView playButtonImageView = (ImageView) findViewById(R.id.play);

        if (playButtonImageView != null)
        {
            playButtonImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImageView = (ImageView) findViewById(R.id.pause);

        if (pauseButtonImageView != null)
        {
            pauseButtonImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        
        if (trackTitleTextView != null)
        {
            trackTitleTextView.setTextColor(toolbarThemeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(toolbarThemeColor);
        }

        ImageView stopButtonImageView = (ImageView) findViewById(R.id.stop);

        if (stopButtonImageView != null)
        {
            stopButtonImageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With the refresh item present it gets an indeterminate progress view and the flag is
     * cleared; without it the flag records that progress should start once onCreateOptionsMenu
     * finds the item.
     */
    private void startRefreshAnimation()
    {
        boolean showProgress = true;
        
        if (refreshMenuItem != null)
        {
            showProgress = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
        
        refreshProgressVisible = showProgress;
    }

    /**
     * Restores the plain refresh item and cancels any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        
        refreshProgressVisible = false;
    }

    /**
     * True for a non-null URI that differs from the last one whose stream info came back empty.
     * Example: after stream S failed, S gives false and a different stream T gives true; null
     * always gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        if (html == null || html.equals(lastBadHtml))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * From API 23 writing system settings needs a separate user grant, checked with
     * Settings.System.canWrite; on earlier versions true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True when the device reports a phone radio of any type; a missing TelephonyManager also
     * gives true.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request and track, then shows the reason and, on OK, opens the system page for
     * this package's write-settings permission; onActivityResult picks the request up on return.
     * Cancel, dismissal or any other button clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.dravolia"));

                            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);

                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;

                            break;
                        }

                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;

                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second stage after write-settings: the sound file needs WRITE_EXTERNAL_STORAGE. Without it,
     * a rationale dialog is shown when Android suggests one, otherwise the system prompt appears
     * directly, both under the pending request code so onRequestPermissionsResult can finish the
     * job. With the permission the sound is set at once and the pending values are cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestCode is read when OK is clicked; it was set just
                                // above and is reset only by the other buttons or cancel.
                                ActivityCompat.requestPermissions(Radio255878.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                {
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                {
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_CODE_ALARM:
                {
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or an outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * An empty grantResults array counts as a refusal. For the three sound codes a grant sets the
     * sound for the pending track; the pending values are cleared afterwards in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // If request is cancelled, the result arrays are empty.

            case PERMISSION_REQUEST_CODE_RINGTONE:
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
            case PERMISSION_REQUEST_CODE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    switch (requestCode)
                    {
                        case PERMISSION_REQUEST_CODE_RINGTONE:
                        {
                            setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        }

                        case PERMISSION_REQUEST_CODE_NOTIFICATION:
                        {
                            setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        }

                        case PERMISSION_REQUEST_CODE_ALARM:
                        {
                            setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                        }
                    }
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The three sound codes pick the RingtoneManager type in setRingtoneWithPermission and
     * onRequestPermissionsResult; 50 identifies the return from the write-settings page.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Returning from the write-settings page retries the pending request when the grant now holds
     * and both pending values are set, and clears them otherwise. The case has no break, so
     * control continues into default and the superclass also receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }

            default:
            {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio when the type is ringtone. Each failure shows a long toast; success hands the
     * item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType)
    {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // Notification and alarm sounds are set without a phone radio; only the
                    // ringtone type needs one.
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names for messages; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resourceId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resourceId);
    }

    /**
     * Dialog 2 is the track info dialog, built around a layout kept in trackInfoView so
     * onPrepareDialog can fill it later; dialog 3 is the indeterminate getting-track-info progress
     * dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                return alertDialogBuilder.create();
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the fetch, clears the pending
                        // item and removes the dialog, so the next showDialog(3) builds it again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }
        }

        return super.onCreateDialog(dialogId);
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll offset is read from its live
     * view and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The refresh item is kept only when needRefresh is set, and keeping it also completes a
     * refresh animation requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressVisible)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The content ad is loaded again into the same container when the superclass signals a delayed
     * ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * handled records whether the item was consumed; unhandled ids, including the shuffle items
     * and repeat items without a playlist, go to the superclass after their work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position and player state are saved before expansion replaces the
                // list, so refreshPlaylistView can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            // Prefers the service's now-playing text when the service is active, appending the
            // current item's URI when shareable; otherwise the shown list's current item goes
            // through getListeningToText. When neither yields text, the listening_to text names
            // the station.
            case R.id.share:
            {
                String listeningToText = "";

                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        listeningToText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (listeningToText.length() > 0)
                        {
                            listeningToText += " ";
                        }

                        listeningToText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningToText = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningToText.length() == 0)
                {
                    listeningToText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            }

            // The stop item stops the service whatever list it is playing.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            default:
            {
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * -1 in color means no swatch color and leaves the controls background unchanged; the text
     * color is always applied, and -1 there makes applyToolbarColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Runs before each display of a managed dialog. For dialog 2 it fills the info view, showing
     * each section only when its text is non-empty; for dialog 3 it starts the info fetch for
     * pendingTrack, or removes the dialog when nothing is pending.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null)
                    {
                        String title;

                        // A missing or empty title shows the track_has_no_title text instead of an
                        // empty heading.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleTextView.setText(title);
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Heading, divider line and text of a section are shown or hidden together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; a ScrollView clamps scrollTo to its content height, so
                                // scrolling earlier could land short.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                            return;
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // Live streams fetch stream info unless this URI already came back empty last time, in
            // which case the dialog shows empty info at once. Assets are read through a file
            // descriptor from the app's assets and other items over HTTP; each task's callback
            // calls showTrackInfo.
            final AudioItem audioItem = pendingTrack;

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        pendingTrack = audioItem;
                        TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback()
                        {
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask infoTask = new StreamInfoTask(callbacks);
                        
                        trackInfoTask = infoTask;
                        infoTask.execute(audioItem.uri);
                        return;
                    }

                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }

                pendingTrack = audioItem;

                TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback()
                {
                    public void onTrackInfo(TrackInfo2 info)
                    {
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    }
                };

                if (audioItem.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);

                    trackInfoTask = assetInfoTask;

                    try
                    {
                        final String assetUri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when it has one: folder
                        // music and URI a.mp3 open music/a.mp3; a null or empty folder opens the
                        // URI as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;

                        assetInfoTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the fetch and still shows the dialog with null
                        // info, which showTrackInfo treats as having no stream data.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }

                        return;
                    }
                }

                HttpInfoTask httpInfoTask = new HttpInfoTask(callbacks);

                trackInfoTask = httpInfoTask;

                httpInfoTask.execute(audioItem.uri);
                return;
            }

            // With no pending item the progress dialog is removed on a later pass of the main
            // thread rather than during its own preparation.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called from task callbacks, so the dialog work is posted to the handler. The title gets the
     * stream title below it after two line separators when one exists, and the stream section
     * lists online status, current and unique listeners, peak, maximum and bitrate; without info
     * that section is empty. Artist, album and year are cleared, the description comes from the
     * item, and the scroll resets before dialog 2 opens.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    if (info != null && info != TrackInfo2.empty())
                    {
                        final String newLine = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + newLine + newLine + info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = status + newLine
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Only the marker returned by TrackInfo2.empty(), compared by reference,
                    // records a failing URI; null info from a missing asset does not.
                    if (info == TrackInfo2.empty() && isNewBadHtml(audioItem.uri))
                    {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the order to both the shown list and the service's list, which can be different
     * objects, then stores it under PLAYLIST_MODE, where getPlaylistOrder looks first. commit
     * writes synchronously. A non-empty status message is toasted.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder playlistOrder, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.order = playlistOrder;
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.order = playlistOrder;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Applies the mode to the service and the shown list and stores it under REPEAT_MODE, which
     * the repeat indicator reads to choose the next mode; a non-empty status message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * A named preferences file separate from the activity-private file returned by getPreferences,
     * which holds the list position and playback state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.dravolia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the shown list's order, then the service's, then
     * SEQUENTIAL. Example: no stored value and no list yet, but a bound service whose order is
     * SHUFFLE, gives SHUFFLE.
     */
    private Playlist.PlaylistOrder getPlaylistOrder()
    {
        String storedOrder = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder playlistOrder = storedOrder != null ? Playlist.PlaylistOrder.valueOf(storedOrder) : null;

        if (playlistOrder == null)
        {
            if (playlist != null)
            {
                return playlist.order;
            }

            if (audioService != null)
            {
                return audioService.getPlaylistOrder();
            }

            playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return playlistOrder;
    }

    /**
     * Saving on every pause keeps the list position for both leaving the screen and recreation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is fully visible, plus the
     * list's player state and current index; nothing is written without a layout manager.
     */
    private void savePlaybackState()
    {
        // save current list index

        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

	/**
	 * Supplies the audio_main layout to the superclass's content setup.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

    /**
     * Seeds the manager with a list built from this screen's path, order, repeat mode and owner
     * but without the resource arrays, then asks the manager to expand it from the four arrays and
     * save it to the JSON file. PlaylistManagerReceiver handles the PLAYLIST_EXPANDED answer and
     * stops the animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dravolia.Radio255878.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255878_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio255878/radio_playlist_953146_700909_255878";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio255878_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255878_track_files);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255878_track_titles);
        intent.putExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255878_track_descriptions);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255878_track_types);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255878_playlist.json");
        intent.putExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }
    
    /**
     * Play, pause and stop go to the service whatever list it plays, play first handing it this
     * list. Previous and next go to the service only while this list is active; otherwise they
     * move the shown list's current track and redraw. The indicators toggle shuffle and cycle
     * repeat through OFF, ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no list, index 0 is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.dravolia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    return;
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                return;
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                return;
            }
            
            if (viewId == R.id.prev)
            {
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }
            else if (viewId == R.id.next)
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();

                if (playlistOrder == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                return;
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // The current mode is read from preferences rather than from the list, so the
                // cycle follows the mode last stored; a missing value counts as OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    }

                    default:
                    {
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * When an expandable screen becomes visible again: a status of EXPANDED re-expands the list,
     * SAVED reloads the file with a one-day maximum age (86,400,000 ms), and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio255878_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

                loadPlaylistWithMaxAge(MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON with the given maximum age; PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.dravolia.Radio255878.PlaylistManager.action.LOAD", null, this, Radio255878_PlaylistManager.class);

        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255878_playlist.json");
        intent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * superclass finishes destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds to AudioService unless a bind is done or under way, using BIND_AUTO_CREATE so the
     * service is created if needed, and registers the three receivers, each guarded by a null
     * check so onStart and onStop stay paired. updatePlaybackUi runs at the end to show a state
     * the service may already hold.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.dravolia.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dravolia.broadcast.STATE_CHANGED");

            filter.addAction("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravolia.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravolia.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravolia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dravolia.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.dravolia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravolia.Radio255878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravolia.Radio255878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy, cancels the cache sync,
     * unbinds when bound or binding, stops the blink with the time visible, unregisters and nulls
     * the receivers so onStart registers them again, and drops cached views that are looked up
     * again later.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Radio255878_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            
            serviceBound = false;
            serviceBinding = false;
        }

        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        progressBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The SAVE intent carries only the file name; the list itself is handed over through
     * setCurrentPlaylist just before the intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dravolia.Radio255878.PlaylistManager.action.SAVE", null, this, Radio255878_PlaylistManager.class);

        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255878_playlist.json");
        Radio255878_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    // brings the cached state of every track in the playlist in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read; doInBackground reads these fields
         * from the background thread.
         */
        Radio255878 activity;

        /**
         * Walks every playlist item tracked by the cache service. A download flag is cleared when
         * caching is off or the file is gone; a DOWNLOADED state without the flag gets the flag
         * when the file exists and drops to NONE otherwise. With the audio service known, queued
         * items are queued when auto-download is on, PLAYING or STREAMING rows other than the
         * active current track become STOPPED, and the active current track takes STREAMING,
         * PLAYING or PAUSED from the player. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For an inactive list currentItem is the empty item, so no row counts as the
                    // current track.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    // Checking isCancelled on each item lets the cancel from onStop end the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isActive && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // state.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }

                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else
                                    {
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
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
