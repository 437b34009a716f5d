/*
 * Runs a radio playlist screen. It builds the playlist from resources or gets it from
 * Radio255880_PlaylistManager, shows it in a RecyclerView, and controls playback by sending
 * Intents to a bound AudioService. Service state comes back as local broadcasts and is shown in
 * the play, pause, title and time views. onStart binds the service and registers three local
 * receivers, and onStop undoes both, so most live updates only arrive between those two calls. The
 * playlist field is shared by the activity, the service connection, the receivers and
 * CacheSyncTask, and the playlist receiver may replace it at any time. Context-menu actions lead
 * either to a multi-step permission chain for setting sounds or to a track-info dialog filled by a
 * background task.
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own button click listener and its own adapter item-click and context-menu
 * listener, which is why refreshAdapter passes this to the PlaylistAdapter constructor three
 * times.
 */
public class Radio255880 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 until onCreate resolves the app name resource through AppUtils.
     */
    int appNameResId = -1;
    /**
     * Holds a pending sound request: 1 is ringtone, 2 notification and 3 alarm, as mapped in
     * checkPermissionAndSet, and -1 means none. It must outlive the write-settings screen and the
     * runtime permission prompt, because the result callbacks read it to decide which sound to
     * set. The completion and cancel paths put it back to -1.
     */
    private int permissionType = -1;
    /**
     * Playlist index that the pending sound request applies to. It is -1 when no request is
     * pending and is always set together with permissionType.
     */
    private int permissionTrackIndex = -1;
    /**
     * onStart refreshes this from PodcastPreferences. The Intents built in this class pass the
     * literal player type 3 rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast creates this once and then reuses it, so a new message replaces the text of the
     * Toast already on screen instead of queuing another one.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart checks both
     * this and serviceBound so it never binds twice while a bind is pending. onStop unbinds
     * whenever either flag is set.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set when the framework asks for a retained instance during a configuration change. Cleared
     * again in onPause.
     */
    private boolean retainedInstance;
    /**
     * The three sound flags and shareAllowed decide which entries onCreateItemContextMenu adds.
     * onContextItemSelected checks them again, so a disabled action does nothing even if its menu
     * id arrives. The ringtone entry also needs hasTelephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built in
     * place. onRestart and onStop use it to decide whether to reload or save the playlist file. It
     * is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed at most
     * once, in either onServiceConnected or refreshAdapter, whichever finds both the playlist and
     * the service ready.
     */
    private boolean autoPlayOnStart;
    /**
     * Current phase of the blinking time label. Each BlinkTimer tick flips it.
     */
    private boolean toggleVisible = false;
    /**
     * Created while the activity is constructed, which happens on the main thread, so posts from
     * task callbacks run on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 when no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching Intent. -1 means no request, and refreshAdapter and
     * onServiceConnected reset it to -1 after use so that it acts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title shows again after
     * recreation, before the service reconnects.
     */
    private String statusText;
    /**
     * Records a request to show the refresh spinner that was made before the options menu existed.
     * onCreateOptionsMenu applies it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set from
     * playlistExpandable in onCreate and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built, and also null when the menu has no refresh item.
     * showRefreshItem and hideRefreshItem test it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set in onCreate. Most later code calls getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. Until the bind
     * completes it is null, which is why most call sites check it first.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an explicit Intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list shown by the adapter. onCreate replaces it, and so do onServiceConnected (with the
     * service's instance) and PlaylistManagerReceiver (with the manager's loaded list).
     */
    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop. The task checks isCancelled inside its loop, so cancelling
     * stops it between items.
     */
    private CacheSyncTask cacheTask;

    private boolean cacheBound;

    private static boolean enabled = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheCallbacks cacheCallbacks;

    /**
     * Receives the AudioService binding requested by onStart or playTrack. It reconciles the
     * service's playlist with the local one and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceReference. If get() returns null, the
            // null checks that follow skip the rest of the setup.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the title, time and buttons now that the service can be asked for its
            // state.
            updateNowPlaying();

            // Paused playback of this list starts the blinking time label.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // Both the local playlist and the service must exist before the lists can be
            // reconciled or autoplay can run.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty copy of the same list, that live
                // instance replaces the local one, so the index and state shown are the player's
                // own. If the service holds a different non-empty list, it is left alone and
                // playback of that list carries on.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no list, or an empty one, so it receives this activity's
                    // list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayOnStart.
                // Both are cleared so a later rebind does not start playback again. As when the
                // list arrives later, neither interrupts playback or a paused track of this list.
                boolean isIdle = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 4 while the service is stopped.
                // playTrack(4) selects index 4 on the list and sends the service's play action
                // with that index.
                if (autoPlayTrack >= 0)
                {
                    if (isIdle)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    if (isIdle)
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When bound, this points the cache service at the shared audio_cache.dat file and folds the
     * per-activity cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // selectCache runs before mergeAndDelete, so the merge happens with the shared cache
            // already selected.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio255880_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. The Paused state starts the
     * timer.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily by setTimeText, so it can still be null when the timer
            // first ticks.
            if (timeCurrentView != null)
            {
                if (toggleVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // The flag is flipped after it has been applied. Starting from false, the ticks
                // give invisible, visible, invisible and so on. onStop and the Preparing, Playing
                // and Stopped states force the label back to visible.
                toggleVisible = !toggleVisible;
            }
        }
    });

    /**
     * Polls the service position every 1000 ms and reschedules itself only while the service
     * reports playing. A pause or stop therefore ends the loop after one last update.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position. The seek bar still
                    // receives that -1, while the label shows 0:00 instead of a formatted time.
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The next tick is queued on the seek bar's message queue. In the branch
                    // without a seek bar, the time label's queue is used instead.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated. The formatting and the -1
                    // handling are the same as above.
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * One instance is shared by every instance of this activity. isParentReachable asks it about
     * the material parent.
     */
    private static AndromoActivity.AppChecker helper = new AndromoActivity.AppChecker();

    /**
     * Cancels any running track-info task and drops the pending track and the service reference
     * before the base class tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 50 is the write-settings screen started by
            // showWriteSettingsPermissionDialog. The resultCode is not used. The grant is read
            // again through canWriteSettings.
            case 50:
            {
                boolean canWrite = canWriteSettings();

                if (canWrite)
                {
                    int permType = permissionType;
                    int permIndex = permissionTrackIndex;

                    // Resumes the stashed request, which goes on to the storage-permission check.
                    // If a cancel has already reset either value to -1, nothing happens.
                    if (permType != -1 && permIndex != -1)
                    {
                        checkPermissionAndSet(permType, permIndex);
                    }
                }
                else
                {
                    // The user returned without granting, so the pending request is dropped.
                    permissionType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so it reports true.
     * From API 23 it asks Settings.System.canWrite.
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
     * Second stage of setting a sound, reached once WRITE_SETTINGS is available. If
     * WRITE_EXTERNAL_STORAGE is already granted, it calls setAsSound at once and clears the stash.
     * Otherwise it asks for the permission, using the sound type as the request code so that
     * onRequestPermissionsResult knows which sound to set.
     */
    private void checkPermissionAndSet(int type, int trackIndex)
    {
        // Stored first, because the dialog callbacks and the later permission result read these
        // fields rather than the arguments.
        permissionType = type;
        permissionTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // True when the user has denied the permission before. A dialog explains first, and
            // only OK goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the stashed type, 1, 2 or 3, which
                                // onRequestPermissionsResult matches.
                                ActivityCompat.requestPermissions(Radio255880.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                permissionType = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        }
        else
        {
            // Example: type 2 with the permission granted calls setAsSound(trackIndex,
            // TYPE_NOTIFICATION). No callback will follow, so the stash is cleared here.
            switch (type)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types that checkPermissionAndSet passed as request codes.
     * Any other code goes to the base class. An empty grantResults array counts as a denial, the
     * same as an explicit refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, granted or not, including codes handed to the base class.
        permissionType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Checks storage, the playlist, the item and the track type, then hands the job to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * SetRingtoneReceiver listens for that service's RINGTONE_SET and ERROR actions. Each failed
     * check shows its own Toast.
     */
    private void setAsSound(int trackIndex, int mode)
    {
        String state = Environment.getExternalStorageState();

        // External storage must be mounted. Otherwise the message names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // isValidIndex guards getItem. An index outside the list leaves item null, and the
                // user sees the selected-item error.
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null)
                {
                    // Live streams are refused, and the message names the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones need telephony, while notification and alarm sounds are
                        // allowed on any device. Example: a tablet whose phone type is NONE gets
                        // the wifi message for a ringtone but can still set an alarm sound.
                        if (hasTelephony() || mode != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent msg = new Intent(this, SetRingtoneService.class);

                            msg.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM", item);
                            msg.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msg.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", mode);

                            startService(msg);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(mode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type constant into its display name. Any value other than ALARM,
     * RINGTONE or NOTIFICATION throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
     * The framework calls this during configuration changes. It marks the instance as retained
     * until the next onPause and returns what the base class keeps.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up in this order: inflate the controls, wire the buttons, create the list, restore
     * saved state, read the launch extras, then build the playlist directly or ask the manager for
     * it. Autoplay waits until both the playlist and the service exist, so it may run here through
     * refreshAdapter or later in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio255880_activity_title);

        // The radio controls layout replaces the music_controls stub. With NO_ID, the inflated
        // root keeps the id declared in its own layout instead of being given one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and is wired to this activity's
        // onClick. A layout without that button simply leaves it null.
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

        // The recycler view is required, since it is used without a null check. setHasFixedSize
        // tells RecyclerView that adapter changes do not resize the view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name resource has not been resolved yet.
        if (appNameResId == -1)
        {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean showingInfo = false;

        // Restores the track-info dialog state and texts written by onSaveInstanceState. A
        // non-null pending track means a fetch was still running, so it counts as showing info.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null)
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Reapplied at once so the title survives rotation before the service reconnects and
            // sends fresh text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        // Launch extras are read only on a fresh start, so a recreated activity does not replay an
        // autoplay request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch from the launcher gives true. A launch from the notification, or
        // any recreation, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, this activity waits for its broadcast
        // instead of starting a second job.
        if (!Radio255880_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio255880_track_types, R.array.Radio255880_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age of 86400000 ms is 24 hours, so a saved playlist file up to a day old
                // may be reused. A max age of 0 is passed instead while track info is showing or
                // was being fetched.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else
            {
                // A list that does not need expanding is built here, in place, from the four track
                // resource arrays. Its order comes from preferences and repeat is off, and it is
                // bound to the adapter at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio255880/radio_playlist_953146_700909_255880";

                expander = expander.fromResources(this, R.array.Radio255880_track_files, R.array.Radio255880_track_titles, R.array.Radio255880_track_descriptions, R.array.Radio255880_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start while a manager job is running, expandability is computed again.
            // After recreation the saved flags are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio255880_track_types, R.array.Radio255880_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner if the menu already exists. Otherwise it records the request for
            // onCreateOptionsMenu.
            if (Radio255880_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Control media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Only the rotation is read from the display.
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 means no explicit colour, so the themed toolbar text colour is used.
        applyToolbarTheme(-1);
    }

    /**
     * Tints the control icons and texts. A color of -1 means the colour is taken from the toolbar
     * theme, and any other value is used as given. secondaryColor is derived from primaryColor,
     * but only primaryColor is applied to views here.
     */
    private void applyToolbarTheme(int color)
    {
        if (color != -1)
        {
            primaryColor = color;
        }
        else
        {
            // If the toolbar_theme attribute resolves to 0, primaryColor keeps its previous value,
            // which starts at the field initialiser.
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }

        secondaryColor = primaryColor;

        // The tint is derived from the themed context and the primary colour. Without a theme,
        // secondaryColor equals primaryColor.
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);

        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);

        if (time != null)
        {
            time.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);

        if (stop != null)
        {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Receives colours taken from the toolbar image, where -1 means that colour is missing. The
     * dark colour paints the controls background. The light colour goes to applyToolbarTheme,
     * which falls back to the theme colour when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int colorDark, int colorLight)
    {
        if (colorDark != -1)
        {
            toolbarColor = colorDark;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(colorLight);
    }

    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is read
     * from the live view only while track info is showing. Otherwise the last stored value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // On restore, the presence of this key marks a track-info fetch that had not finished.
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the menu, then removes the share or refresh items according to the flags. It keeps
     * the refresh item so the spinner can be attached to it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null)
            {
                setShowAsActionFlags(share);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item and applies any spinner request made before the menu existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void setShowAsActionFlags(MenuItem menuItem)
    {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        setShowAsActionOnIcsPlus(menuItem);
    }

    private void setShowAsActionOnIcsPlus(MenuItem menuItem)
    {
        if (menuItem != null)
        {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles each menu id. When result ends up false, the item goes on to the base class. For the
     * shuffle items this happens after the new order has already been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean result = true;

        switch (itemId)
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before the expansion replaces the playlist and
                // refreshAdapter scrolls back to it.
                savePreferences();
                expandPlaylist();
                break;
            }

            // Repeat changes need a playlist. Without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    result = false;
                }
                break;
            }

            // Share text is chosen in this order. First, the service's now-playing text plus the
            // current item's uri if it is shareable. Next, the description of the local current
            // item. Last, the listening_to text with the app name. Example: the service is playing
            // "Song A" and the current item is shareable with uri U, giving listening_to("Song
            // A"), a space, then U.
            case R.id.share:
            {
                String shareText = "";

                if (audioService != null && audioService.isActive())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        // The no_track placeholder is never shared as if it were a title.
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null)
                    {
                        if (currentItem.isShareable())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }

                            shareText += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no active service, the local list's selected item is described instead.
                    AudioItem currentItem = playlist.getCurrentItem();

                    shareText = getItemDescription(currentItem);
                }

                // Only reached when no text was built, for example when the service is active but
                // has no title and no shareable item.
                if (shareText.length() == 0)
                {
                    String fallbackName = AppUtils.getAppName(this, appNameResId);

                    shareText = getString(R.string.listening_to, fallbackName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                result = false;
                break;
            }

            // The stop request goes through startService with the service's own stop action, so
            // the service handles it like a notification control.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            default:
            {
                result = false;
                break;
            }
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
    }

    /**
     * Builds the menu for one track. The group id names the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position.
     * onContextItemSelected reads both back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                // Track info is offered only when the item exists. The sound and share entries are
                // added either way, subject to their flags.
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Reads the group id as the action and the item id as the track position. Besides the groups
     * built in onCreateItemContextMenu, it handles groups 11 to 19: download then play, queue a
     * download, cancel a download, play, pause, stop, reset progress and delete the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int messageID;

        int position = item.getItemId();

        // -1 means the item was not created with a track position, so the base class handles it.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupID = item.getGroupId();

        // Group 6 opens track info through the else branch. All other groups go through the
        // switch.
        if (groupID != 6)
        {
            switch (groupID)
            {
                case 1:
                {
                    // A sound action first needs WRITE_SETTINGS. Without it, the user is sent to
                    // the settings screen and the request resumes in onActivityResult.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(1, position);
                        }
                        else
                        {
                            showWriteSettingsPermissionDialog(1, position);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(2, position);
                        }
                        else
                        {
                            showWriteSettingsPermissionDialog(2, position);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            checkPermissionAndSet(3, position);
                        }
                        else
                        {
                            showWriteSettingsPermissionDialog(3, position);
                        }
                    }
                    break;
                }

                case 4:
                {
                    if (shareAllowed)
                    {
                        // Stays null when the item or the playlist is missing, so an error Toast
                        // is shown instead of a chooser.
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String shareText = getItemDescription(audioItem);

                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                messageID = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageID, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            messageID = R.string.error_no_playlist;
                            Toast.makeText(this, messageID, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Download then play. It builds a PendingIntent that starts AudioService's play
                // action for this position and hands it to the cache service to fire after the
                // download. A second PendingIntent, which reloads the saved playlist file, travels
                // inside the play Intent.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only downloadable items that are not live streams qualify. Otherwise the
                        // action does nothing.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // getService creates a new one instead of reusing an existing
                            // PendingIntent for an equal Intent.
                            int requestId = IdGenerator.next();
                            String title = audioItem.title;
                            Intent intent = new Intent("com.dravolia.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.dravolia.extra.TRACK_INDEX", position);
                            intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);

                            if (playlist != null)
                            {
                                intent.putExtra("com.dravolia.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The manager's action prefix tells the service which playlist manager
                            // this list belongs to.
                            intent.putExtra("com.dravolia.extra.PLAYLIST_MANAGER_PREFIX", Radio255880_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                intent.putExtra("com.dravolia.extra.TITLE", title);
                            }

                            Intent load = Radio255880_PlaylistManager.createLoadIntent(this, "Radio255880_playlist.json");
                            PendingIntent loadPendingIntent;

                            loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), load, 0);
                            intent.putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);

                            // If getService returns null, playback cannot be scheduled. The user
                            // is told and the menu event is consumed.
                            if (pendingIntent == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // With the cache service bound it is called directly. Otherwise the
                            // same request is sent by starting AudioCacheService with the uri, the
                            // autoplay flag and the play PendingIntent as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent startCacheService = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                startCacheService.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                startCacheService.putExtra("com.dravolia.extra.AUTOPLAY", true);
                                startCacheService.putExtra("com.dravolia.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(startCacheService);
                            }
                        }
                    }
                    break;
                }

                // Queues a download without autoplay, under the same item checks as group 11.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    // Cancelling needs the bound cache service. Without it nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both just play the track at this position.
                case 14:
                case 15:
                {
                    playTrack(position);
                    break;
                }

                case 16:
                {
                    // Pause is sent only when the service holds this list and this position is its
                    // current track, so a pause on another row has no effect.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pause);
                    }
                    break;
                }

                // Stop follows the same rule as pause: only the current track of this list can be
                // stopped.
                case 17:
                {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stop);
                    }
                    break;
                }

                // Resets the stored progress to 0. For the current track of this list the player
                // is also reset. For any other track only the cache service can reset it, and only
                // if bound. The list is redrawn only when something was reset.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            audioService.resetPlayer();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }

                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy, either directly or through an explicit DELETE Intent
                // when the cache service is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.dravolia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else
        {
            // The item is stored for onPrepareDialog, and showDialog(3) opens the progress dialog,
            // whose preparation starts the fetch.
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE means the
     * device has none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground, and
     * closes the retained-instance window opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();
        retainedInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * On return from stopped, an expandable list is refreshed according to the manager's status.
     * EXPANDED starts a new expansion and SAVED reloads the file with a 24-hour max age. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio255880_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on each start so a preference change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // The requested flag stops a second bind while the first is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // The bind Intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("com.dravolia.audio.action.START", null, this, AudioService.class);

            bindIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive. Each receiver is created once per start and released in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dravolia.broadcast.STATE_CHANGED");

            filter.addAction("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravolia.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravolia.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravolia.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT. A broadcast matches only if each of its
            // categories is in the filter, and one with no categories still matches.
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
            IntentFilter filter = new IntentFilter("com.dravolia.Radio255880.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.dravolia.Radio255880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravolia.Radio255880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravolia.Radio255880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravolia.Radio255880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Catches up on state changes missed while the receivers were unregistered.
        updateNowPlaying();
    }

    /**
     * Saves the expandable list unless a save or expansion is already running. It then cancels the
     * cache task, unbinds, stops blinking, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio255880_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Either flag means bindService was called, so the connection is released and both flags
        // are reset for the next onStart.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Blinking stops and the label is left visible, so it is not stuck hidden on return.
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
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

        // The title view and seek bar are looked up again after restart. Setting trackTitleView to
        // null also makes updateNowPlaying fetch a fresh title. hideRefreshItem clears any pending
        // spinner request.
        trackTitleView = null;

        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the service and the local list, persists it, and shows an optional
     * Toast. commit writes synchronously, so the next read in onClick's repeat cycle sees the new
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Repeat and order go to the shared "com.dravolia.AudioActivity" file. List position
        // and state go to this activity's own preferences in savePreferences.
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the order on both the local list and the service's list, which may be different
     * objects, and persists it for getPlaylistMode. The service's list changes even when it
     * belongs to another screen.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message)
    {
        if (playlist != null)
        {
            playlist.order = order;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.order = order;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Empty or null text is ignored. Otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First stage of setting a sound. It stashes the request, explains why, and on OK opens the
     * write-settings screen with request code 50. onActivityResult picks up from there. Cancel or
     * dismiss clears the stash.
     */
    private void showWriteSettingsPermissionDialog(int request, int trackIndex)
    {
        permissionType = request;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI scopes the settings screen to the app it names.
                        intent.setData(Uri.parse("package:com.dravolia"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionType = -1;
                        permissionTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Acts only while the service holds this list. The title is fetched only when trackTitleView
     * is null, which onStop and playTrack force, so a new title is read after a restart or a track
     * change. The play and pause buttons are updated in either case.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                if (pos != -1)
                {
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText("0:00");
                }

                // Starts the one-second progress loop, which keeps itself going while the service
                // plays.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            // Play sends this list to the service and asks it to play the list's current index.
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index is 0. A list with no selection passes whatever
                    // getCurrentIndex returns.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    play.putExtra("com.dravolia.extra.TRACK_INDEX", index);
                    play.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                    startService(play);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pause);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stop);
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service plays this list, previous and next are sent to the service.
                // Otherwise they only move the local selection and redraw the rows.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Flips between SEQUENTIAL and SHUFFLE based on the stored mode, with a Toast
                // naming the new state.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles the stored mode, defaulting to OFF: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF. It reads preferences, not the list's
                // field.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

                switch (repeatMode)
                {
                    case OFF:
                    {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file if it is no older than maxAge.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies, and the
     * second one starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistManager = new Intent("com.dravolia.Radio255880.PlaylistManager.action.LOAD", null, this, Radio255880_PlaylistManager.class);

        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255880_playlist.json");
        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistManager);
    }

    /**
     * Gives the manager a playlist built without track resources, carrying the path, order and
     * owner, plus the ids of the four resource arrays to expand. The result is saved afterwards.
     * The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent playlistManager = new Intent("com.dravolia.Radio255880.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255880_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio255880/radio_playlist_953146_700909_255880";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Stored before startService, so it is in place before the EXPAND action is sent.
        Radio255880_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255880_track_files);
        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255880_track_titles);
        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255880_track_descriptions);
        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255880_track_types);
        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255880_playlist.json");
        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManager);
        showRefreshItem();
    }

    /**
     * Hands the current list to the manager, then starts the SAVE action for the shared JSON file
     * name.
     */
    private void savePlaylist()
    {
        Intent playlistManager = new Intent("com.dravolia.Radio255880.PlaylistManager.action.SAVE", null, this, Radio255880_PlaylistManager.class);

        playlistManager.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255880_playlist.json");
        Radio255880_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistManager);
    }

    /**
     * Writes to this activity's own preferences. It stores the first fully visible row, or 0 when
     * none is fully visible, and, when a list exists, its player state name and current index.
     * refreshAdapter reads listIndex back.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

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

    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter. Later calls only give the existing adapter the new
        // list, so scroll and view state stay intact.
        if (adapter == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255880);

            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by savePreferences, or to the top if none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            int scrollPos = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // If the service is not bound yet, autoplay stays pending for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSame). Autoplay therefore runs while the service is stopped, or when it
                // sits paused on a different playlist. A service paused on this same playlist
                // keeps its state.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
            }
            else
            {
                // No autoplay request is pending, so it returns early. autoPlayOnStart is already
                // false here.
                return;
            }

            // Reached from both branches, so an AutoPlayTrack launch also cancels the
            // start-at-zero request.
            autoPlayOnStart = false;
        }
    }

    /**
     * Selects the index locally, then sends the service's play action with it. The adapter item
     * must exist, which keeps out-of-range indexes from reaching the service. If the service is
     * not bound yet, it binds with the same Intent and waits for onServiceConnected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            play.putExtra("com.dravolia.extra.TRACK_INDEX", trackIndex);
            startService(play);

            // Forces updateNowPlaying to read the new track's title.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(play, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Looks up the time label lazily and caches it. A missing view is skipped quietly.
     */
    private void setTimeText(String time)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // Recorded even when the view is missing, so the text can still be saved and restored.
        this.statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Overrides the base class without calling super, so its handling does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio255880_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * A stored preference wins. Without one it uses the local list's order, then the service's,
     * then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder order = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;

        if (order == null)
        {
            if (playlist != null)
            {
                return playlist.order;
            }

            if (audioService != null)
            {
                return audioService.getPlaylistOrder();
            }

            order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dravolia.AudioActivity", MODE_PRIVATE);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void fixupPlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist previous = audioService.getPlaylist();

            if (previous != null)
            {
                Playlist.prepare();

                // If the service's list does not match this.playlist, the current index is worked
                // out again. If the service's list is a different list altogether, it returns
                // without handing anything to the service.
                if (!previous.matches(this.playlist))
                {
                    if (!previous.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    int index = previous.getCurrentIndex();

                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing. Otherwise that item is searched for in the new list,
                    // first as an item and then by uri. Example: the service plays uri U at its
                    // old index 5 while the new list has U at 2, giving index 2.
                    if (index == -1 || !AudioItem.areSame(previous.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = playlist.indexOf(item);

                            if (index == -1)
                            {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the list leaves the new list's selection
                    // unchanged.
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu does not exist
     * yet, it records the request in startProgressWhenReady.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * The central test used by the receivers and the buttons: the service exists and holds the
     * same list as this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list replaces the local one, is
     * reconciled with the service and is redrawn. A missing file starts an expansion. An expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dravolia.Radio255880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old local list. The service is synced when it had no list or was on this
                // one.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on each load, while the order comes from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio255880_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    fixupPlaylist(playlist);

                    refreshAdapter();
                    // The loaded list, now reconciled with the service, is written straight back
                    // through the manager.
                    savePlaylist();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // If the service is paused on this list, the time label starts blinking, just
                    // as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.dravolia.Radio255880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed or stale load falls back to rebuilding the list from resources.
                expandPlaylist();
            }
            else if ("com.dravolia.Radio255880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio255880_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;

                    fixupPlaylist(playlist);

                    refreshAdapter();

                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.dravolia.Radio255880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dravolia.Radio255880.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.dravolia.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // The STATUS extra must be a PlaylistStatus name, otherwise valueOf throws.
                    // Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this list, so playback of
            // another list leaves this screen alone.
            if (isPlayingThisPlaylist())
            {
                if ("com.dravolia.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateStr = intent.getStringExtra("com.dravolia.extra.STATE");
                    // The STATE extra must be a PlayerState name. valueOf throws on null or an
                    // unknown name.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);

                    switch (state)
                    {
                        // Preparing already shows the pause button and resets the time to 0:00,
                        // before playback has actually started.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkController != null && timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;
                        }

                        case Stopped:
                        {
                            // The seek bar is looked up here if onStop cleared it.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // A real title is cleared, but the no_track placeholder is left
                            // showing.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Playing:
                        {
                            updateNowPlaying();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && timeCurrentView != null)
                            {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused shows play and starts blinking the time label.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Each state change redraws every row so the rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dravolia.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int value = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(value);
                        setTimeText(TimeFormatter.format(value));
                    }
                    else
                    {
                        int value = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);

                        setTimeText(TimeFormatter.format(value));
                    }
                }
                else if ("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder. While the service is stopped,
                    // non-empty text is blanked unless the current title is null or the
                    // placeholder. Example: stopped and showing "Song A", new text "Song B" gives
                    // an empty title.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            if (audioService.getState() == AudioService.PlayerState.Stopped)
                            {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.dravolia.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if ("com.dravolia.broadcast.ERROR".equals(action))
                {
                    // Service error messages replace the track title. A null message is ignored.
                    String message = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");

                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Takes no action on any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered for the ringtone-set and error actions, but takes no action on either.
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
     * Background pass that checks the cache service's record for each playlist item against the
     * files on disk and against what the player is doing. It returns a Boolean saying whether
     * anything changed, and onPostExecute redraws the rows if so. It reads activity's fields from
     * a worker thread, so activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object>
    {
        /**
         * Must be set before execute, since doInBackground reads everything through it.
         */
        Radio255880 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed = false;
            boolean cachingEnabled;
            boolean autoDownload;
            int count;
            int i;
            AudioItem audioItem;
            String url;
            CacheItem cacheItem;
            CacheItem.CacheState state;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With cachingEnabled false, no file counts as present, so downloaded records are
                // reset.
                cachingEnabled = CachePreferences.isCachingEnabled();
                autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With a service, the playing and streaming marks are also brought into line.
                // Without one, only the download records are checked.
                if (activity.audioService != null)
                {
                    AudioItem currentItem = null;
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // For another list the current item is AudioItem.empty(), and each
                    // isSameAudioItem is computed against it.
                    if (isSamePlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    // Checks isCancelled on each pass, so onStop's cancel ends the loop early.
                    for (i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            url = audioItem.uri;
                            boolean isSameAudioItem = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(url))
                            {
                                cacheItem = activity.audioCacheService.getItem(url);

                                // A record marked downloaded is confirmed by checking that its
                                // file exists. If the file is missing, the flag is cleared.
                                if (cacheItem.downloaded)
                                {
                                    boolean isDownloaded = false;

                                    if (cachingEnabled && activity.audioCacheService != null)
                                    {
                                        String path = cacheItem.fileName;

                                        if (path != null && path.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));

                                            if (file.exists())
                                            {
                                                isDownloaded = true;
                                            }
                                        }
                                    }

                                    if (!isDownloaded)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A DOWNLOADED state without the flag gets the flag if the
                                    // file exists, and is reset to NONE if it does not. Both
                                    // outcomes count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isDownloaded = false;

                                        if (cachingEnabled && activity.audioCacheService != null)
                                        {
                                            String path = cacheItem.fileName;

                                            if (path != null && path.length() > 0)
                                            {
                                                File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));

                                                if (file.exists())
                                                {
                                                    isDownloaded = true;
                                                }
                                            }
                                        }

                                        if (isDownloaded)
                                        {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Uses the state on the record fetched above. Calls made earlier
                                // in this pass do not refresh that local copy.
                                state = cacheItem.state;

                                // With auto-download on, a downloadable item that is not a live
                                // stream and is still QUEUED is queued again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current track of this list becomes STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!isSamePlaylist || !isSameAudioItem)
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track of this list is marked STREAMING,
                            // PLAYING or PAUSED from the live player, even if the cache service
                            // does not track it yet.
                            if (isSamePlaylist && isSameAudioItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                    activity.audioCacheService.setStatus(url, playState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the download records are checked. The continue
                    // statements skip setting changed for records that were already consistent.
                    count = activity.playlist.size();

                    for (i = 0; i < count && !isCancelled(); i++)
                    {
                        audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            url = audioItem.uri;

                            if (activity.audioCacheService.isTracked(url))
                            {
                                cacheItem = activity.audioCacheService.getItem(url);

                                // Example: a downloaded record whose file exists reaches continue
                                // and leaves changed alone. One whose file is missing is cleared
                                // and sets changed.
                                if (cacheItem.downloaded)
                                {
                                    boolean isCached = false;

                                    if (cachingEnabled && activity.audioCacheService != null)
                                    {
                                        String path = cacheItem.fileName;

                                        if (path != null && path.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));

                                            if (file.exists())
                                            {
                                                isCached = true;
                                            }
                                        }
                                    }

                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean isCached = false;

                                        if (cachingEnabled && activity.audioCacheService != null)
                                        {
                                            String path = cacheItem.fileName;

                                            if (path != null && path.length() > 0)
                                            {
                                                File file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));

                                                if (file.exists())
                                                {
                                                    isCached = true;
                                                }
                                            }
                                        }

                                        if (isCached)
                                        {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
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
         * Redraws only if the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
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
    }

    /**
     * True while dialog 2 is open. Its OK and cancel listeners clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose metadata fetch came back empty. isNewHtml uses it to skip
     * fetching that uri again, and any later successful fetch clears it.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog and onSaveInstanceState look up
     * views inside it.
     */
    private View trackInfoView;
    /**
     * Texts for the info dialog sections. An empty or null value hides that section entirely.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is saved on recreation and reset to 0 for each new
     * track shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value across recreation means dialog 3 should
     * resume the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch. onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * Called from a task callback. It posts to the handler so the dialog work runs on the main
     * thread. It fills the info fields, then replaces the progress dialog with dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Cleared first, because the fetch is over whatever the result was.
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    // TrackInfo2.empty() is compared by reference and treated as the no-data
                    // result, the same as null.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title "Station" and stream title "Now X" give "Station", a
                        // blank line, then "Now X".
                        if (info.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status counts as online, and 0 as offline.
                        int stringRes = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        // Five lines joined by the system line separator: the online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners,
                        // and bitrate.
                        trackInfoShoutcast = getString(stringRes) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info
                                .uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string
                                .metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always empty here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the views from the info
     * fields. For dialog 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2)
        {
            // Each section below follows the same pattern. Its heading, divider line and text are
            // shown when the field has text, and all three are GONE when it is null or empty.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingText != null)
                    {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingText != null)
                    {
                        artistHeadingText.setVisibility(View.GONE);
                    }

                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingText != null)
                    {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingText != null)
                    {
                        albumHeadingText.setVisibility(View.GONE);
                    }

                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingText != null)
                    {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingText != null)
                    {
                        yearHeadingText.setVisibility(View.GONE);
                    }

                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingText != null)
                    {
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingText != null)
                    {
                        shoutcastHeadingText.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingText != null)
                    {
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored only when a description is shown. It is posted so
                        // it runs after layout, once the ScrollView knows its content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingText != null)
                    {
                        descriptionHeadingText.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3)
        {
            // Fetches info for the pending item. Live streams use StreamInfoTask with a uri,
            // assets use AssetInfoTask with a file descriptor, and other items use HttpInfoTask
            // with a uri.
            final AudioItem item = pendingTrack;

            if (item != null)
            {
                boolean isLive = item.type.isLiveStream();

                if (isLive)
                {
                    // A uri whose last fetch returned no data is not fetched again. The dialog
                    // shows the title only.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrack = item;

                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                        {
                            @Override
                            public final void onTrackInfo(TrackInfo2 metadata)
                            {
                                // A good result clears lastBadHtml. An empty one records this uri
                                // so the next request skips it.
                                if (metadata != null && metadata != TrackInfo2.empty())
                                {
                                    lastBadHtml = null;
                                }
                                else
                                {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, metadata);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);

                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingTrack = item;

                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo2 metadata)
                        {
                            showTrackInfo(item, metadata);
                        }
                    };

                    // Assets are opened by path, with the playlist folder as a prefix when it is
                    // set. Example: folder F and uri u open F/u.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        pendingTask = task;

                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(url);

                            task.execute(fd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the dialog still ends by showing the
                            // title only. Posting lets onPrepareDialog return first.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        HttpInfoTask task = new HttpInfoTask(listener);

                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no pending track there is nothing to fetch, so the progress dialog is
                // removed on a later loop rather than while it is being prepared.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * False for a null uri or for the last uri that returned no data.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates dialog 2, the info view with an OK button, and dialog 3, a cancelable progress
     * dialog. Managed dialogs are kept after creation, so removeDialog is used to make the next
     * showDialog build a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, dismissListener).setOnCancelListener(cancelListener).create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and forgets the track, so a recreated activity
                        // will not resume it. Without a task the dialog is left as it is.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds title (artist, album, year), leaving out missing parts, and adds the uri for
     * shareable items. With no title it uses the uri alone. The result is wrapped in listening_to.
     * Example: title T, no artist, album B and year Y give T (B, Y).
     */
    private String getItemDescription(AudioItem audioItem)
    {
        String description = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                boolean hasArtist = false;
                String artist = audioItem.artist;

                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }

                boolean hasAlbum = false;
                String album = audioItem.album;

                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }

                boolean hasDetail = false;
                String detail = audioItem.year;

                if (detail != null && detail.length() > 0)
                {
                    hasDetail = true;
                }

                // The brackets are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasDetail)
                {
                    description = title + " (";

                    if (hasArtist)
                    {
                        description += artist;

                        if (hasAlbum)
                        {
                            description = description + ", " + album;
                        }

                        if (hasDetail)
                        {
                            description = description + ", " + detail;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += album;

                        if (hasDetail)
                        {
                            description = description + ", " + detail;
                        }
                    }
                    else if (hasDetail)
                    {
                        description += detail;
                    }

                    description += ")";
                }
                else
                {
                    description = title;
                }

                if (audioItem.isShareable())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += audioItem.uri;
                }
            }
            else
            {
                // Without a title the uri stands in for it, and no second uri is added.
                String url = audioItem.uri;

                if (url != null && url.length() > 0)
                {
                    description = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when playing and the service holds
     * this list. Example: isPlaying true while the service is on another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean visible = true;

        if (isPlaying && isPlayingThisPlaylist())
        {
            visible = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (!visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
}
