/*
 * Shows a radio track list and drives playback through a bound AudioService, with a row of play,
 * pause and stop controls kept in step with that service. The playlist comes from one of two
 * places. When the resource arrays need expansion, Radio255883_PlaylistManager loads a saved
 * manifest or expands the arrays, and PlaylistManagerReceiver takes the result. Otherwise onCreate
 * builds the playlist directly from the arrays. In both cases refreshPlaylistView hands the
 * playlist to a PlaylistAdapter, adoptPlaylist or playTrack passes it to the service, and
 * AudioServiceReceiver mirrors the service's broadcasts back into the controls. Row context menus
 * and buttons only send intents or calls to AudioService, AudioCacheService, SetRingtoneService
 * and the playlist manager. onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters them. Setting a ringtone first needs the write-settings grant and then the storage
 * permission.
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
import android.content.res.Resources;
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

public class Radio255883 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean analyticsEnabled = true;
    /**
     * One checker shared by every instance of the class; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.AppChecker appChecker = new AndromoActivity.AppChecker();

    /**
     * Key in the activity's private preferences: saveListPosition writes the first fully visible
     * row under it, and refreshPlaylistView reads it back to scroll there.
     */
    private static String LIST_INDEX = "listIndex";

    /**
     * Set in onCreate. Later methods that call recyclerView.getAdapter() do not null-check the
     * view itself, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can ask which row is at the top and refreshPlaylistView can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255883_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Used as the expander path both when onCreate builds the playlist straight from resources and
     * when expandPlaylist asks the manager to expand, so both routes produce playlists with the
     * same path.
     */
    private static final String PLAYLIST_ID = "Radio255883/radio_playlist_953146_700909_255883";

    /**
     * Manifest file name given to the manager's load, save and expand requests, and to
     * createLoadIntent when a stream-now request needs the playlist reloaded.
     */
    private static final String FILES_NAME = "Radio255883_playlist.json";

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded. It decides
     * whether onCreate loads a saved manifest, whether onStop saves one and whether onRestart
     * reloads. It survives recreation under the bundle key PlaylistIsExpandable.
     */
    private boolean playlistExpandable = false;
    /**
     * Resolves the shuffle order in this sequence: the PLAYLIST_MODE preference, then the
     * activity's playlist, then the service's playlist order, then SEQUENTIAL. For example, a
     * stored "SHUFFLE" wins even if the playlist is sequential. A stored string must be a
     * PlaylistOrder constant name, because valueOf throws IllegalArgumentException otherwise.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder order = stored != null ? Playlist.PlaylistOrder.valueOf(stored) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            }
            else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Called from onPause and before a manual refresh. It stores the top row and, when a playlist
     * exists, its player state and current index. commit writes synchronously, so the values are
     * on disk before the activity goes further into the background.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts, so a partly scrolled-off first row is skipped in
            // favour of the next one.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as an empty list or a row taller than the
            // screen. Storing 0 makes refreshPlaylistView scroll to the top instead of to an
            // invalid position.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Resume a pending ringtone request once the write settings screen returns.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen started by requestWriteSettingsPermission returns this
        // code. If the grant is now present, the saved request goes on to the storage-permission
        // step. If not, both pending fields go back to -1, so no stale request is later acted on.
        if (requestCode == PERMISSION_CHANGE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // -1 in either field is the "no request" marker; both must be set for the saved
                // request to be resumed.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        // Called for every request code, so results for other codes still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate filled on first load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Request code for the write-settings screen. It is kept apart from 1 to 3, the context-menu
     * group ids that setRingtoneWithPermission also uses as storage-permission request codes.
     */
    private static final int PERMISSION_CHANGE_SETTINGS_REQUEST = 50;
    /**
     * Holds a CONTEXT_MENU_* group id (ringtone, notification or alarm), not a RingtoneManager
     * type; setRingtoneWithPermission maps it later. -1 in this field or in pendingItemIndex means
     * no ringtone request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    private int toolbarColor;
    int appNameResId = -1;
    /**
     * Starting colour, kept only when applyThemeColor(-1) finds no toolbar theme attribute;
     * otherwise it is replaced by the theme's text colour.
     */
    private int textColor = -536870913;
    private int themedColor = -536870913;

    // Menu handling:
    private boolean ringtoneEnabled = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds. onContextItemSelected checks
     * the same flags again before acting on an entry.
     */
    private boolean setAsNotificationSound = false;
    private boolean setAsAlarmSound = false;
    private boolean shareEnabled = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false, it removes
     * the item.
     */
    private boolean showShareAction = true;
    /**
     * Set only in onCreateOptionsMenu, and only when needRefreshAction is true.
     * startRefreshProgress and stopRefreshProgress swap its action view between a spinner and
     * nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the options menu existed. onCreateOptionsMenu acts on
     * it once refreshMenuItem is found. It is saved in the bundle so the spinner comes back after
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu. It is set whenever the playlist is expandable
     * and is saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * These fields hold what onPrepareDialog writes into the track info dialog.
     * onSaveInstanceState stores them and onCreate restores them, so an open dialog shows the same
     * details after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Ids for showDialog and removeDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs on every show, either filling the info view or starting the lookup.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Item whose details are being looked up; non-null while a lookup is queued or running. It is
     * saved as a parcelable, so a recreated activity knows a lookup was under way and loads the
     * playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup produced TrackInfo2.empty(). isNewPageHtml compares
     * against it so the same stream is not queried again. It is written in the Runnable posted by
     * showTrackInfo and saved under the key LastBad7Html.
     */
    volatile String lastBadPageHtml;

    /**
     * True only on a fresh launch that did not come from the notification. It is a one-shot flag,
     * cleared once the service connection or refreshPlaylistView has asked for playback.
     */
    private boolean autoPlayOnStart;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row no longer bound to an adapter position, are
        // dropped so playTrack never sees them.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each context-menu entry is added with its action as the group id and the row position as the
     * item id. onContextItemSelected reads the action back with getGroupId and the row with
     * getItemId. Groups 1 to 3 also serve as storage-permission request codes.
     */
    private static final int CONTEXT_MENU_INFO = 6;

    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_STREAM_NOW = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_BOTTOM = 15; // multiple context menu items call playTrack()
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an out-of-range row, so onContextItemSelected only receives
        // positions that were valid when the menu opened.
        if (playlist != null && playlist.isValidIndex(position)) {
            // Get AudioItem, if possible.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Set title to item's title.
                menu.setHeaderTitle(item.title);

                // Add track info item.
                menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // Set generic title.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add menu items
            if (ringtoneEnabled && hasPhoneHardware()) {
                // The ringtone entry also needs telephony hardware. The notification, alarm and
                // share entries depend only on their flags.
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (setAsNotificationSound) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (setAsAlarmSound) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only records the item and opens the progress dialog. onPrepareDialog for
            // TRACK_INFO_PROGRESS_DIALOG then starts the matching lookup task.
            case CONTEXT_MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;

            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // With the write-settings grant already present, the next step is the
                    // storage-permission check. Without it, the request is stored and the system
                    // settings screen is offered first, and onActivityResult later resumes it.
                    if (canWriteSettings()) {
                        // Perform operation, requesting storage permission if needed
                        setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, position);
                        return true;
                    }
                    else {
                        // Request permission
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (setAsNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        return true;
                    }
                    else {
                        // Request permission
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (setAsAlarmSound) {
                    if (canWriteSettings()) {
                        // Perform operation, requesting storage permission if needed
                        setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, position);
                        return true;
                    }
                    else {
                        // Request permission
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Produces title, details and uri wrapped in the listening_to text;
                            // see buildListeningText for the exact layout.
                            String listeningTo = buildListeningText(audioItem);

                            // But make sure we're not sharing blank.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Live streams and non-downloadable items fall through to break. For
                        // example, a radio stream row offers no download even if the entry was
                        // shown.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // When the cache service is bound, it queues the download directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY false asks
                            // AudioCacheService to start and queue it.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                                return true;
                            }
                            else {
                                // Queue request with the AudioCacheService.
                                Intent downloadIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one, the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Like download: a bound service deletes at once, otherwise a DELETE
                        // intent carries the uri to AudioCacheService.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        else {
                            // Queue request with the AudioCacheService.
                            Intent downloadIntent = new Intent("com.dravolia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_TRACK:
                playTrack(position);
                return true;

            case CONTEXT_MENU_PLAY_FROM_BOTTOM:
                playTrack(position);
                return true;

            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    // Acts only when the service holds this activity's playlist and the row is its
                    // current track, so pausing a row never pauses another list's playback.
                    // playerType and caching are set before the pause intent, as in every other
                    // call into the service here.
                    boolean doPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (doPause) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    // Same guard as pause: only the current track of this playlist, while the
                    // service holds it, can be stopped from its row.
                    boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (doStop) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case CONTEXT_MENU_STREAM_NOW:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Builds a PendingIntent that plays this row once the cache service has
                        // the file. The play intent carries the index, playlist id, manager action
                        // prefix, an optional title, and a PendingIntent that reloads the
                        // manifest, so the playlist can be found again.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntent.getService ignores extras when matching and, with
                            // flags 0, would return an earlier intent with its old extras, so a
                            // shared code could play the wrong track.
                            int autoplayIntentRequestCode = IdGenerator.next();
                            final Playlist tempPlaylist = playlist;
                            final String tempTitle = audioItem.title;
                            Intent autoplayIntent = new Intent("com.dravolia.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.dravolia.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                            if (tempPlaylist != null) {
                                autoplayIntent.putExtra("com.dravolia.extra.PLAYLIST_ID", tempPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.dravolia.extra.PLAYLIST_MANAGER_PREFIX", Radio255883_PlaylistManager.getActionPrefix());
                            if (tempTitle != null && !tempTitle.isEmpty()) {
                                autoplayIntent.putExtra("com.dravolia.extra.TITLE", tempTitle);
                            }
                            // The load PendingIntent is built from FILES_NAME, the same manifest
                            // that startPlaylistLoad and savePlaylist use.
                            Intent loadIntent = Radio255883_PlaylistManager.createLoadIntent(this, FILES_NAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            autoplayIntent.putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent audioServiceIntent = PendingIntent.getService(this, autoplayIntentRequestCode, autoplayIntent, 0);
                            if (audioServiceIntent != null) {
                                // Request cache and autoplay on success, but do not requeue
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, audioServiceIntent);
                                }
                                else {
                                    // Queue request with the AudioCacheService.
                                    Intent downloadIntent = new Intent("com.dravolia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dravolia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dravolia.extra.AUTOPLAY_INTENT", audioServiceIntent);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                            else {
                                // Report error.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_RESET:
                // Resetting the current track of this playlist also resets the player before
                // zeroing its saved progress. Any other row only has its progress zeroed, and only
                // if the cache service is bound. The list is redrawn only when something was
                // reset.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps run in this order: inflate the control stub, wire the buttons, create the list,
        // restore saved state, work out autoplay, obtain the playlist (load, expand or build),
        // load the ad, record rotation and apply colours. The playlist steps read the state
        // restored earlier in this method.
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio255883_activity_title);

        // The stub is swapped for radio_controls. With NO_ID as inflated id, the inflated root
        // keeps the id from its own layout rather than taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if no earlier call has cached them, and each one routes
        // clicks to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Vertical list layout; the same instance is kept in layoutManager for saving and
        // restoring the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource as not yet looked up; share text uses it as a fallback.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restore item being inspected, if any.
        boolean needTrackInfoTaskAfter = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key must match the one used in onSaveInstanceState.
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was running when the activity was destroyed;
            // needTrackInfoTaskAfter shortens the playlist load below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needTrackInfoTaskAfter = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title text is put back on screen at once, before the service connects and sends
            // fresh text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Was the playlist determined to be expandable when we were stopped?
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on first creation. After recreation the one-shot autoplay
        // requests count as already consumed.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the notification, or a rotation, gives false, so neither reopens
        // nor rotation restarts playback.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // Is the PlaylistManager busy loading or expanding?
        if (!Radio255883_PlaylistManager.isLoadingOrExpanding(this)) {

            // Is there a saved playlist?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio255883_track_types, R.array.Radio255883_track_files);
            if (playlistExpandable) {
                // Ask the PlaylistManager to load the saved playlist
                needRefreshAction = true;

                // If we've restored info on the current track, we don't want to reload the playlist too soon...
                long loadMaxAge;
                // Passes 0 instead of 24 h (24 × 60 × 60 × 1000 = 86,400,000 ms) as the load's max
                // age whenever track info is shown or being fetched.
                if (showingTrackInfo || needTrackInfoTaskAfter) {
                    loadMaxAge = 0;
                }
                else {
                    loadMaxAge = 24 * 60 * 60 * 1000; // 24 hours
                }
                startPlaylistLoad(loadMaxAge);
            }
            else {

                // Load playlist from resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio255883_track_files,
                        R.array.Radio255883_track_titles,
                        R.array.Radio255883_track_descriptions,
                        R.array.Radio255883_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // Use playlist if we have it.
                refreshPlaylistView();
            }
        }
        else {
            // A recreated activity keeps the expandability and refresh flag restored from the
            // bundle; only a first creation recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio255883_track_types, R.array.Radio255883_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio255883_PlaylistManager.isExpanding(this)) {
                // When the manager is expanding, the refresh spinner is shown. If the menu is not
                // built yet, startRefreshProgress only sets startProgressWhenReady.
                startRefreshProgress();
            }
        }

        // Make volume and other media buttons control music volumes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get placeholder for ad container.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);

        // The current rotation is stored in lastRotation.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Apply default colors.
        applyThemeColor(-1);
    } // onCreate(Bundle)

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each id is built once and reused until removeDialog. The info dialog's view is kept in
        // trackInfoView so onPrepareDialog can fill it on each show.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Put our custom track info view in a dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag stops onPrepareDialog from refilling the view
                                // and makes onSaveInstanceState record that no dialog is open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the lookup and forgets the item.
                        // removeDialog makes the next showDialog build a fresh progress dialog, so
                        // onPrepareDialog starts a new task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    } // onCreateDialog()

    /**
     * Non-null only between registration in onStart and unregistration in onStop, which is what
     * lets onStart register it exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives local broadcasts from the audio service and turns them into button, title, time and
     * seek-bar updates, followed by a list redraw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless our playlist is the one in the service.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dravolia.broadcast.STATE_CHANGED".equals(action)) {
                String receivedState = intent.getStringExtra("com.dravolia.extra.STATE");
                // The STATE extra must hold the name of a PlayerState constant for valueOf to
                // succeed.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(receivedState);
                switch (state) {
                    // A track being prepared shows the service's now-playing text, the pause
                    // button and a zeroed time and seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true /*isPlayingOrPreparing*/);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true /*isPlayingOrPreparing*/);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false /*isPlayingOrPreparing*/);
                        startTimeBlink();
                        break;

                    // After a stop the title is blanked, unless it already shows the no_track
                    // text.
                    case Stopped:
                        resetPlaybackUi();
                        updatePlayPauseButtons(false /*isPlayingOrPreparing*/);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The adapter is redrawn after every state change so each row's play indicator
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.dravolia.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches set the time text from SEEK_POSITION, with 0 when the extra is
                // missing; the seek bar is moved only if it has been looked up.
                if (seekBar != null) {
                    int received = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0 /*defaultValue*/);
                    seekBar.setProgress(received);
                    setTimeText(TimeFormatter.format(received));
                } else {
                    int received = intent.getIntExtra("com.dravolia.extra.SEEK_POSITION", 0 /*defaultValue*/);
                    setTimeText(TimeFormatter.format(received));
                }
            }
            else if ("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String received = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. When the service is stopped and the title
                // already shows something else, the new text is replaced by an empty string.
                if (received == null || received.length() == 0) {
                    received = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        received = "";
                    }
                }
                setTrackTitle(received);
            }
            else if ("com.dravolia.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dravolia.broadcast.ERROR".equals(action)) {
                // Show the error message as title
                String received = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");
                // Service errors are shown in the title; a broadcast without a message leaves the
                // title unchanged.
                if (received != null) {
                    setTrackTitle(received);
                }
            }
        } // AudioServiceReceiver.onReceive()
    } // public class AudioServiceReceiver extends BroadcastReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // public class AudioCacheServiceReceiver

    /**
     * Track index from the AUTOPLAY_TRACK launch extra, -1 when none. It takes priority over
     * autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    // Host Service object binding.
    private AudioService audioService;
    /**
     * serviceBound is set when the connection arrives. serviceBindRequested is set before
     * bindService is called, so onStart and playTrack do not bind twice. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * On connect it reads the AudioService from the binder, syncs the controls, reconciles
     * playlists and then performs any one-shot autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Initialize state to match the audioService.
            updateNowPlayingUi();

            // If we're paused, blink the time
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }

            // Reconciliation and autoplay need both objects; without a playlist, the service is
            // bound but nothing is played or handed over.
            if (playlist == null || audioService == null) {
                return;
            }

            // Is there a current playlist?
            Playlist currentPlaylist = audioService.getPlaylist();
            // If the service holds a non-empty playlist that is the same as ours, its instance
            // replaces ours, keeping its current index and state. If it holds an empty playlist or
            // none, ours is handed over. A non-empty different playlist is left alone.
            if (currentPlaylist != null && currentPlaylist.size() != 0) {
                // Adopt the service's playlist only if it matches ours.
                if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;

                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);

                    // Update the list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
            }
            else {
                // Hand our playlist to the audioService.
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;
                audioService.setCacheEnabled(false);

            }

            // An explicit AUTOPLAY_TRACK request takes priority over autoPlayOnStart. Both are
            // one-shot and are cleared once playback is asked for. As in refreshPlaylistView,
            // neither interrupts playback or a paused track of this list.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
            if (autoPlayTrack >= 0) {
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                if (canAutoPlay) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // AudioCacheService object binding.
    private AudioCacheService audioCacheService;
    /**
     * Set when the cache service connects and cleared on disconnect.
     */
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first so the next call merges the per-activity
            // rows into it; mergeAndDelete then removes the per-activity file.
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio255883_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the callbacks handle on disconnect means none of them point at a lost
            // service.
            cacheServiceHandle = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The activity's playlist. Any of the service, the manager or the resource builder may replace
     * it, and most handlers check it for null first.
     */
    private Playlist playlist;

    // Action Buttons.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily in resetPlaybackUi and cleared in onStop, so each start looks the view up
     * again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, and saved under
     * StatusText.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop; its doInBackground checks isCancelled between rows.
     */
    private CacheSyncTask cacheTask;

    /**
     * Maps RingtoneManager.TYPE_ALARM, TYPE_NOTIFICATION and TYPE_RINGTONE to their labels for
     * toast messages. Any other type throws IllegalArgumentException, and the callers here only
     * pass those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringResourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringResourceId);
    }

    /**
     * Receives the manager's outcomes. Loaded and expanded playlists replace the activity's list,
     * get the stored order and repeat off, and go to the service and adapter. "Not loaded"
     * triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dravolia.Radio255883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the audio service if it has none or the same one.
                boolean autoPlay = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist))
                );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                // We finally have a playlist. Get the live object.
                Playlist loadedPlaylist = Radio255883_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Repeat is forced to OFF here, whatever the REPEAT_MODE preference says.
                    // Order comes from getPlaylistMode, so a stored shuffle choice survives
                    // reloading.
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    // adoptPlaylist may already hand the list to the service while keeping its
                    // playing track; the autoPlay branch below sets it again with the player type.
                    adoptPlaylist(playlist);

                    refreshPlaylistView();

                    // A loaded playlist is written back to the manifest straight away.
                    savePlaylist();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        // If we're paused, blink the time
                        startTimeBlink();
                    }
                }

            }
            else if ("com.dravolia.Radio255883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There was no saved playlist, so expand the config files.
                expandPlaylist();
            }
            else if ("com.dravolia.Radio255883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without saving, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean autoPlay = (audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist))
                );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                // We finally have a playlist. Get the live object.
                Playlist loadedPlaylist = Radio255883_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    adoptPlaylist(playlist);

                    refreshPlaylistView();

                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when getCurrentPlaylist returned null, so the spinner never stays on
                // after an expansion reply.
                stopRefreshProgress();
            }
            else if ("com.dravolia.Radio255883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dravolia.Radio255883.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // handling, because only expansion shows the spinner.
                String receivedStatus = intent.getStringExtra("com.dravolia.PlaylistManager.extra.STATUS");
                if (receivedStatus != null) {
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(receivedStatus);
                    switch (pmStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        } // PlaylistManagerReceiver.onReceive()
    } // public class PlaylistManagerReceiver()

    // Pick text and icon colors for the music controls.
    private void applyThemeColor(int color) {
        // -1 means no content colour was supplied. The text colour is then taken from the toolbar
        // theme if that attribute resolves; if not, the previous value stays.
        if (color == -1) {
            // We have no content color, check for theme color.
            int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResourceId));
            }
        }
        else {
            textColor = color;
        }

        // themedColor is the theme's tint derived from textColor, or textColor itself when no
        // toolbar theme resolves. The views below are given textColor.
        themedColor = textColor;
        int themeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeResourceId), textColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN recolours only the icon's opaque pixels, so each button icon takes textColor
            // and keeps its shape.
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyThemeColor(Integer)

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means the swatch gave no toolbar colour, so the controls keep their background. The
        // accent colour then goes to applyThemeColor, where -1 again falls back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accentColor);
    } // onToolbarSwatchReady(Integer, Integer)

    /**
     * Builds share text as title, then album, artist and year in parentheses, then the uri when
     * shareable. Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"
     * and, for a shareable item, " " plus its uri. Without a title only the uri is used. The
     * result is always wrapped in the listening_to text.
     */
    private String buildListeningText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumInfo = album != null && album.length() > 0;
                boolean artistInfo = artist != null && artist.length() > 0;
                boolean yearInfo = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // never gets an empty "()".
                if (!albumInfo && !artistInfo && !yearInfo) {
                    // No extra info at all. Just use title.
                    listeningTo = title;
                }
                else {
                    // Start with title, then add the details in parentheses.
                    listeningTo = title + " (";
                    if (albumInfo) {
                        listeningTo += album;
                        // Is there also an artist?
                        if (artistInfo) {
                            listeningTo += ", " + artist;
                        }
                        // Is there also a year?
                        if (yearInfo) {
                            listeningTo += ", " + year;
                        }
                    }
                    else {
                        if (artistInfo) {
                            listeningTo += artist;
                            // Is there also a year?
                            if (yearInfo) {
                                listeningTo += ", " + year;
                            }
                        }
                        else {
                            if (yearInfo) {
                                listeningTo += year;
                            }
                        }
                    }
                    listeningTo += ")";
                }
                // Do we have a URL to add?
                if (audioItem.isShareable()) {
                    // The space separates the uri from any text before it; a result holding only
                    // the uri gets no leading space.
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            }
            else {
                // No title; use the URL, if any.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }

        // Wrap in the listening-to text.
        listeningTo = getString(R.string.listening_to, listeningTo);

        return listeningTo;
    } // buildListeningText()

    /**
     * Set to the display rotation in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with "material" as its key.
        return appChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent class names come from a string-array resource rather than from code.
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fill in the title, artist, album and other details.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);

                            // The restored scroll offset is posted so it is applied after the
                            // dialog has laid out its text; scrolling earlier would be clamped to
                            // an empty view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Copied into a final local so the callbacks and Runnables below see this item
                // even after pendingTrackInfoItem is cleared.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only if its uri differs from the last one that
                        // produced no info. For the same uri the empty result is shown directly,
                        // with no network request.
                        if (isNewPageHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            // Kick off Async Task to get TrackInfo
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else {
                            // Show unknown status and quit.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        // Kick off Async Task to get TrackInfo
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset items are read through a file descriptor. Their path is joined to
                        // the playlist folder, so folder "music" and uri "a.mp3" open
                        // "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String fromUri = item.uri;
                                String folderPrefix = playlist != null ? playlist.folder : null;
                                if (folderPrefix != null && !"".equals(folderPrefix)) {
                                    fromUri = folderPrefix + "/" + fromUri;
                                }
                                // openFd throws IOException if the asset is missing or stored
                                // compressed, which leads to the catch below.
                                AssetFileDescriptor afd = getAssets().openFd(fromUri);
                                assetTask.execute(afd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    // The empty result is posted, so the info dialog replaces the
                                    // progress one after this onPrepareDialog call has returned.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Any item that is neither a live stream nor an asset is looked up
                            // over http by its uri.
                            HttpInfoTask httpTask = new HttpInfoTask(callback);
                            trackInfoTask = httpTask;
                            httpTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is removed in a posted
                    // Runnable, after this prepare call has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;

            default:
                break;

        } // switch (id)

    } // onPrepareDialog()

    // Show the track info dialog for the given item and stream details.
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // Compared by reference with TrackInfo2.empty(), so only that object marks a
                    // stream uri as bad and stops later lookups for it.
                    if (info == TrackInfo2.empty() && isNewPageHtml(item.uri)) {
                        lastBadPageHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * For real stream info the title gains the stream title after a blank line; for example
     * "Station" and "Now" give "Station", an empty line, then "Now". The trackInfoShoutcast text
     * lists status, listeners, peak, maximum and bitrate on separate lines. Artist, album and year
     * are always cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Brings the cache service's rows for this playlist into line with the files on disk and the
     * service's playback state, then redraws the list if anything changed. It reads everything
     * through its activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio255883 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            final Playlist playlist = activity.playlist;
            // With no playlist or no bound cache service nothing is checked and false is returned,
            // so no redraw follows.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // Get audio item that is currently playing, if any.
                if (activity.audioService != null) {
                    final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the one playing, currentItem is AudioItem.empty().
                    // isCurrentItem only matters together with isPlaylistPlaying, which is then
                    // false.
                    AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        CacheItem cacheItem;

                        // Is there an existing cacheItem for this one?
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A row flagged as downloaded loses the flag if caching is off or its
                            // file is gone. A row in DOWNLOADED state without the flag regains it
                            // if its file is still there, or drops back to NONE.
                            if (cacheItem.downloaded) {
                                // Drop cached rows whose file is gone or when caching is off.
                                if (!(cachingEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                            }
                            else {
                                // Update status for rows that were previously downloaded.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        // Previously downloaded file and it's still good.
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        // file is gone or caching turned off
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            // The state is read from the cacheItem fetched above, before or after
                            // the setDownloaded and setStatus calls depending on what getItem
                            // returns.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads resume only when auto-download is on, and only for
                            // downloadable non-stream items.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Resume queued download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrentItem)) {
                                // Not the current song, or the playlist isn't playing: mark as stopped.
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Make sure the current item stays marked as streaming, playing or paused.
                        if (isPlaylistPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }

                    } // for (int i = 0; ...
                }
                else {
                    // Just process the rows in the manifest for the loaded playlist.
                    int count = activity.playlist.size();
                    // Without the audio service only the downloaded flag and state are reconciled.
                    // Rows that are already consistent hit continue and do not set changed.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        CacheItem cacheItem;

                        // Is there an existing cacheItem for this one?
                        if (activity.audioCacheService.isTracked(fromUri)) {
                            cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.downloaded) {
                                if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(fromUri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                    // Previously downloaded file and it's still good.
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                }
                                else {
                                    // file is gone or caching turned off
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    } // for (int i = 0; ...
                }
            }

            // The boolean is boxed to Boolean for the raw AsyncTask; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = ((Boolean) result);
            // Only refresh adapter.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // class CacheSyncTask

    /**
     * Intent extra naming the track to play at launch; onCreate reads it only on first creation.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, because the expanded list replaces the
                // adapter's data and refreshPlaylistView scrolls back to the saved row.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                String listeningTo = "";
                AudioItem audioItem;
                // Only an active service supplies text. Its no_track placeholder is ignored, and
                // the uri is added only for shareable items.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    listeningTo = buildListeningText(audioItem);
                }

                // But make sure we're not sharing blank.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                Playlist.PlaylistOrder newMode = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            case R.id.shuffle_mode_on:
                newMode = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(newMode, null);
                break;

            default:
                break;
        }

        // If we can't handle this item, maybe the superclass can.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;

    } // onOptionsItemSelected()

    /**
     * The playlist index is set before anything else, so it is recorded even when the adapter has
     * no item there and the method returns early.
     */
    private void playTrack(int index) {
        // Set the playlist index so we can restore to the right position if we configuration change.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Convert index to item, if possible.
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        // The service receives the latest playlist before the play intent. The same intent is then
        // used to bind if no connection exists yet, and the connection handler updates the
        // controls.
        if (audioService != null) {
            // Make sure audioService has latest version of playlist before we do anything.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Tell service to start playing.
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dravolia.extra.TRACK_INDEX", index);
            startService(intent);

            // Did we need to bind to the service, or reconnect with an already bound one?
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    } // playTrack(Integer)

    // Hand the playlist to the audioService, keeping its current track where possible.
    private void adoptPlaylist(Playlist aPlaylist) {
        // Needs both a service and a playlist; otherwise the service keeps whatever playlist it
        // has.
        if (audioService == null || aPlaylist == null) {
            return;
        }

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            // Is the audioService not holding our own playlist?
            if (!currentPlaylist.matches(playlist)) {
                // Only take over a playlist that matches the one in the service.
                if (!currentPlaylist.isSamePlaylist(aPlaylist)) {
                    return;
                }

                // Do we have a current item index and is that item playing currently?
                int matchingIndex = currentPlaylist.getCurrentIndex();
                // Example: the service's current index is 4, but row 4 is no longer the playing
                // item. The new playlist is searched for the item, then for its uri, and the index
                // is set only if the result is valid.
                if (matchingIndex == -1
                        || !AudioItem.areSame(currentPlaylist.getItem(matchingIndex), audioService.getCurrentItem())) {
                    // Search for the playing item in the new playlist, because its index may have moved.
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        matchingIndex = aPlaylist.indexOf(playingItem);
                        // If not found, try to locate the item by url
                        if (matchingIndex == -1) {
                            matchingIndex = aPlaylist.indexOfUri(playingItem.uri);
                        }
                    }
                    else {
                        matchingIndex = -1;
                    }
                }

                if (aPlaylist.isValidIndex(matchingIndex)) {
                    aPlaylist.setCurrentIndex(matchingIndex);
                }
            }
            // The new playlist copies the service's player state, so the list shows the right
            // indicator for the current row.
            aPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(aPlaylist);
        audioService.playerType = 3;
    } // adoptPlaylist()

    /**
     * True whenever the service's playlist is the same as this activity's, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the which argument; back or
     * outside-touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then asks for the write-settings grant. OK opens the system screen for
     * this package with request code 50, and onActivityResult resumes. Negative or cancel clears
     * both pending fields.
     */
    private void requestWriteSettingsPermission(int intentType, int index) {
        pendingRingtoneType = intentType;
        pendingItemIndex = index;

        String explain = getString(R.string.write_settings_permission_request);
        showConfirmDialog(explain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dravolia"));
                        startActivityForResult(intent, PERMISSION_CHANGE_SETTINGS_REQUEST);
                        break;

                    default: // Negative or other button
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    } // requestWriteSettingsPermission()

    /**
     * Stores the request, then checks the storage permission. If it is missing, either a rationale
     * dialog or the system prompt follows, using the group id as request code, and
     * onRequestPermissionsResult completes the work. If it is granted, the group id is mapped to a
     * RingtoneManager type and the request is cleared.
     */
    private void setRingtoneWithPermission(int intentType, int index) {
        // Save the pendingRequest
        pendingRingtoneType = intentType;
        pendingItemIndex = index;

        // Make request to write external storage.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explain = getString(R.string.file_save_permission_request);
                showConfirmDialog(explain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingRingtoneType as read at click time, which still
                                // holds the group id stored above unless it was cleared in the
                                // meantime.
                                ActivityCompat.requestPermissions(Radio255883.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            default: // Negative or other button
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, intentType);
            return;
        }

        switch (intentType) {
            case CONTEXT_MENU_ALARM_SOUND:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_RINGTONE:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;

            default:
                break;
        }

        // Clear the pendingRequest, as we've performed the task.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    } // setRingtoneWithPermission()

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the file must exist at
     * the service's cache path. It runs on the CacheSyncTask worker thread.
     */
    private boolean isCachedFile(String url) {
        if (audioCacheService == null) {
            return false;
        }
        if (url == null || url.length() == 0) {
            return false;
        }

        String localUri = audioCacheService.getCachePath(url);
        return new File(localUri).exists();
    }

    /**
     * False for null, and false for the uri that last produced no info; any other uri may be
     * queried.
     */
    private boolean isNewPageHtml(String pageHtml) {
        return (pageHtml != null && !pageHtml.equals(lastBadPageHtml));
    }

    /**
     * Each check that fails shows its own toast and stops: storage not mounted, no playlist,
     * invalid row, live stream, or a ringtone on a device without telephony. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int index, int type) {
        AudioItem audioItem = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Make sure user is not trying to use a live stream
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Make sure user isn't trying to set the ringtone when they don't have a phone...
                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start service to do ringtone processing
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    } // setRingtoneFromItem()

    // Instruct the PlaylistManagerService to expand the playlist configuration files.
    private void expandPlaylist() {
        // Sends a new playlist built from the same path, order and repeat settings as onCreate,
        // plus the four array ids and the manifest name. The manager is asked to save after
        // expanding, and the reply arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.dravolia.Radio255883.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio255883_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager's static playlist is set before the service starts, so expansion works on
        // this activity's path and settings.
        Radio255883_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dravolia.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255883_track_files);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255883_track_titles);
        intent.putExtra("com.dravolia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255883_track_descriptions);
        intent.putExtra("com.dravolia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255883_track_types);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", FILES_NAME);
        intent.putExtra("com.dravolia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    // Tell service to save playlist manifest one more time.
    private void savePlaylist() {
        Intent intent = new Intent("com.dravolia.Radio255883.PlaylistManager.action.SAVE", null, this, Radio255883_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", FILES_NAME);

        // The manager saves whatever is in its static slot, so it is pointed at this activity's
        // playlist before the intent is sent.
        Radio255883_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Tell service to start loading playlist from manifest
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.dravolia.Radio255883.PlaylistManager.action.LOAD", null, this, Radio255883_PlaylistManager.class);
        intent.putExtra("com.dravolia.PlaylistManager.extra.FILENAME", FILES_NAME);

        // The max age goes to the manager with the load request: 0 after restored track info,
        // otherwise 86,400,000 ms.
        intent.putExtra("com.dravolia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private boolean canWriteSettings() {
        // Is permission not applicable?
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone. PHONE_TYPE_NONE is what a device
        // without telephony reports, and that hides the ringtone entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start service to do work.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dravolia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle status
                Playlist.PlaylistOrder mode = getPlaylistMode();
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    // Currently sequential. Change to shuffle.
                    mode = Playlist.PlaylistOrder.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    mode = Playlist.PlaylistOrder.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Rotation is OFF, ONE_TRACK, ALL_TRACKS
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        // off -> ONE_TRACK
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // single -> ALL_TRACKS
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // all -> OFF
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    } // onClick(View)

    // Stop blinking and leave the time visible.
    private void stopTimeBlink() {
        // Needs the time view as well as the helper, because stopping must also make the view
        // visible again; otherwise a blink could stop while the view is hidden.
        if (timeBlinkHelper != null && timeCurrentView != null) {
            timeBlinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        // Started when the service reports Paused, so the elapsed time flashes while playback is
        // paused.
        if (timeBlinkHelper != null) {
            timeBlinkHelper.start();
        }
    }

    /**
     * Starts false, so the first tick hides the time and the next one shows it.
     */
    private boolean timeBlinkOn = false;

    // Toggles the time view's visibility on each tick.
    private BlinkTimer timeBlinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Created with the activity on its main thread; the dialog Runnables in showTrackInfo and
     * onPrepareDialog are posted to it.
     */
    private final Handler handler = new Handler();

    // Polls the audioService for the current position once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 sets the seek bar to -1 and shows "0:00"; any other value
                    // is shown as formatted time.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // It reschedules itself only while the service is playing, so polling ends on
                    // its own after pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    }; // Runnable progressRunnable

    /**
     * Looks up the seek bar if needed, then zeroes it and the time, for a stopped player.
     */
    private void resetPlaybackUi() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updateNowPlayingUi() {
        // Nothing changes unless the service is holding this activity's playlist.
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.isActive()) {
            // Make sure track title has been set
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            // The first poll is scheduled one second ahead (1000 ms); progressRunnable then keeps
            // rescheduling while playback lasts.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so the text is kept even when the title
        // view cannot be found.
        statusText = text;

        // Do we have a cached layout object? If not, get one and cache it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        // If we retrieved one, use it.
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // Do we have a cached layout object? If not, get one and cache it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        // If we retrieved one, use it.
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Show or hide playing or paused button.
    private void updatePlayPauseButtons(boolean isPlayingOrPreparing) {
        // Pause is shown only when the service is playing or preparing and holds this playlist; in
        // every other case play is shown.
        boolean isPlaylistPlaying = isPlayingOrPreparing && isPlaylistPlaying();
        // Set appropriate image for player state.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Do we have a cached layout object? If not, get one and cache it.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        // If we retrieved one, use it.
        if (pauseButton != null) {
            if (isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The repeat mode is applied to the service and the local playlist, then stored as
     * REPEAT_MODE, which the repeat button reads to pick the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast, if they provided a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The order is set on both the local playlist and the service's playlist, which may be
     * different objects. It is stored as PLAYLIST_MODE, which getPlaylistMode reads first, so the
     * choice outlives later reloads.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String message) {
        if (playlist != null) {
            playlist.order = playlistOrder;
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.order = playlistOrder;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }

        // Show toast, if they provided a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Create the toast once, then reuse it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Services
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dravolia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.broadcast.STATE_CHANGED");
            filter.addAction("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravolia.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravolia.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravolia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravolia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.Radio255883.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravolia.Radio255883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravolia.Radio255883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravolia.Radio255883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravolia.Radio255883.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    } // onStart()

    @Override
    protected void onStop() {
        super.onStop();

        // Do not save playlist if it is being saved or expanded, or not expandable
        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, because that run already ends in a
            // save.
            if (!Radio255883_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that was requested but has not connected yet is unbound too, because bindService
        // was already called.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        stopTimeBlink();

        // Deregister the receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes each start look them up again, and makes updateNowPlayingUi
        // refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    private AudioCacheCallbacks cacheServiceHandle;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dravolia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dravolia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * With the menu built, the refresh item shows a spinner layout. Without it, the request is
     * stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            // Wait for OnCreateOptionsMenu's callback to start the progress bar
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner if the menu exists and always drops any stored request, so the spinner is
     * not started later by a stale flag.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // We're not waiting for the menu callback anymore
        startProgressWhenReady = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Remember playlist position so user doesn't lose her place.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Do we show a list or start loading a saved one?
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio255883_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L); // 24 hours
            }
        }
    } // onRestart()

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and later
     * only swaps its playlist. Then it scrolls to the saved row and runs any one-shot autoplay
     * that the service's state allows.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Now we've got a playlist. Hand it to the adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255883));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to restored list index, if available.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX, 0 /*default*/);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Play a requested track once, and then disable autoplay.
            if (autoPlayTrack >= 0) {
                // Play if the audioService is stopped, or paused in another list.
                boolean autoPlayMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as the service connection: play only if the service is stopped, or
                // paused on another playlist, so nothing playing is interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayMatch)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                // Play if the audioService is stopped, or paused in another list.
                boolean autoPlayMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoPlayMatch)) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay request left, it returns before clearing autoPlayOnStart, which
                // is already false then.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Separate from the activity's own getPreferences file; it holds the REPEAT_MODE and
     * PLAYLIST_MODE choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SHARED_PREFERENCES_SETTINGS, Context.MODE_PRIVATE);
    }

    private static final String SHARED_PREFERENCES_SETTINGS = "com.dravolia.AudioActivity";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //
        // Save any data that we need to restore after configuration changes
        //
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPageHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Remember if the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    } // onSaveInstanceState(Bundle)

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Start with default menu defined in parent
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // item is already known non-null here, so this block sets the same action mode
                // again and adds the share icon.
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If something was happening while we were away from the activity, indicate that from the action bar
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu()


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The lookup task is cancelled and the service reference dropped before super.onDestroy,
        // so a late callback finds no task or service to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    } // onRestoreInstanceState()

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
