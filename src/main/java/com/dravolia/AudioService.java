/*
 * Plays as both a started and a bound service. Commands arrive as intent actions in onStartCommand
 * and map to play, pause, stop or skip, while managers on worker threads hand in playlists through
 * the static instance, posted to the main thread. A PLAY for a list that is not held sends that
 * list's load PendingIntent and remembers the track, and setPlaylist starts it when the list
 * arrives. startTrack builds a fresh MediaPlayer per track and prepares it asynchronously, and
 * every player listener ignores a player that has since been replaced. Every state change goes
 * through setState, which mirrors it into the playlist, broadcasts it, and moves the notification
 * into or out of the foreground.
 */
package com.dravolia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/** Plays a station's playlist with MediaPlayer, in the foreground while a track plays. */
public class AudioService extends Service {

    /**
     * Stopped also means no track is loaded; Preparing lasts from startTrack until onPrepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String EXTRA_PLAYER_TYPE = "com.dravolia.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.dravolia.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.dravolia.extra.PLAYLIST_ID";
    /**
     * Extra holding a PendingIntent that asks the list's manager to load it; play sends it for a
     * list that is not held.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dravolia.extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The live instance, for the managers' worker threads. */
    private static volatile AudioService instance;

    /**
     * Taken from each command's PLAYER_TYPE extra and kept when the extra is absent; it is echoed
     * in every STATE_CHANGED broadcast.
     */
    public int playerType;

