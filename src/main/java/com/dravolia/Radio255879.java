/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is built straight from string-array resources, or,
 * when those resources are expandable, a playlist manager service loads, expands and saves it as a
 * JSON file and reports back by local broadcast, which PlaylistManagerReceiver turns into the new
 * playlist and syncs with the audio service. onStart binds the audio service and registers three
 * local receivers; onStop saves the playlist, unregisters the receivers and unbinds, so
 * audioService and the receivers are only kept current between those two calls. Context menu items
 * on a track set ringtones after a write-settings and storage permission chain, share text, run
 * download and cache actions, or fetch track info through asynchronous tasks shown in dialogs 3
 * and 2. Shuffle and repeat modes are stored in shared preferences and copied into both the local
 * and the service playlist.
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
 *
 * Main audio-related activity for app Radio255879.
 *
 */
public class Radio255879
    extends AndromoActivity
    implements
      View.OnClickListener,
      PlaylistAdapter.ItemClickListener,
      PlaylistAdapter.ContextMenuListener
{

    /***
     FILE MANAGEMENT CONSTANTS
     ***/

    // Default name for playlist file
    private static final String PLAYLIST_FILENAME = "Radio255879_playlist.json";

    // Cache filenames handed to the cache service
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Once the cache service connects, the cache named here is merged and then removed, after
     * AUDIO_CACHE_FILENAME has been selected (see cacheServiceConnection).
     */
    private static final String AUDIO_ASSETS_FILENAME = "Radio255879_cache.dat";

    /***
     ACTIVITY REQUEST CODES
     ***/

    private static final int ACTIVITY_WRITE_SETTINGS = 50;

    // Context menu operations
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as the permission request codes 1,
     * 2 and 3 that requestStoragePermissionAndSet and onRequestPermissionsResult match, so
     * changing these values breaks that mapping.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    /**
     * Share needs no permission step and is handled directly in onContextItemSelected. Group 6
     * (track info) and groups 11 to 19 appear there only as literals.
     */
    private static final int MENU_GROUP_SHARE = 4;

    private static boolean defaultFlag = true;

    /**
     * Shared by every instance and used by isParentReachable, which passes it the activity and the
     * string "material".
     */
    private static AndromoActivity.AppChecker parentHelper = new AndromoActivity.AppChecker();

    /***
      TOOL/STATUSBAR COLORS
     ***/

    private int barColor;

    // Current status text shown in the track title widget
    private String statusText;

    /***
     BOUND SERVICE FIELDS
     ***/

    // Audio manager
    private AudioService audioService;
    // Broadcast intent receiver
    private AudioServiceReceiver audioReceiver;
    /**
     * Set true and false by the callbacks of cacheServiceConnection.
     */
    private boolean cacheServiceBound;
    // Cache service
    private AudioCacheService cacheService;
    // Set ringtone broadcast receiver
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only hear broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    // Task that links track status with file cache status
    private CacheSyncTask cacheTask;

    // Track info dialog contents
    private View trackInfoView;
    /**
     * Reset to 0 whenever fresh info is shown, read from the dialog's scroll view in
     * onSaveInstanceState, and applied again in onPrepareDialog when the track has a description.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by fillTrackInfo and TrackInfoCallback, read by onPrepareDialog for
     * dialog 2, and saved in the instance bundle so the dialog can be rebuilt after the activity
     * is recreated.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // Item whose info is being fetched
    AudioItem pendingItem;
    // Get artist, album, etc info
    TrackInfoTask pendingTask;
    // Last stream uri looked up
    volatile String lastBadHtml;

    // Playlist JSON file readable?
    private boolean playlistExpandable;
    // Auto-play if first run
    private boolean autoPlayPending;
    // Retained instance values
    private boolean retainingInstance;

    // Track data list
    protected RecyclerView trackList;
    // Layout manager for RecyclerView
    protected LinearLayoutManager listLayout;

    // Option menu items
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then replays it through startRefreshAnimation.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the track
     * resources are expandable.
     */
    private boolean needRefresh;
    // Show track info dialog
    boolean showingTrackInfo;

    /***
     PLAYLIST STATE
     ***/

    // Current main playlist
    private Playlist playlist;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private AudioCacheCallbacks cacheBinder;

    /***
     WIDGETS IN USE
     ***/

    // Progress bar widget
    private SeekBar progressBar;
    // Current track time widget
    private TextView timeText;
    // Track title widget
    private TextView titleText;
    // Play/Pause button widgets
    private ImageButton playButton;
    /**
     * Play and pause take turns in the same place: updatePlayPauseButtons makes one visible and
     * sets the other to GONE.
     */
    private ImageButton pauseButton;
    // Stop button widget
    private ImageButton stopButton;

    // App name resource
    int appNameResId = -1;
    // Pending permission request (if any)
    private int pendingPermRequest = -1;
    /**
     * List index waiting for a permission answer, -1 when none. It is always cleared together with
     * pendingPermRequest, whatever the outcome.
     */
    private int pendingPermIndex = -1;

    // Stream type default
    private PlayerType streamType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Text colors
    private int textColor = -536870913;
    /**
     * Recomputed by applyToolbarTheme from the toolbar theme, falling back to textColor when the
     * theme attribute resolves to 0.
     */
    private int tintColor = -536870913;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt reads it to
     * decide whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart doesn't bind twice and
     * onStop still unbinds when the connection has not arrived yet.
     */
    private boolean serviceBinding = false;

    /***
     CONTEXT MENU VALUES
     ***/

    private boolean ringtoneAllowed = false;
    /**
     * These flags control both the items added in onCreateItemContextMenu and the handling in
     * onContextItemSelected. With the values set here, share is the only one of them that is
     * offered.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    // Is share item shown on menu or overflow?
    private boolean shareMenuShown = true;

    // Show blinking indicator to indicate paused playback
    private boolean blinkVisible = false;

    // Handler for tickers, etc
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int rotation = -1;
    // Track to start playing once the service is bound
    private int autoPlayTrack = -1;

    /***
     AUDIO SERVICE
     ***/

    // Service connection and binding
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each (re)connection. It shows the current state, reconciles the activity's
        // playlist with the service's, and then uses up any pending auto-play request.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be this app's ServiceBinder; serviceReference may yield
            // null, which is why the audioService checks below stay in place.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Display latest info
            updatePlaybackUi();
            // Restarts the blinking time text when the service is paused on this playlist, because
            // onStop stopped the blinker.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                // Show blinking time text widget if paused
                startBlink();
            }
            if (playlist != null && audioService != null) {
                // Audio service playlist
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same list replaces the activity's own,
                // so both use one object with the service's current index and state. A different
                // non-empty list is left alone, and a null or empty one is replaced by the
                // activity's playlist.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Update playlist from service if same
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // The adapter is pointed at the adopted object so that list highlighting
                        // follows the service's current track.
                        playlist = audioPlaylist;
                        // Every place in this activity that hands a playlist to the service sets
                        // playerType to 3, and most of them also turn caching off for the service.
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Set service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }
                // A track index from the launch intent wins over first-run auto-play. Both are
                // cleared so playback starts once per connection, and the return skips the check
                // below. As in refreshList, neither interrupts playback or a paused track of
                // this list.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference here; it is set to null in onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is reached the same way as the audio service, through the binder's
            // serviceReference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // selectCache runs before mergeAndDelete, so the merge happens with
            // AUDIO_CACHE_FILENAME already selected.
            cacheService.selectCache(AUDIO_CACHE_FILENAME);
            cacheService.mergeAndDelete(AUDIO_ASSETS_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears cacheBinder together with the bound flag.
            cacheBinder = null;
        }
    };

    // Toggles the time text to blink while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the state stored in blinkVisible and then flips it, so the time
            // text switches between shown and hidden on every tick until stopBlinkAndShowTime
            // makes it visible again.
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                // Flipped only while the time view exists, so the blink phase does not advance
                // before the view is found.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Ticker updating the progress display every second while playing
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            // Runs once per second. It schedules itself again only while the service reports
            // playing, so it stops by itself after a pause or stop. With no service it does
            // nothing and does not reschedule.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet; the time then reads
                    // "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar view, so it runs on the main thread.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /***
     INTERNAL METHODS
     ***/

    private String describeTrack(AudioItem item) {
        // Builds the share text. For example, title "Song", artist "A", no year and album "B"
        // gives "Song (A, B)". An item with a web uri gets the uri appended after one space. The
        // result is always wrapped in the listening_to string, even when the description is empty.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasArtist || hasYear || hasAlbum) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                    } else if (!hasYear) {
                        // Album only gives "Song (B)". With no artist, year or album the bare
                        // title is used.
                        if (hasAlbum) {
                            text = text + album;
                        }
                    } else {
                        // Year without artist: title "Song", year "Y" and album "B" give "Song (Y,
                        // B)".
                        text = text + year;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                    }
                    title = text + ")";
                }
                // Only shareable items get the uri. A title that turned out empty gets no
                // separating space, so the uri stands alone.
                description = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used; with neither, description stays empty and
                // listening_to is formatted with an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void requestStoragePermissionAndSet(int requestCode, int index) {
        // The request code and list index are stored first because the permission answer arrives
        // later in onRequestPermissionsResult, which reads the index back from pendingPermIndex.
        // Codes 1, 2 and 3 are the MENU_GROUP values and map to the ringtone, notification and
        // alarm types.
        pendingPermRequest = requestCode;
        pendingPermIndex = index;
        // When storage permission is missing, the user gets the rationale dialog first if the
        // system asks for one, otherwise the system prompt directly. Either way the answer arrives
        // in onRequestPermissionsResult with the same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The dialog's buttons and cancel listener run later, so they use the pending fields
            // stored above rather than the parameters.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Let the user decide to cancel or proceed
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermRequest and leaves both pending fields set,
                                // because onRequestPermissionsResult still needs the index.
                                ActivityCompat.requestPermissions(Radio255879.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                return;
                            default:
                                pendingPermRequest = -1;
                                pendingPermIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already granted: the ringtone is set at once. An unknown request code does
        // nothing except clear the pending state below.
        switch (requestCode) {
            case 1:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because this path never waits for a result.
        pendingPermRequest = -1;
        pendingPermIndex = -1;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved playlist file, passing a maximum age
        // in milliseconds; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The outcome
        // comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.dravolia.Radio255879.PlaylistManager.action.LOAD", null, this,
                Radio255879_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the stream lookup result. Pending state is cleared at once, while dialog work is
     * posted to the handler, which was created with the activity and so runs the posted code on
     * the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
        // Cleanup
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The progress dialog 3 is removed before dialog 2 opens, and the scroll position
            // starts at the top for new info.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss progress dialog
                    removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // When the lookup came back with the empty marker, the uri is remembered in
                    // lastBadHtml. The next request for the same uri then fails
                    // differsFromLastHtml, and onPrepareDialog shows empty info at once instead of
                    // starting another task.
                    if (streamInfo == TrackInfo2.empty() && differsFromLastHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Sets the order on the activity's playlist and on the service's playlist, which can be
     * different objects, and stores it under PLAYLIST_MODE, which getPlaylistMode reads first.
     * commit writes synchronously. A toast is shown only for a non-empty message; the options menu
     * passes null.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.order = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                // Stores the enum constant's name, which getPlaylistMode turns back into a value
                // with valueOf.
                prefsEd.putString("PLAYLIST_MODE", order.name());
                prefsEd.commit();
            }
        }
        // Show message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist as a plain
     * field. The stored REPEAT_MODE value is what the repeat indicator in onClick reads to pick
     * the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // Update audio service
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                // Saved as the enum constant's name so onClick can read it back with valueOf.
                prefsEd.putString("REPEAT_MODE", mode.name());
                prefsEd.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resets all dialog 2 fields from the item. With real stream info the title gains the stream
     * title after a blank line and the stream section gets five lines: status, current and unique
     * listeners, peak, maximum, and bitrate. TrackInfoCallback calls this with null and then adds
     * tag fields.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title "Radio" and stream title "Now" give "Radio", two line separators,
            // then "Now"; an empty stream title leaves just "Radio".
            trackTitle = streamInfo.getStreamTitle().length() > 0
                    ? item.title + separator + separator + streamInfo.getStreamTitle() : item.title;
            // A status of 0 picks the offline text, and any other value the online text.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    streamInfo.currentListeners, streamInfo.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, streamInfo.bitrate))
                    .toString();
        } else {
            // Without stream info, or with the empty marker, the stream section is empty and
            // onPrepareDialog hides it.
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are always blanked here; only TrackInfoCallback fills them
        // afterwards.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument; the
        // cancel listener covers dismissal by back or by touching outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing from this activity's own playlist. Example: the service
        // playing another list leaves the play button visible here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty and a file exists at
     * the path the service maps it to. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * A null uri counts as not different, so such an item skips the stream lookup and shows empty
     * info.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Always shows the rationale first. Positive opens the system write-settings screen for the
     * package, and the result comes back to onActivityResult under ACTIVITY_WRITE_SETTINGS, which
     * moves on to the storage permission step. The pending fields stay set while that screen is
     * open.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingPermRequest = requestCode;
        pendingPermIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Let the user decide to cancel or proceed
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                        return;
                    // The pending fields are left set here on purpose, because onActivityResult
                    // reads them when the user returns.
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dravolia"));
                            startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS);
                            return;
                        }
                    default:
                        pendingPermRequest = -1;
                        pendingPermIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermIndex = -1;
            }
        });
    }

    /**
     * Hands targetPlaylist to the audio service, first carrying over the service's current track
     * and player state when the service plays the same list. If the service already holds a
     * different list that doesn't match this.playlist, nothing is handed over.
     */
    private void syncPlaylistWithService(Playlist targetPlaylist) {
        // Check if service playlist is same
        if (audioService != null && targetPlaylist != null) {
            // A service without a playlist skips all carry-over and is simply given the target.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // The check compares with the field playlist, not with targetPlaylist; only when
                // those differ is the current index worked out again.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is kept when it still points at the
                    // service's current item; otherwise the current item is searched for in the
                    // target.
                    int targetIndex = audioPlaylist.getCurrentIndex();
                    if (targetIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        // Does the current audio item exist in the new playlist?
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            // Identity lookup first, then lookup by uri. Example: the current item
                            // has uri U and the target holds U at position 6 but not the same
                            // object, so the result is 6.
                            targetIndex = targetPlaylist.indexOf(track);
                            if (targetIndex == -1) {
                                // Look by uri next
                                targetIndex = targetPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            targetIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the target leaves the target's own current
                    // index unchanged.
                    if (targetPlaylist.isValidIndex(targetIndex)) {
                        targetPlaylist.setCurrentIndex(targetIndex);
                    }
                }
                // Transfer state
                targetPlaylist.playerState = audioService.getState();
            }
            // Reached whenever both arguments are non-null and the early return above was not
            // taken.
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the shown text instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; the real text is set just before each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A toolbarTextColor of -1 means the color is taken from the toolbar theme; if that attribute
     * doesn't resolve, textColor keeps its earlier value. The chosen color is then applied as an
     * SRC_IN filter to the play, pause and stop icons and as the text color of the title and time
     * views.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                textColor = toolbarTextColor;
            }
        } else {
            textColor = toolbarTextColor;
        }
        // The tint starts as textColor and is replaced only when the theme resolves.
        tintColor = textColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeResId), textColor);
        }
        // Each view may be missing from the inflated controls layout, so each one is checked for
        // null on its own.
        ImageView playWidget = (ImageView) findViewById(R.id.play);
        if (playWidget != null) {
            playWidget.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseWidget = (ImageView) findViewById(R.id.pause);
        if (pauseWidget != null) {
            pauseWidget.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleWidget = (TextView) findViewById(R.id.track_title);
        if (titleWidget != null) {
            titleWidget.setTextColor(textColor);
        }
        TextView timeWidget = (TextView) findViewById(R.id.time_current);
        if (timeWidget != null) {
            timeWidget.setTextColor(textColor);
        }
        ImageView stopWidget = (ImageView) findViewById(R.id.stop);
        if (stopWidget != null) {
            stopWidget.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item isn't a live stream, and, for the ringtone type only, that the device has telephony.
     * Each failure shows its own long toast. On success the work is handed to SetRingtoneService,
     * whose result broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Check that external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // ringtoneType must be one of the three RingtoneManager types, since
            // getRingtoneTypeName throws for any other value.
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused because they have no fixed file to set.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony treats a missing TelephonyManager as telephony present, so only
                    // devices reporting PHONE_TYPE_NONE are refused here.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Run in background service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The playlist folder goes along with the item so the service can find the
                    // track file.
                    intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily and keeps it in timeText for later calls.
     */
    private void setTimeText(String message) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(message);
        }
    }

    /**
     * Marks the track as current locally, then starts it only when the adapter has an item at that
     * index and the service is connected. Example: index 3 with the service bound sends the play
     * action with TRACK_INDEX 3.
     */
    private void playTrackAt(int trackIndex) {
        // Set as current
        if (playlist != null) {
            // The local index is set before the checks below, so a failed start still moves the
            // list's current track.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        // The adapter lookup keeps an index the list doesn't contain from ever reaching the
        // service.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);
            // startService keeps the service running after the activity unbinds; binding alone
            // wouldn't.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dravolia.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleText makes updatePlaybackUi read the now-playing text again, because
            // it only sets the title when titleText is null.
            titleText = null;
            // With no binding yet, the play intent is also used to bind, and the display is
            // updated later from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Display latest
            updatePlaybackUi();
        }
    }

    private void setTitleText(String message) {
        // Kept separately so it can be saved in the instance bundle and compared with no_track in
        // AudioServiceReceiver.
        statusText = message;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(message);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(result);
    }

    /**
     * Builds an empty playlist description, hands it to the manager through its static setter, and
     * starts the EXPAND action with the ids of the four resource arrays. The manager builds the
     * tracks, saves them because of SAVE_AFTER_EXPANDING, and broadcasts PLAYLIST_EXPANDED, which
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dravolia.Radio255879.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio255879_PlaylistManager.class);
        // Setup playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio255879/radio_playlist_953146_700909_255879";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Restore saved order mode
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // setCurrentPlaylist must come before startService, because the service takes the playlist
        // from that static slot.
        Radio255879_PlaylistManager.setCurrentPlaylist(expander.build());
        // The arrays are passed by resource id, so the same index in each array describes one
        // track.
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255879_track_files);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255879_track_titles);
        intent.putExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio255879_track_descriptions);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255879_track_types);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Always save
        intent.putExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start service
        startService(intent);
        // Update action bar
        startRefreshAnimation();
    }

    /**
     * Binds the list to the current playlist, brings back the scroll position saved by
     * savePlaybackState, and then uses up a pending auto-play request once both the playlist and
     * the service are present. With the service not yet connected, onServiceConnected uses up the
     * request instead.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView's adapter instance.
        if (trackList.getAdapter() == null) {
            // Create and assign adapter
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255879));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex lives in this activity's own preferences (getPreferences), not in the file
            // getPrefs opens.
            int listPosition = prefs.getInt("listIndex", 0);
            if (listLayout != null) {
                listLayout.scrollToPosition(listPosition);
            }
        }
        // Example: autoPlayTrack 2 with a stopped service plays track 2; either way the request is
        // cleared, so the list doesn't start playing again on later refreshes.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track index and no first-run request the method ends here, leaving
                // autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file for shuffle and repeat modes, separate from the activity-private
     * preferences that hold list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dravolia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the local playlist's order, then the
     * service's order, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that matches no constant.
        Playlist.PlaylistOrder mode = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.order;
            }
            if (audioService != null) {
                return audioService.getPlaylistOrder();
            }
            mode = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (or 0 when none is fully visible, which is reported as -1)
     * and, when a playlist exists, its player state and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (listLayout != null) {
            int position = listLayout.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    // Read back by refreshList to scroll to the same row.
                    prefsEd.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEd.putString("playerState", playlist.playerState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    // Currently playing from this list?
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this same list, even while stopped; it says nothing
        // about whether audio is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Forces the time text back to visible, since a stopped blink may have left it hidden.
     */
    private void stopBlinkAndShowTime() {
        if (blinker != null && timeText != null) {
            blinker.stop();
            // Show time
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Write-settings permission is a runtime check only from Android M (API 23) on; earlier
        // versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Check for phone line access
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view. If the menu isn't created
     * yet, startProgress records the request so onCreateOptionsMenu can apply it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgress = pending;
    }

    /**
     * Looks up the seek bar lazily, then sets it and the time text to zero.
     */
    private void resetProgressDisplay() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Clears the action view and the pending flag, so a menu created later doesn't start the
     * animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgress = false;
    }

    /**
     * Updates the controls only when the service holds this playlist. Active playback refreshes
     * the title, time and ticker; an inactive service shows "0:00". In both cases the play and
     * pause buttons follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is read from the service only when no title view is cached, for
                // example after playTrackAt or onStop cleared it.
                if (titleText == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Update progress
                if (audioService.isPlaying() && timeText != null) {
                    // Starts the once-per-second ticker, which stops itself when playback ends.
                    timeText.postDelayed(progressTicker, 1000L);
                }
            } else {
                // Reset current time text
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager service to write the current playlist to PLAYLIST_FILENAME; it reports back
     * with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dravolia.Radio255879.PlaylistManager.action.SAVE", null, this,
                Radio255879_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist reaches the service through this static slot, so it must be set before
        // startService.
        Radio255879_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the time text; stopBlinkAndShowTime undoes it.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /***
     LIST CALLBACKS
     ***/

    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, which the adapter may report for a row without a position, is ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every item's id carries the row position, which onContextItemSelected reads back with
        // getItemId. Invalid positions get no menu items.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track info entry, and it is added only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /***
     ACTIVITY OVERRIDES
     ***/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255879_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared AppChecker with the "material" argument.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen: if writing is now allowed and a request is
        // pending, it continues to the storage permission step; otherwise the request is dropped.
        if (requestCode == ACTIVITY_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermRequest, pendingPermIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or 0 with no playlist.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dravolia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (vid == R.id.prev) {
                // Prev and next go through the service only when it holds this playlist. Otherwise
                // only the local cursor moves and the list is redrawn, so the highlight changes
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (vid == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (vid == R.id.indicator_shuffle) {
                // Toggles between the two orders, reading the current one through getPlaylistMode.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (vid == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, based on the stored value (OFF when
                // none is stored) rather than the playlist's field.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes straight to
        // super.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Group 6 (track info) is handled in the else branch below; every other known group
            // goes through this switch.
            if (groupId != 6) {
                switch (groupId) {
                    case MENU_GROUP_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                // Write-settings permission comes first;
                                // requestWriteSettingsAndSet returns through onActivityResult into
                                // requestStoragePermissionAndSet with the same code and index.
                                requestStoragePermissionAndSet(1, index);
                                return true;
                            }
                            requestWriteSettingsAndSet(1, index);
                            return true;
                        }
                        break;
                    case MENU_GROUP_NOTIFICATION_SOUND:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(2, index);
                                return true;
                            }
                            requestWriteSettingsAndSet(2, index);
                            return true;
                        }
                        break;
                    case MENU_GROUP_ALARM_SOUND:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(3, index);
                                return true;
                            }
                            requestWriteSettingsAndSet(3, index);
                            return true;
                        }
                        break;
                    case MENU_GROUP_SHARE:
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                // Get selected item
                                AudioItem track = playlist.getItem(index);
                                if (track != null) {
                                    // describeTrack wraps the text in listening_to; the app name
                                    // is used only when the result is empty.
                                    String description = describeTrack(track);
                                    String message = description.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId))
                                            : description;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    case 11: // Download track in background and play it
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each of the two PendingIntents gets its own request code from
                                // IdGenerator, so the system doesn't treat them as one
                                // PendingIntent and reuse it.
                                int playRequestCode = IdGenerator.next();
                                Playlist current = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.dravolia.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.dravolia.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                                if (current != null) {
                                    playIntent.putExtra("com.dravolia.extra.PLAYLIST_ID", current.id);
                                }
                                playIntent.putExtra("com.dravolia.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio255879_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dravolia.extra.TITLE", title);
                                }
                                // Also load playlist
                                Intent loadIntent = Radio255879_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                                // The play intent carries a second PendingIntent that loads the
                                // saved playlist, along with the playlist id and manager prefix,
                                // so the service can find the list when the download finishes.
                                playIntent.putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
                                        playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        // With the cache service connected the download is
                                        // requested directly; otherwise the cache service is
                                        // started with the DOWNLOAD action and the same URI,
                                        // auto-play flag and play intent as extras.
                                        cacheService.download(track.uri, false, true, playPendingIntent);
                                    } else {
                                        // Start service if not bound to it already
                                        Intent serviceIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.dravolia.extra.FROM_URI", track.uri);
                                        serviceIntent.putExtra("com.dravolia.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.dravolia.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                                        startService(serviceIntent);
                                    }
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                        }
                        break;
                    case 12: // Queue for download in background
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Queued downloads don't auto-play; without a connection the
                                // service is started with AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.queueDownload(track.uri);
                                    return true;
                                }
                                // Start service if not bound to it already
                                Intent serviceIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dravolia.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.dravolia.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a connected cache service; without one the item falls
                        // through to the final return true.
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    // Groups 14 and 15 both play the selected row.
                    case 15: // Play track
                        playTrackAt(index);
                        return true;
                    case 16: // Pause track
                        // Pause and stop are sent only when the row is the current track of the
                        // list the service is playing.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17: // Stop track
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18: // Force stop download
                        if (audioService != null && playlist != null) {
                            boolean handled = false;
                            // For the current track of the service's list, the player is reset and
                            // the cached progress set to 0; for any other track only the progress
                            // is reset, which needs the cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setCacheEnabled(false);
                                audioService.resetPlayer();
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(index), 0);
                                }
                                handled = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                handled = true;
                            }
                            // The list is redrawn so the cleared progress shows at once.
                            if (handled) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19: // Delete track from cache
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCached(track.uri);
                                    return true;
                                }
                                // Start service if not bound to it already
                                Intent serviceIntent = new Intent("com.dravolia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dravolia.extra.FROM_URI", track.uri);
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Only unknown groups reach super; every break above falls through to the
                        // return true below.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Track info
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    // The lookup itself starts in onPrepareDialog for dialog 3, which reads
                    // pendingItem.
                    pendingItem = track;
                    // Show progress dialog
                    showDialog(3);
                }
            }
            // Returned for group 6 and for every break out of the switch above, whether or not an
            // action was taken.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be obtained before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Custom toolbar title
        setToolbarTitle(R.string.Radio255879_activity_title);
        // The controls stub is inflated with the radio controls layout; NO_ID keeps the stub's own
        // id on the inflated view, which onToolbarSwatchReady looks up by that id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation gives nothing, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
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
        // The RecyclerView must exist in the layout; later code calls its methods without null
        // checks.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayout);
        // Looked up once; the share actions need it for the app name fallback.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean trackInfoPending;
        // Restores the track info dialog fields and refresh flags from the bundle keys written in
        // onSaveInstanceState; the key names must stay identical in both methods.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key is spelled "LastBad7Html" in both this method and onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup cut short by recreation counts as track info being shown, which makes
            // loadPlaylist below accept a saved playlist of any age.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is put back into the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        // Launch extras are read only on a fresh start, so recreation doesn't replay an auto-play
        // request.
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack selects a track to start once the service is bound, on a fresh launch
            // only. fromNotification suppresses first-run auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play if first run
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager isn't already loading or expanding, the playlist is either loaded from
        // its saved file (expandable resources) or built here directly from the resource arrays.
        if (!Radio255879_PlaylistManager.isLoadingOrExpanding(this)) {
            // Any track resources?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio255879_track_types,
                    R.array.Radio255879_track_files);
            // Example: with no track info involved, a saved file younger than 86400000 ms (one
            // day) is accepted; otherwise the value is 0.
            if (playlistExpandable) {
                needRefresh = true;
                // Load any age while track info is being shown
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Setup playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio255879/radio_playlist_953146_700909_255879";
                // fromResources returns the builder that the remaining settings are applied to.
                expander = expander.fromResources(this, R.array.Radio255879_track_files,
                        R.array.Radio255879_track_titles,
                        R.array.Radio255879_track_descriptions,
                        R.array.Radio255879_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Restore saved order mode
                expander.order = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // Built in place, so refreshList can show it at once without waiting for a
                // broadcast.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its later broadcast delivers the playlist. A fresh launch
            // still needs the expandable flags, which onSaveInstanceState carries on recreation.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio255879_track_types,
                        R.array.Radio255879_track_files);
            }
            // Already busy?
            if (Radio255879_PlaylistManager.isExpanding(this)) {
                // Shows the spinner for an expansion that was already running; the EXPANDED
                // broadcast stops it.
                startRefreshAnimation();
            }
        }
        // Set volume controls to affect audio playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the text color come from the theme until onToolbarSwatchReady passes a real
        // one.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown during the lookup; both
        // are managed dialogs, created once and prepared on each showDialog.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog isn't treated as open
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Indeterminate because the lookup reports no progress.
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling stops the running lookup and removes the dialog so the
                            // next showDialog(3) creates it again; with no task running, nothing
                            // is cleared.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When share is kept it is always shown as an action with the share icon; otherwise it is
        // removed from the menu.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a pending animation request is
        // applied now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup so its callback doesn't post dialogs into a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Clear reference
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so refreshList scrolls back to it when
            // the expanded playlist arrives.
            case R.id.refresh:
                // Position in list
                savePlaybackState();
                // Reload playlist
                expandPlaylist();
                handled = true;
                break;
            // The three repeat items are handled only when a playlist exists; otherwise super gets
            // the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String nowPlaying = "";
                    // With active playback the text comes from the service: listening_to with the
                    // now-playing text unless that is empty or equals no_track, plus the uri of a
                    // shareable current item after one space.
                    if (audioService != null && audioService.isActive()) {
                        String nowPlayingTitle = audioService.getNowPlayingText();
                        if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                                && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isShareable()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without active playback, the current item of the local playlist is
                        // described when it has a current index.
                        nowPlaying = describeTrack(playlist.getCurrentItem());
                    }
                    // Falls back to listening_to with the app name when nothing could be
                    // described.
                    String message = nowPlaying.length() == 0
                            ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId)) : nowPlaying;
                    // Share current stream/track
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // handled stays false for both shuffle items, so super also gets them after the mode
            // is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and current track each time the activity leaves the foreground.
        super.onPause();
        // Save state
        savePlaybackState();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each of the artist, album, year, stream and description sections is shown
        // only when its text is non-empty; otherwise its heading, line and text views are all
        // hidden. A missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Null and empty are treated alike, so a tag lookup with null fields hides that
                // section.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's layout; run at once
                        // it would have no laid-out content to scroll.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The early return skips nothing, since the description is the last
                        // section.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // For dialog 3, starts the lookup that fits the item: stream metadata for live
            // streams, asset file tags for bundled files, and an HTTP task for anything else. Each
            // result reaches showTrackInfo or TrackInfoCallback, which close this dialog and open
            // dialog 2.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams skip the network task when the uri last returned empty info, and
                // show empty info straight away.
                if (item.type.isLiveStream()) {
                    if (differsFromLastHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoCallback(item));
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(item);
                // Asset paths get the playlist folder in front. Example: folder "F" and uri
                // "a.mp3" give "F/a.mp3"; an empty or null folder leaves "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String assetFileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + assetFileName : assetFileName;
                        // Get file descriptor and pass to async task
                        assetTask.execute(getAssets().openFd(filename));
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        // When the asset can't be opened, dialog 2 still opens with the item's own
                        // title and description.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Show what is known about the track
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items go to the HTTP task with their uri.
                HttpInfoTask httpTask = new HttpInfoTask(callback);
                pendingTask = httpTask;
                httpTask.execute(item.uri);
                return;
            }
            // Nothing is pending, so the progress dialog is only dismissed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Dismiss progress dialog
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionAndSet, and the index is taken from
        // pendingPermIndex saved before the request. An empty grantResults, which the system gives
        // for an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handled by super.
        pendingPermRequest = -1;
        pendingPermIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Try load again
        if (playlistExpandable) {
            // Runs only for expandable playlists: an EXPANDED status expands again, SAVED reloads
            // the file if it is at most a day old (86400000 ms), and other statuses do nothing.
            AdManager.refresh();
            PlaylistStatus status = Radio255879_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Never more than a day old on restart
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A lookup still running is saved, so onCreate can treat the dialog as pending after
        // recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing;
        // otherwise the key is left out and onCreate gets the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get cache/download and other preferences
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3, unless a binding is already in place or
        // under way; the connection callback then fills in the playback UI.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dravolia.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, which keeps the registrations
        // in step with the unregister calls in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.broadcast.STATE_CHANGED");
            filter.addAction("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravolia.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravolia.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravolia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravolia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.Radio255879.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravolia.Radio255879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravolia.Radio255879.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravolia.Radio255879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravolia.Radio255879.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Display latest
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Backup playlist if necessary
        if (playlistExpandable && !Radio255879_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, which avoids a second
            // write of the same file.
            savePlaylist();
        }
        // Stop any tasks
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from services
        if (serviceBound || serviceBinding) {
            // Unbinds even if the connection hasn't arrived yet, because serviceBinding marks a
            // bindService call that is still pending.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        stopBlinkAndShowTime();
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next setTitleText and resetProgressDisplay look them
        // up again, and lets updatePlaybackUi refresh the title after the activity is restarted.
        titleText = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarContentColor) {
        // A background of -1 means no color is available; the content color is passed on
        // unchanged, where -1 again means the toolbar theme decides.
        if (toolbarBgColor != -1) {
            barColor = toolbarBgColor;
            // Apply new color to controls area
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }
        // The content color also themes the play, pause and stop icons and the text views.
        applyToolbarTheme(toolbarContentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        // Supplies the layout that onCreate's findViewById calls depend on.
        setContentView(R.layout.audio_main);
    }

    /***
     TRACK INFO CALLBACKS
     ***/

    // Receives stream metadata for the track info dialog
    private final class StreamInfoCallback implements TrackInfoTask.Callback {
        /**
         * Holds the item so the result can be matched with it after the asynchronous stream task
         * finishes.
         */
        private final AudioItem item;

        StreamInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 streamInfo) {
            // showTrackInfo clears the pending state and posts the dialog work to the main thread.
            showTrackInfo(item, streamInfo);
        }
    }

    // Receives file tag info for the track info dialog
    private final class TrackInfoCallback implements TrackInfoTask.Callback {
        private final AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo2 info) {
            // Pending state is cleared right away; the dialog work is posted to the handler so it
            // runs on the main thread.
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Dismiss progress dialog
                        removeDialog(3);
                        // fillTrackInfo with null resets every field to the item's own data, and
                        // the tag values then override the title (only when non-empty) and fill
                        // artist, album and year.
                        fillTrackInfo(item, null);
                        if (info != null && info.getStreamTitle().length() > 0) {
                            trackTitle = info.getStreamTitle();
                        }
                        // A null result gives empty strings, and onPrepareDialog hides those
                        // sections.
                        trackArtist = info != null ? info.artist : "";
                        trackAlbum = info != null ? info.album : "";
                        trackYear = info != null ? info.year : "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /***
     RINGTONE AND NOTIFICATION RECEIVERS
     ***/

    // Set ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handle playlist manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's outcome broadcasts: a loaded or expanded playlist replaces the
            // activity's own, a missing saved file starts an expansion, and an expansion error
            // stops the spinner.
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.dravolia.Radio255879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so the comparison uses the old
                // list. The service gets the new list only when it had none or was playing the old
                // one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                // Repeat always restarts as OFF, while the order comes from the stored preference.
                Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist loaded = Radio255879_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = playlistRepeat;
                    playlist.order = playlistMode;
                    // Sync with service
                    syncPlaylistWithService(playlist);
                    // Refreshing after the sync lets any pending auto-play see the playlist the
                    // service now holds.
                    refreshList();
                    // Now save to avoid prefetching on each restart
                    savePlaylist();
                    // audioService can't be null here, because updateService was set only after a
                    // null check.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Display latest
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // No usable saved file, so the playlist is rebuilt from the resources.
            if ("com.dravolia.Radio255879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand first
                expandPlaylist();
                return;
            }
            // Same handling as LOADED, except there's no save here, because expandPlaylist asks
            // the manager to save after expanding.
            if ("com.dravolia.Radio255879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode playlistRepeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist loaded = Radio255879_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = playlistRepeat;
                    playlist.order = playlistMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Update action bar
                stopRefreshAnimation();
                return;
            }
            // Only the ERROR action passes this test, since an ERROR action is never the SAVED
            // action; PLAYLIST_SAVED therefore takes no action.
            if (!"com.dravolia.Radio255879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dravolia.Radio255879.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dravolia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that matches no constant. Only
                    // ERROR_EXPANDING stops the spinner; the save and load errors take no action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handle audio service events
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Events are ignored unless the service holds this activity's playlist, so another
            // list's playback doesn't change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Each state change updates the controls and then redraws the list so row markers
            // follow the new state.
            if ("com.dravolia.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dravolia.extra.STATE");
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button and resets the progress
                    // display before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkAndShowTime();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already shows no_track.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinkAndShowTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing refreshes time and title and restarts the ticker through
                    // updatePlaybackUi.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkAndShowTime();
                        break;
                    // Paused starts blinking; the next Preparing, Stopped or Playing stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink time widget
                        startBlink();
                        break;
                    default:
                        break;
                }
                // trackList is assumed set by onCreate, and the adapter may still be null before a
                // playlist arrives.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra counts as position 0.
            if ("com.dravolia.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");
                // Example: a non-empty text arriving while the service is stopped and the title
                // isn't no_track is replaced with "", so a stopped player shows a blank title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitleText(nowPlaying);
                return;
            }
            // Only ERROR gets past this test; TRACK_CHANGED is received but changes nothing here.
            if (!"com.dravolia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dravolia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    // Links track status with file cache status
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground uses it without a null check.
         */
        Radio255879 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the activity's playlist and services from the background thread, and keeps the
            // cache service's records for each track in line with the files on disk and the
            // player's state.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With the service playing another list, current is AudioItem.empty() and no
                    // track of this list is treated as the current one.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A track marked downloaded whose file is missing, or with caching
                                // off, loses the flag. Example: caching enabled but the file
                                // deleted gives setDownloaded(uri, false).
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued items that can be downloaded and
                                // aren't live streams are queued again; PLAYING or STREAMING
                                // entries that aren't the current track of this list become
                                // STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves it
                            // unchanged.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // continue skips the changed flag, because nothing was written
                                    // for this track.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag checks run; player states
                    // are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed as a Boolean and handed to onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task wasn't cancelled, a record changed and the
            // list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
