/*
 * Runs a radio playlist screen: a RecyclerView of tracks with transport, shuffle and repeat
 * controls, while playback happens in a bound AudioService driven by action intents. The playlist
 * is built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio255877_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into the shown
 * list. AudioServiceReceiver mirrors state, position and now-playing text only while the service
 * holds this playlist. Context-menu entries set sounds after a permission sequence, share, drive
 * AudioCacheService downloads or fetch track info into a two-stage dialog. onStart binds the
 * service and registers the receivers, and onStop undoes both.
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
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Acts as click listener for the transport buttons and as both adapter callbacks, which is why
 * refreshList passes this activity to the PlaylistAdapter it creates. Adapter positions are used
 * directly as playlist indexes in playTrack and the context menu, so adapter and playlist must
 * hold the same track order.
 */
public class Radio255877 extends AndromoActivity

        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener

{
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * Dialog_GettingTrackInfo starts the lookup for pendingInfoItem, and showTrackInfoDialog later
     * swaps it for Dialog_TrackInfo.
     */
    private static final int Dialog_TrackInfo = 2;
    private static final int Dialog_GettingTrackInfo = 3;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, put back into the view in onCreate, and compared against R.string.no_track to
     * decide whether a stop or a now-playing broadcast blanks the title.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop,
     * so a non-null field means it is live, and the null checks in onStart keep it from being
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheConnection. audioCacheService itself is not nulled on disconnect, so
     * the context-menu cache actions fall back to starting AudioCacheService by intent only while
     * that reference is null.
     */
    private boolean audioCacheBound;
    private AudioCacheCallbacks cacheObserver;

    // Activity stuff
    int appNameResId = -1;
    /**
     * Toolbar color from the last onToolbarSwatchReady call that did not carry the 0xffffffff
     * sentinel; it becomes the background of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means none. Whichever of onServiceConnected or refreshList first finds both
     * playlist and service available consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private static boolean firstRun = true;
    /**
     * Request code (1 ringtone, 2 notification sound, 3 alarm) and playlist position waiting on a
     * permission answer. Both are -1 when nothing is pending and are set and cleared together, and
     * onActivityResult replays a request only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionMode = -1;
    /**
     * Static, so it is shared by every instance of this class; here it is used only by the
     * isParentReachable check.
     */
    private static AndromoActivity.AppChecker sharedPrefsHelper = new AndromoActivity.AppChecker();
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused afterwards, so every message from showToast goes
     * through the same Toast object.
     */
    private Toast toast = null;
    /**
     * Both start as 0xdfffffff and are overwritten by applyThemeColor. accentColor tints the
     * controls, and themeColor holds the tint ThemeUtils derives from it for the toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int themeColor = 0xdfffffff;
    /**
     * audioBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * audioBinding is true from a bindService call until onStop. onStart binds only when both are
     * false, and onStop unbinds when either is set.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Root view of the Dialog_TrackInfo layout, inflated in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are saved and restored through the instance state,
     * so a dialog open during a configuration change is refilled with the same text and scroll
     * offset when onPrepareDialog runs again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog is up. It is saved as the
     * GettingTrackInfo parcelable, so after recreation onPrepareDialog starts a fresh lookup for
     * it. showTrackInfoDialog, the progress dialog's cancel listener and onDestroy clear it.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask currentInfoTask;
    /**
     * Uri of the last item whose lookup returned TrackInfo2.empty(). A live stream with that same
     * uri goes straight to the empty info dialog without starting a new StreamInfoTask. Saved
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Gate both the context-menu entries and the matching onContextItemSelected cases. As
     * initialised only sharing is on, so onCreateItemContextMenu adds no ringtone, notification or
     * alarm entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Whether the playlist comes from the PlaylistManager instead of being built directly from
     * resource arrays. It is saved in the instance state and decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared after the
     * first auto-play attempt in onServiceConnected or refreshList, so track 0 is tried at most
     * once per launch.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance, reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Visibility the time blinker applies on its next tick; toggled after each tick.
     */
    private boolean clockVisible = false;
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Created in onCreate. Several methods call recyclerView.getAdapter() without a null check, so
     * they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until the menu is built or when the menu drops
     * it. While it is null, startRefreshAnimation records the request in
     * shouldStartProgressWhenActionReady so onCreateOptionsMenu can start the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean shouldStartProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists and
     * saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be on screen; its OK button and cancel listener
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cancelled and dropped in onStop; CacheSyncTask checks isCancelled between items and again in
     * onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; the info lookup paths use it to remove and show dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Receives the AudioService binding requested in onStart or playTrack, reconciles the screen's
     * playlist with the service's, and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceReference; the steps below still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Refreshes controls first so title, time and play/pause reflect whatever the service
            // was already doing before this screen bound.
            updatePlaybackUi();
            // A track of this playlist left paused restarts the blinking clock, the same cue
            // AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            // Playlist handoff. If the service already holds a non-empty copy of this playlist,
            // the screen adopts the service's instance so its current index and player state
            // follow the service. If the service holds nothing, the screen's playlist is handed
            // over. A service holding a different non-empty playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }
                // An explicit track from the launching intent wins over the default auto-play of
                // track 0. It is reset to -1 so it plays only once, and the return skips the
                // track-0 branch. As in refreshList, neither interrupts playback or a paused track
                // of this list.
                boolean mayPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                    return;
                }
                // Reached only without an explicit track. Example: on a fresh launch with the
                // service stopped, index 0 plays; with the service playing anything, mayPlay is
                // false and nothing starts, but the flag is still cleared so a later refreshList
                // does not retry.
                if (shouldAutoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only audioBound is cleared. audioService keeps its last reference and audioBinding
            // stays set, so onStart does not bind again until onStop has unbound.
            audioBound = false;
        }
    };

    /**
     * On connection, points the cache service at audio_cache.dat and then calls mergeAndDelete
     * with this screen's own Radio255877_cache.dat name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio255877_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The cache observer is dropped together with the binding.
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so a paused track's clock
     * flashes. It is started on pause, and stopTimeBlink forces the view back to visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(clockVisible ? View.VISIBLE : View.INVISIBLE);
                clockVisible = !clockVisible;
            }
        }
    });

    /**
     * Polls the service position while it plays. Each run updates the seek bar and the time text,
     * then reposts itself after 1000 ms only if the service is still playing, so the loop ends by
     * itself on pause or stop. A position of -1 shows 0:00, and ProgressBar clamps the -1 to the
     * bar's minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through whichever view exists; updatePlaybackUi posts
                        // the first run through timeCurrentView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for an item: the title, then the non-empty album, artist and year in
     * parentheses, then the uri if the item is shareable, all wrapped in R.string.listening_to.
     * Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999). A null item,
     * or one with neither title nor uri, gives the resource with an empty argument.
     */
    private String describeItem(@Nullable AudioItem item) {
        String currentTrack = "";
        String album;
        String year;
        String artist;
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;

        if (item != null) {
            currentTrack = item.title;
            if (currentTrack != null && currentTrack.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Album leads when present, with artist and year following after commas; without
                // an album, artist leads; a year alone stands by itself. Example: album A, no
                // artist, year 2001 gives (A, 2001).
                if (hasAlbum || hasArtist || hasYear) {
                    currentTrack += " (";
                    if (hasAlbum) {
                        currentTrack += album;
                        if (hasArtist) {
                            currentTrack += ", " + artist;
                        }
                        if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            currentTrack += artist;
                            if (hasYear) {
                                currentTrack += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                currentTrack += year;
                            }
                        }
                    }
                    currentTrack += ")";
                }
                // Shareable items carry their uri, separated by one space from the title text.
                if (item.isShareable()) {
                    if (currentTrack.length() > 0) {
                        currentTrack += " ";
                    }
                    currentTrack += item.uri;
                }
            } else {
                // Without a title the uri alone stands in, or nothing when it is null or empty; no
                // parenthesised details are added in that case.
                if (item.uri != null && item.uri.length() > 0) {
                    currentTrack = item.uri;
                } else {
                    currentTrack = "";
                }
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Second stage of setting a sound, entered once write-settings access is in hand. The request
     * code and position are parked in the pending fields because the rationale dialog and
     * onRequestPermissionsResult finish the job later from there. With storage permission already
     * granted, setRingtone runs at once and the fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int mode) {
        pendingPermissionRequest = requestCode;
        pendingPermissionMode = mode;
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When Android says a rationale should be shown, the request is made only after the
            // user presses OK in the explanation dialog; otherwise it is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio255877.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending code, which still equals requestCode
                                        // unless another request replaced it while the dialog was
                                        // open, so the answer lands in the matching case of
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio255877.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the parked request so neither
                                        // onActivityResult nor a later permission result acts on
                                        // it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionMode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionMode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Radio255877.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to types as 1 ringtone, 2 notification, 3 alarm, the same mapping
            // onRequestPermissionsResult uses; mode is the playlist position. Any other code sets
            // nothing and only clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(mode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(mode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(mode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionMode = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load Radio255877_playlist.json with the given maximum
     * age in milliseconds. The reply arrives as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onCreate passes 86400000 (24 hours)
     * normally and 0 when a track-info dialog is being restored; onRestart passes 86400000.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.dravolia.Radio255877.PlaylistManager.action.LOAD", null, Radio255877.this, Radio255877_PlaylistManager.class);
        loadIntent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255877_playlist.json");
        loadIntent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Final step of a lookup, called from the task callbacks and the asset-failure path. The
     * pending item and task are cleared at once so a later onSaveInstanceState does not restart
     * the lookup, while the dialog swap is posted to uiHandler so it runs on the main thread
     * whatever thread delivered the result.
     */
    private void showTrackInfoDialog(final AudioItem item, @Nullable final TrackInfo2 info) {
        pendingInfoItem = null;
        currentInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a new one built by onCreateDialog.
                    removeDialog(Dialog_GettingTrackInfo);
                    // Compared by identity with the shared empty instance. Example: a stream whose
                    // info carries a stream title gets the item title, a blank line and that
                    // stream title; the Shoutcast text lists status, current and unique listeners,
                    // peak, maximum and bitrate, one per line, with status 0 shown as offline.
                    if (info != null && info != TrackInfo2.empty()) {
                        String ls = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied each time so onPrepareDialog hides those
                    // sections; only title, Shoutcast text and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a dialog restored after recreation uses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_TrackInfo);
                }
            });
        }
    }

    /**
     * Applies a playlist order to the screen's playlist and to the service's current playlist,
     * whichever exist, then persists its name as PLAYLIST_MODE, which getPlaylistMode reads before
     * any fallback. commit writes synchronously. The toast appears only for a non-empty message,
     * so the options menu, which passes null, stays silent.
     */
    private void applyShuffleMode(Playlist.PlaylistOrder order, @Nullable String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: sets the service's repeat mode and the screen's playlist, then
     * persists REPEAT_MODE, which the repeat indicator reads to pick the next mode.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, @Nullable String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; back or an
     * outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause: pause when the caller reports playing and the service
     * holds this playlist, play otherwise. The buttons are looked up lazily because they live in
     * the stub-inflated controls.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null service or a null or empty name; otherwise checks for a file at the path
     * the cache service derives from the name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null counts as not different, so a live stream without a uri shows the empty info dialog
     * without any lookup.
     */
    private boolean isDifferentFromLastHtml(@Nullable String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First stage of setting a sound when writing system settings needs special access. After a
     * confirm dialog, OK opens the system write-settings screen for package com.dravolia with
     * request code 50, and onActivityResult resumes with the parked code and position if access
     * was granted; any other answer drops them.
     */
    private void requestWriteSettingsPermission(int requestCode, int mode) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionMode = mode;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.dravolia"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionMode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionMode = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. Both callers assign it to the
     * playlist field first, so matches compares the service's list with the new one. Without a
     * service playlist it is installed directly; when the lists match it replaces the old one with
     * the player state copied; when they neither match nor are the same playlist the method
     * returns and the service keeps its list; otherwise the playing track's position is carried
     * over first.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the playing track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // playing; otherwise the playing item is looked up in the new list, first as
                    // an item and then by uri. Example: service index 3, but the playing track
                    // sits at 5 in the new list, so 5 becomes current. An index still -1 or out of
                    // range leaves the new list's index alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied player state is what savePlaybackState later writes as playerState.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; the Toast is created once with empty text and then reused for
     * every message.
     */
    private void showToast(@Nullable String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. The 0xffffffff sentinel
     * means no color was given, so the toolbar theme's text color is used; if the toolbar_theme
     * attribute does not resolve, accentColor keeps its previous value. themeColor becomes the
     * tint the toolbar theme derives from accentColor, or accentColor itself without that theme.
     */
    private void applyThemeColor(int color) {
        if (color == 0xffffffff) {
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        themeColor = accentColor;
        int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            themeColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, styleId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final stage of setting a sound; position is the playlist index parked as the pending mode.
     * External storage must be mounted, the item must exist and must not be a live stream, and a
     * ringtone additionally needs a phone-capable device. On success SetRingtoneService gets the
     * item, playlist folder and RingtoneManager type; each failing check shows a long toast
     * instead.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds pass this check on any device; only the
                        // ringtone type needs telephony.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and ignores the call if the layout has none.
     */
    private void setTimeText(@Nullable String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Starts a playlist position through the service. The item comes from the adapter, so before
     * refreshList has installed one, or before the service is known, the index change on playlist
     * is the only effect. trackTitleView is nulled so updatePlaybackUi re-reads the now-playing
     * text. If the binding was lost, the play intent also serves as the bind request.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCacheEnabled(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                audioIntent.putExtra("com.dravolia.extra.TRACK_INDEX", position);
                startService(audioIntent);
                trackTitleView = null;
                if (!audioBound) {
                    audioBinding = true;
                    bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text even when the view is missing, so statusText still carries it into the
     * instance state.
     */
    private void setTrackTitle(@Nullable String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Label used in the storage and live-stream toasts. Types other than the three RingtoneManager
     * constants throw IllegalArgumentException, and each caller in this class passes one of those
     * three.
     */
    private String ringtoneTypeName(int type) {
        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Rebuilds the playlist from resources through the PlaylistManager. A stub built by
     * PlaylistExpander carries path, order, repeat mode and owner class and is placed in the
     * manager's static slot before the EXPAND intent names the resource arrays and asks for a save
     * afterwards. The PLAYLIST_EXPANDED broadcast installs the result and stops the spinner
     * started here; ERROR_EXPANDING stops it too.
     */
    private void expandPlaylist() {
        // Expand playlist
        Intent intent = new Intent("com.dravolia.Radio255877.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio255877_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio255877/radio_playlist_953146_700909_255877";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        // Repeat is set to OFF for every expansion, as the receiver also does for each playlist it
        // installs.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio255877_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255877_track_files);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255877_track_titles);
        intent.putExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255877_track_descriptions);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255877_track_types);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255877_playlist.json");
        intent.putExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds playlist into the adapter, creating the adapter on the first call, restores the saved
     * scroll position and then performs any pending auto-play. Auto-play starts only when the
     * service is stopped, or paused on some other playlist, so current playback is not
     * interrupted. Without a known service the pending flags are left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255877));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row stored by savePlaybackState; 0 when none
            // was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // An explicit track is consumed even when the player state blocks it, so it cannot
            // fire on a later call.
            if (autoPlayTrack >= 0) {
                boolean playingTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingTheSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method ends here and leaves shouldAutoPlay
                // false.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean playingTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playingTheSame) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own getPreferences file,
     * which keeps list position and playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dravolia.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Picks the playlist order: stored PLAYLIST_MODE first, else the screen's playlist order, else
     * the service's order, else SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        // The configured order always wins; the fallbacks only apply without one
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a name that is not a PlaylistOrder constant;
        // applyShuffleMode stores only names from order.name(). valueOf never returns null, so the
        // fallbacks run only when nothing is stored.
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

    /**
     * Writes list position and, when a playlist exists, its player state name and current index to
     * the activity's private preferences. A missing fully visible row (-1) is stored as 0. Runs on
     * every onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist; most controls and all service broadcasts key on
     * this test.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time view back to visible because a stopped blink may have left it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On Android 6 and later assigning a sound needs Settings.System.canWrite to be true; earlier
     * versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a missing TelephonyManager as capable; only a reported PHONE_TYPE_NONE rules
     * ringtones out.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh action for an indeterminate progress view. Before the menu exists the
     * request is recorded in shouldStartProgressWhenActionReady, which onCreateOptionsMenu checks
     * and which is saved across recreation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // The menu isn't ready yet; start once it is
            pending = true;
        }
        shouldStartProgressWhenActionReady = pending;
    }

    /**
     * Zeroes the seek bar, looked up lazily because onStop clears the field, and sets the time
     * text to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also cancels a deferred start, so a menu built afterwards shows the plain refresh action.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        shouldStartProgressWhenActionReady = false;
    }

    /**
     * Syncs controls with the service when it holds this playlist. The title is read from the
     * service only while trackTitleView is null, as on the first call or after playTrack or onStop
     * cleared it, so broadcast-set titles are otherwise left alone. A playing service also starts
     * the once-a-second progress loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Places the current playlist in the manager's static slot and asks it to save
     * Radio255877_playlist.json; the manager's PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dravolia.Radio255877.PlaylistManager.action.SAVE", null, this,
                Radio255877_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", "Radio255877_playlist.json");
        Radio255877_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Negative positions are dropped before they reach playTrack.
     */
    @Override
    public void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, which
     * is how onContextItemSelected reads both back. Track info needs a real item; the sound
     * entries also need their flag, with the ringtone entry further limited to phone-capable
     * devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255877_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Defers to the shared AppChecker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedPrefsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. With access granted and both
     * pending values still set, the storage-permission stage runs next; without access the parked
     * request is dropped. The result is passed on to the superclass in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionMode != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionMode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play hands the screen's playlist to the service and starts it at
     * the current index; pause and stop send the service's own actions. Previous and next go to
     * the service when it holds this playlist and otherwise only move the screen's current index
     * and redraw the rows. Shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(@Nullable View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist the track index falls back to 0.
                    audioIntent.putExtra("com.dravolia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as on, so a press from it turns shuffle
                // off.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    applyShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle: OFF to ONE_TRACK to ALL_TRACKS to OFF, each with a toast. The current
                // mode comes from REPEAT_MODE, defaulting to OFF. Example: a stored ONE_TRACK
                // moves to ALL_TRACKS with the repeating-all message.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id picks the action; a position of -1
     * goes straight to the superclass. Handled groups return true even when their checks stop them
     * from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Sound entries pass two gates: write-settings access first, then storage permission
            // inside setRingtoneWithPermission, with the same code 3 and position carried through
            // both.
            case 3: // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Deletes through the known cache instance, or starts AudioCacheService with a DELETE
            // intent carrying the uri when no instance is known.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(ai.uri);
                        } else {
                            // Start the service
                            Intent deleteIntent = new Intent("com.dravolia.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dravolia.extra.FROM_URI", ai.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Only downloadable, non-live items are queued; without a cache instance a DOWNLOAD
            // intent with AUTOPLAY false starts the service instead.
            case 12: // Download
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(ai.uri);
                        } else {
                            // Start the service
                            intent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravolia.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.dravolia.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a known cache instance; without one nothing happens.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                break;
            // Download and play. A PendingIntent for the AudioService PLAY action carries track
            // index, player type, playlist id, the manager's prefix, the title when present, and a
            // second PendingIntent that loads Radio255877_playlist.json. The cache service
            // receives it directly, or through a DOWNLOAD intent with AUTOPLAY true, to fire once
            // the download completes.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code; PendingIntents
                        // differing only in extras and sharing a request code would resolve to the
                        // same one.
                        int requestCode = IdGenerator.next();
                        String title = ai.title;
                        intent = new Intent("com.dravolia.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.dravolia.extra.TRACK_INDEX", position);
                        intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.dravolia.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.dravolia.extra.PLAYLIST_MANAGER_PREFIX", Radio255877_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dravolia.extra.TITLE", title);
                        }
                        String loadFileName = "Radio255877_playlist.json";
                        Intent loadIntent = Radio255877_PlaylistManager.createLoadIntent(this, loadFileName);
                        intent.putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(ai.uri, false, true, playIntent);
                            } else {
                                // Start the service
                                intent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dravolia.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.dravolia.extra.AUTOPLAY", true);
                                intent.putExtra("com.dravolia.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 2: // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            // Pause and stop act only on the track the service is currently playing from this
            // playlist; any other position is ignored.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 14: // Play
            // Both play groups start the chosen position.
            case 15:
                playTrack(position);
                break;
            // Resetting the current track of this playlist resets the player and zeroes its stored
            // progress; for any other track only the cache progress is zeroed, and only when a
            // cache instance is known. Rows are redrawn only when something changed.
            case 18: // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        needsRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 1: // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            // Shares the item's describeItem text as plain text, falling back to listening_to with
            // the app name when that text is empty. Missing playlist or item are reported with
            // toasts and no share intent is sent.
            case 4: // Share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String currentTrack = describeItem(ai);
                            if (currentTrack.length() == 0) {
                                currentTrack = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        pendingInfoItem = ai;
                        showDialog(Dialog_GettingTrackInfo);
                    }
                }
                break;
            // Groups without a case here go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set-up order matters: controls, RecyclerView and layout manager exist before the
        // playlist is built, because refreshList below writes into the adapter and layout manager.
        super.onCreate(savedInstanceState);

        // Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio255877_activity_title);

        // Inflates radio_controls in place of the stub; View.NO_ID lets the inflated root keep its
        // own id. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up buttons
        if (playButton == null) {
            // Buttons are cached in the same fields updatePlayPauseButtons fills lazily; play,
            // pause and stop get this activity as click listener here.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Used without a null check, so audio_main must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; the share fallbacks use it to name the app.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Get saved state
        boolean startServiceForTrackInfo = false;
        // Restores the track-info and refresh state stored by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
            // Ends up true when the info dialog was open or a lookup was pending, which makes the
            // playlist load below use a maximum age of 0.
            startServiceForTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = startServiceForTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                startServiceForTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            shouldStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation does not replay an
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from a notification, or any recreation, leaves shouldAutoPlay false; a
        // plain launch sets it true.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // If the PlaylistManager is idle, an expandable playlist is requested from the saved file
        // and arrives later by broadcast, while a fixed one is built from the resource arrays at
        // once and shown. If the manager is already loading or expanding, its broadcast will
        // deliver the playlist, so only flags are set, plus the spinner if an expansion runs.
        if (!Radio255877_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio255877_track_types, R.array.Radio255877_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge(
                        !showingTrackInfo && !startServiceForTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio255877/radio_playlist_953146_700909_255877";
                expander = expander.fromResources(this, R.array.Radio255877_track_files, R.array.Radio255877_track_titles, R.array.Radio255877_track_descriptions, R.array.Radio255877_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio255877_track_types, R.array.Radio255877_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio255877_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add banner ad to bottom of activity
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // The sentinel makes applyThemeColor use the toolbar theme's text color until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case Dialog_TrackInfo: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                // Dismissal by OK or by cancel clears the flag, so the dialog
                                // content is neither refilled nor its scroll saved afterwards.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case Dialog_GettingTrackInfo: {
                // Cancelling the progress dialog stops a running lookup and drops the pending item
                // so it is not restored, then removes the dialog so the next lookup builds a new
                // one.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(Dialog_GettingTrackInfo);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar with its icon or removed; refresh is kept only for expandable
     * playlists, and a spinner start requested before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Get the menu item.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Save so we can start the animation
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the animation if it was requested before the menu existed
            if (shouldStartProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Add banner ad to bottom of activity
        LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running lookup and drops the service and item references; the binding itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat options need a playlist. Shuffle options set the order silently and still report
     * unhandled, so the superclass also sees the item. Refresh saves the list position first, then
     * re-expands.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled;
        switch (id) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            // Share text comes, while the service is active, from its now-playing text plus a
            // shareable current item's uri; otherwise from describeItem on the screen's current
            // track; otherwise from the app-name fallback. A now-playing text equal to no_track is
            // not used.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeItem(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            }
            // Unconditionally shows no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled ? true
                : super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For Dialog_TrackInfo it fills the title and five optional
     * sections; for Dialog_GettingTrackInfo it starts the lookup that suits the pending item's
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Dialog_TrackInfo: {
                if (showingTrackInfo && trackInfoView != null) {
                    // Set title
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title is replaced by track_has_no_title.
                    if (textView != null) {
                        String theTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            theTitle = trackInfoTitle;
                        } else {
                            theTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(theTitle);
                    }
                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each section follows one rule: heading, divider and text are all shown for
                    // non-empty text and all hidden otherwise; views missing from the layout are
                    // skipped.
                    View headingLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoArtist);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    descriptionView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoAlbum);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    descriptionView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoYear);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    descriptionView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoShoutcast);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; trackInfoScrollY is 0
                            // for a new dialog or the offset saved before recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case Dialog_GettingTrackInfo: {
                // Live streams use StreamInfoTask unless the uri last produced an empty result;
                // asset items are read through AssetInfoTask from the app's assets; everything
                // else goes to HttpInfoTask. Each callback records an empty result in lastBadHtml
                // before showing the info dialog.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingInfoItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public final void onTrackInfo(@Nullable final TrackInfo2 info) {

                                    // Remembering the uri makes the next info request for this
                                    // stream skip the lookup.
                                    if (info == TrackInfo2.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfoDialog(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            currentInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {

                                if (info == TrackInfo2.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfoDialog(item, info);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            currentInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder radio and uri intro.mp3 open radio/intro.mp3; a
                                // null or empty folder opens the uri as is.
                                String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
                                assetTask.execute(fileDescriptor);
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the dialog switches to the empty
                                // info view instead of waiting on a task that never started.
                                ex.printStackTrace();
                                currentInfoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(Dialog_GettingTrackInfo);
                                            showTrackInfoDialog(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpInfoTask httpTask = new HttpInfoTask(callback);
                            currentInfoTask = httpTask;
                            httpTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is removed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(Dialog_GettingTrackInfo);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage-permission request from setRingtoneWithPermission: codes 1 to 3 set
     * the ringtone, notification or alarm sound at the parked position when the first result is
     * granted. An empty result array means the request was cancelled. Other codes go to the
     * superclass, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionMode = -1;
    }

    /**
     * Returning from the background re-syncs an expandable playlist: EXPANDED status re-runs the
     * expansion, SAVED reloads the file with a 24-hour limit, any other status leaves it as is;
     * the ad is refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio255877_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistWithMaxAge(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves under the keys onCreate reads. The scroll offset is read from the live dialog view and
     * written only while the dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", shouldStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action and BIND_AUTO_CREATE unless a bind is already
     * outstanding, then registers the three local receivers. The closing updatePlaybackUi only has
     * an effect if audioService still holds a reference from an earlier binding; otherwise
     * onServiceConnected does the update.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Player type preference, read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!audioBound) {
            if (!audioBinding) {
                audioBinding = true;
                Intent audioServiceIntent = new Intent(
                        "com.dravolia.audio.action.START", null, this, AudioService.class);
                audioServiceIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // State, now-playing, position, track and error broadcasts from the audio service;
            // LocalBroadcastManager delivers them only within this process.
            IntentFilter intentFilter = new IntentFilter("com.dravolia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dravolia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dravolia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dravolia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Result and error broadcasts from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.dravolia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dravolia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // PlaylistManager replies: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.dravolia.Radio255877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dravolia.Radio255877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dravolia.Radio255877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dravolia.Radio255877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dravolia.Radio255877.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Releases what onStart took: saves an expandable playlist unless the manager is busy, cancels
     * cache sync, unbinds, stops the blinker, unregisters receivers, drops cached views so they
     * are looked up again, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable
                && !Radio255877_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags reset together so the next onStart binds again. A bind still waiting for its
        // connection, or one whose service disconnected, is released too.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        stopTimeBlink();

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

        // Nulling trackTitleView makes the next updatePlaybackUi read the title from the service
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * 0xffffffff means no swatch color, so the controls keep their background. The text color goes
     * through applyThemeColor, where the same sentinel falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * audio_main must supply the ids looked up in onCreate, including the music_controls stub and
     * recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns PlaylistManager broadcasts into screen state. A loaded or expanded playlist is taken
     * from the manager's static slot, given repeat OFF and the preferred order, handed to the
     * service, shown and, for loads, saved again; not loaded falls back to expansion; an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dravolia.Radio255877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service gets the new list if it has
                // none or holds a copy of the screen's old playlist.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio255877_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    applyPlaylistToService(playlist);
                    refreshList();
                    // Saving right after a load writes the list back with the order and repeat
                    // mode just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Same pause cue as onServiceConnected.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the list is rebuilt from resources; expandPlaylist also
            // starts the spinner.
            if ("com.dravolia.Radio255877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.dravolia.Radio255877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist loadedPlaylist = Radio255877_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // No save here, because the expand intent already asked the manager to save
                    // after expanding.
                    applyPlaylistToService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if ("com.dravolia.Radio255877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.dravolia.Radio255877.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dravolia.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                // valueOf throws IllegalArgumentException if the status name is not a
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Each broadcast is dropped unless the
     * service holds this playlist, so playback of another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dravolia.broadcast.STATE_CHANGED".equals(action)) {
                // Audio service state changed
                String playerStateString = intent.getStringExtra("com.dravolia.extra.STATE");
                // The STATE extra must name an AudioService.PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerStateString);
                // Playing: full UI sync and pause button. Preparing: title from the service and
                // progress reset. Paused: play button and blinking clock. Stopped: progress reset,
                // play button, and title blanked unless it shows no_track. In every state the rows
                // are then redrawn.
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.dravolia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when missing; the same value drives the seek
                        // bar and the time text.
                        int position = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else {
                    // Empty or missing text shows no_track. Example: text arrives while the
                    // service is Stopped and the title shows something other than no_track, so the
                    // title is blanked instead, matching the Stopped handling.
                    if ("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.no_track);
                        } else if (audioService != null
                                && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                        setTrackTitle(title);
                    } else if ("com.dravolia.broadcast.TRACK_CHANGED".equals(action)) {

                    } else if ("com.dravolia.broadcast.ERROR".equals(action)) {
                        // Errors replace the track title; a null message leaves it unchanged.
                        String errorMessage = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the AudioCacheService record of each playlist item with the
     * files on disk and with what the service is playing. The activity field must be set before
     * execute. Work happens only when both playlist and cache service exist, and the loops stop
     * early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio255877 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean dataSetChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                AudioItem playingItem;

                // With a service, items are also matched against the playing track;
                // AudioItem.empty() stands in as the target when the service plays another
                // playlist.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    AudioItem item;
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isTarget = item.isSameTrack(playingItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or any such
                                // record while caching is off, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    // See if we have a local file
                                    boolean cacheExists = false;
                                    if (cachingEnabled) {
                                        cacheExists = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (!cacheExists) {
                                        // No local file, set as uncached
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED state without the downloaded flag is settled by
                                    // the file: present restores the flag, absent resets the state
                                    // to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // See if we have a local file
                                        boolean cacheExists = false;
                                        if (cachingEnabled) {
                                            cacheExists = activity.cacheFileExists(cacheItem.fileName);
                                        }
                                        if (cacheExists) {
                                            // Local file exists so restore downloaded state
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            // No local file, set status to none
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are queued again.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A record showing playing or streaming that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!playingThisPlaylist || !isTarget) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in other states its record is left alone.
                            if (playingThisPlaylist) {
                                if (isTarget) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        dataSetChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are not touched.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // See if we have a local file
                                    boolean cacheExists = false;
                                    if (cachingEnabled) {
                                        cacheExists = activity.cacheFileExists(cacheItem.fileName);
                                    }
                                    if (!cacheExists) {
                                        // No local file, set as uncached
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // See if we have a local file
                                        boolean cacheExists = false;
                                        if (cachingEnabled) {
                                            cacheExists = activity.cacheFileExists(cacheItem.fileName);
                                        }
                                        if (cacheExists) {
                                            // Local file exists so restore downloaded state
                                            activity.audioCacheService.setDownloaded(uri, true);
                                        } else {
                                            // No local file, set status to none
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return dataSetChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background pass; a cancelled task or an unchanged data
         * set skips the row redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;
            if (!isCancelled() && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