    /**
     * Bound to the main looper, so the ticker runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever no track is loaded; it is replaced, never reused, for each new track.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean cacheEnabled;
    /** A PLAY that waits for its playlist to be loaded. */
    private String awaitedPlaylistId;
    /**
     * Meaningful only while awaitedPlaylistId is set; -1 means the list's current track.
     */
    private int awaitedTrackIndex;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the state leaves Playing; setState posts it again on
            // the next Playing.
            if (state == PlayerState.Playing) {
                send(new Intent("com.dravolia.broadcast.POSITION_CHANGED")
                        .putExtra("com.dravolia.extra.SEEK_POSITION", getPosition()));
                // Sends the position once a second, in milliseconds as MediaPlayer reports it.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, so worker threads never reach an instance whose channel does not exist
        // yet.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first; playlist posts from onPlaylistLoaded use their own Handler, so they are
        // not removed below and instead find no instance.
        instance = null;
        // Drops the ticker and any other pending post on this handler.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and intents without an action are ignored.
        if (intent != null && intent.getAction() != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // PAUSE while Preparing, Paused or Stopped does nothing. player is never null
                // while the state is Playing, because Playing is only set with a live player.
                if (state == PlayerState.Playing) {
                    player.pause();
                    setState(PlayerState.Paused);
                }
            } else if (getStopAction().equals(action)) {
                resetPlayer();
            } else if (getPreviousAction().equals(action)) {
                skip(false);
            } else if (getNextAction().equals(action)) {
                skip(true);
            }
            // ACTION_START only starts the service for binding.
        }
        // The system does not recreate the service after killing its process; it waits for the
        // next command.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds p; when a PLAY waits for this list, its track starts now. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        // A list with another id, or any list when none is awaited, is only held and nothing
        // starts.
        if (p != null && p.id != null && p.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            // Must follow the assignment, because playTrack reads the newly held list.
            playTrack(awaitedTrackIndex);
        }
    }

    /** With false (all radio screens) AudioCacheService is neither read nor written. */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public int getPosition() {
        // -1 while Preparing or Stopped.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return isActive() && currentItem != null && currentItem.type.isLiveStream();
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    public String getNowPlayingText() {
        return isActive() && currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        // Without a held list the mode is dropped, not kept for the next list.
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /** Stops the current track; it starts again from 0. */
    public void resetPlayer() {
        releasePlayer();
        currentItem = null;
        // Stopping while already Stopped sends no second STATE_CHANGED.
        if (state != PlayerState.Stopped) {
            setState(PlayerState.Stopped);
        }
    }

    public String getPlayAction() {
        return "com.dravolia.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.dravolia.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.dravolia.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.dravolia.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.dravolia.audio.action.NEXT";
    }

    /** Called by a manager's worker thread: a held or awaited list with p's id is replaced by p. */
    public static void onPlaylistLoaded(final Playlist p) {
        // A null list, or no running service, ends here without posting.
        if (p == null || instance == null) {
            return;
        }
        // Moves to the main thread, where commands and player callbacks also change the service's
        // fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // instance is read again, because the service may have been destroyed between the
                // post and this run.
                AudioService service = instance;
                if (service != null && (p.isSamePlaylist(service.playlist)
                        || (p.id != null && p.id.equals(service.awaitedPlaylistId)))) {
                    // Carries the loaded track over to its place in the new list; when indexOf
                    // gives a negative index, p keeps its own current index.
                    int index = p.indexOf(service.currentItem);
                    if (index >= 0) {
                        p.setCurrentIndex(index);
                    }
                    // p takes over the live state, so readers of the list see the same state as
                    // the service.
                    p.playerState = service.state;
                    // If p is the awaited list, setPlaylist also starts the track that was
                    // waiting.
                    service.setPlaylist(p);
                }
            }
        });
    }

    /** Called by a manager's worker thread with the expanded list: adopted as a loaded one is. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the held list has id "A" and a PLAY names "B", so B's load is requested and
        // this PLAY ends. A PLAY naming "A", or naming no list, plays from the held list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Not the held list: ask its manager to load it; setPlaylist starts the track.
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load PendingIntent the PLAY is dropped and nothing is remembered.
            if (load != null) {
                try {
                    // Only one PLAY waits at a time; a later PLAY for another list overwrites this
                    // one.
                    awaitedPlaylistId = playlistId;
                    awaitedTrackIndex = index;
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent means no list will come, so nothing is awaited.
                    awaitedPlaylistId = null;
                }
            }
            return;
        }
        playTrack(index);
    }

    /** Plays track index of the held list; -1 is the current track or the first. */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: with current index 3, an index of -1 plays track 3; with current index -1,
            // track 0 plays.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        // The same track already loaded is not restarted: a paused one resumes, and a preparing or
        // playing one is left alone.
        if (player != null && currentItem != null && currentItem.isSameTrack(playlist.getItem(index))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack();
    }

    private void skip(boolean forward) {
        if (playlist == null) {
            return;
        }
        // Compared afterwards: when next or previous leave the index where it was, nothing is sent
        // or started.
        int before = playlist.getCurrentIndex();
        if (forward) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        } else {
            playlist.previous();
        }
        if (playlist.getCurrentIndex() == before) {
            return;
        }
        // While Stopped, a skip only moves the index and tells the screens; playback does not
        // start.
        if (state == PlayerState.Stopped) {
            send(new Intent("com.dravolia.broadcast.TRACK_CHANGED"));
        } else {
            startTrack();
        }
    }

    private void onTrackCompleted() {
        Playlist p = playlist;
        // Playback ends only for a SEQUENTIAL list with repeat OFF on its last track. Example: a
        // 5-track list at index 4 stops, while at index 3 it moves to 4; any other order or repeat
        // mode keeps going.
        if (p == null || (p.repeatMode == Playlist.RepeatMode.OFF && p.order == Playlist.PlaylistOrder.SEQUENTIAL
                && p.getCurrentIndex() >= p.size() - 1)) {
            resetPlayer();
            return;
        }
        // ONE_TRACK keeps the index, so startTrack replays the same item.
        if (p.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            p.next(Playlist.AdvanceReason.MANUAL);
        }
        startTrack();
    }

    /** Prepares the playlist's current item asynchronously; Playing follows onPrepared. */
    private void startTrack() {
        // A list with no current item stops playback instead of starting one.
        final AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            resetPlayer();
            return;
        }
        // The old player is released before the new one is stored, so at most one MediaPlayer
        // exists.
        releasePlayer();
        currentItem = item;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake during playback; MediaPlayer needs the WAKE_LOCK permission for
        // this.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer prepared) {
                // Callbacks from a player already replaced by a later startTrack, or released, are
                // ignored; the completion and error listeners below make the same check.
                if (prepared == player) {
                    prepared.start();
                    setState(PlayerState.Playing);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completed) {
                if (completed == player) {
                    onTrackCompleted();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer failed, int what, int extra) {
                if (failed == player) {
                    fail(item);
                }
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        // TRACK_CHANGED, the Preparing state and the new title go out before the source is set, so
        // screens show the track while it prepares even if preparing then fails.
        send(new Intent("com.dravolia.broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        send(new Intent("com.dravolia.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.dravolia.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist's folder: folder "music" with uri
                // "a.mp3" opens "music/a.mp3". The player does not depend on the descriptor
                // staying open, so it is closed right after setDataSource.
                try (AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri)) {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                mp.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError later ends the Preparing state.
            mp.prepareAsync();
        } catch (Exception e) {
            // IOException, or a source the player refuses (IllegalArgument/State, Security).
            fail(item);
        }
    }

    /** Ends in Stopped, then reports the error, so the screen keeps showing the message. */
    private void fail(AudioItem item) {
        resetPlayer();
        // Uses the title of the item captured when the track started, since resetPlayer has
        // already cleared currentItem.
        send(new Intent("com.dravolia.broadcast.ERROR").putExtra("com.dravolia.extra.ERROR_MESSAGE",
                getString(R.string.audio_error_cannot_play, item.title)));
    }

    private void releasePlayer() {
        // The ticker is cancelled together with the player, so no position is read from a released
        // player.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The held list mirrors every state, so its playerState follows the service.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent("com.dravolia.broadcast.STATE_CHANGED")
                .putExtra("com.dravolia.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // stopForeground(true) removes the notification; no notification is built for Stopped.
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
            return;
        }
        Notification notification = buildNotification();
        if (newState == PlayerState.Paused) {
            // Paused leaves the foreground but keeps the notification, then reposts it with the
            // play button and without the ongoing flag, so the user can dismiss it.
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media-playback type is passed, and the platform requires the
            // service to declare that type.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        if (newState == PlayerState.Playing) {
            // Removed before posting, so repeated Playing states never run two tickers at once.
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
    }

    private void send(Intent broadcast) {
        // Every local broadcast carries CATEGORY_DEFAULT, so a receiving filter must list that
        // category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Title, pause/play and stop; a tap opens the playlist's screen on the current track. */
    private Notification buildNotification() {
        // FLAG_IMMUTABLE exists only from Android 6; on earlier versions the flag word is 0.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        String owner = playlist != null ? playlist.ownerClassName : null;
        // Example: package com.dravolia and list id "Station/1" give owner com.dravolia.Station.
        // An id with no '/', or one starting with '/', leaves the notification without a content
        // intent.
        if (owner == null && playlist != null && playlist.id != null && playlist.id.indexOf('/') > 0) {
            // Lists built by a manager carry no owner; a station's list id starts with its screen's name.
            owner = getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/'));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : null)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(state != PlayerState.Paused);
        if (owner != null) {
            // CLEAR_TOP brings an existing instance of the screen forward; AutoPlayTrack carries
            // the current index and fromNotification marks where the start came from.
            Intent open = new Intent().setClassName(this, owner)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("AutoPlayTrack", playlist.getCurrentIndex())
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT updates the extras of the one existing
            // PendingIntent, so a tap always carries the latest track index.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
        boolean paused = state == PlayerState.Paused;
        // When Paused, the first action shows play and sends PLAY; in any other state it shows
        // pause and sends PAUSE. A PLAY carries no index or list id, so play falls through to
        // playTrack(-1) and resumes the paused track. Request codes 1 and 2 keep the two service
        // intents apart.
        builder.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                getString(paused ? R.string.cd_play : R.string.cd_pause),
                PendingIntent.getService(this, 1, new Intent(paused ? getPlayAction() : getPauseAction(),
                        null, this, AudioService.class), immutable));
        builder.addAction(android.R.drawable.ic_delete, getString(R.string.cd_stop),
                PendingIntent.getService(this, 2, new Intent(getStopAction(), null, this, AudioService.class), immutable));
        return builder.build();
    }
}
