/*
 * Plays two-track station playlists through AudioService on Robolectric's media player, where each
 * stream lasts 2000 ms and takes 300 ms to prepare, and records every local broadcast as an
 * "ACTION extra" string in events. Commands go straight to onStartCommand and the main looper is
 * then idled, so state checks see the player's queued callbacks already run. The tests cover play,
 * transport commands, track completion, an address the player rejects and a play request for a
 * list that must first be loaded.
 */
package com.dravolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ONE = "http://localhost:8000/stream/one";
    private static final String TWO = "http://localhost:8000/stream/two";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private AudioService service;

    @Before
    public void startService() {
        // MediaInfo(2000, 300) is duration and preparation delay in milliseconds; send's 400 ms
        // idle outlasts the delay, and 2500 ms outlasts the whole track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(2000, 300));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(2000, 300));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.dravolia.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The first of STATE, NOW_PLAYING_TEXT and ERROR_MESSAGE that is present becomes
                // the event's suffix, giving for example "STATE_CHANGED Preparing" or a bare
                // "TRACK_CHANGED".
                String extra = intent.getStringExtra("com.dravolia.extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra("com.dravolia.extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");
                }
                events.add(intent.getAction().substring("com.dravolia.broadcast.".length())
                        + (extra != null ? " " + extra : ""));
            }
        }, filter);
        Intent start = new Intent("com.dravolia.audio.action.START", null, context, AudioService.class)
                .putExtra("com.dravolia.extra.PLAYER_TYPE", 3);
        // Created and given its START command once before every test, so each test starts from a
        // running service.
        service = Robolectric.buildService(AudioService.class, start).create().startCommand(0, 1).get();
    }

    private static Playlist station(String id, String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Station");
        // The owner class is what the notification's tap intent opens, as the first test checks.
        expander.ownerClassName = Radio255877.class.getName();
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "STREAM");
        // Titles are fixed to "One" and "Two", which become the now-playing text and the name in
        // the error message.
        return expander.expand(uris, new String[] {"One", "Two"}, new String[] {"", ""}, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent("com.dravolia.audio.action." + action, null, context, AudioService.class)
                .putExtra("com.dravolia.extra.TRACK_INDEX", index);
        // The start id is always 2; the 400 ms idle lets preparation finish so the service reaches
        // Playing before the caller checks.
        service.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void playGoesThroughPreparingToPlayingAndShowsTheStationInTheNotification() {
        service.setPlaylist(station("Radio255877/list", ONE, TWO));
        send("PLAY", 1);

        // The track changes first, then preparation starts, then the title is announced, then
        // Playing.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Two",
                "STATE_CHANGED Playing"), events);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(Radio255877.class.getName(), open.getComponent().getClassName());
        // The tap reopens the owner with the index to play and a flag marking that it came from
        // the notification.
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseStopNextAndPreviousFollowTheRepeatMode() {
        Playlist list = station("Radio255877/list", ONE, TWO);
        service.setPlaylist(list);
        // -1 leaves the track to the service; the later NEXT reaching index 1 shows it played
        // index 0.
        send("PLAY", -1);
        send("PAUSE", 0);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        send("PLAY", -1);
        assertTrue(service.isPlaying());

        send("NEXT", 0);
        assertEquals(1, list.getCurrentIndex());
        send("NEXT", 0);
        assertEquals(1, list.getCurrentIndex()); // repeat OFF stays on the last track
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps forward from 1 to 0, and PREVIOUS wraps back from 0 to 1.
        send("NEXT", 0);
        assertEquals(0, list.getCurrentIndex());
        send("PREVIOUS", 0);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(TWO, service.getCurrentItem().uri);

        send("STOP", 0);
        assertTrue(service.isStopped());
        // After STOP the text falls back to the no_track string.
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void aCompletedTrackAdvancesPerRepeatMode() {
        Playlist list = station("Radio255877/list", ONE, TWO);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(list);
        send("PLAY", 1);
        // 2500 ms covers the 300 ms preparation plus the 2000 ms track, so completion has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // With ALL_TRACKS, completing the last track moves to index 0 and keeps playing; with OFF
        // below, the same completion stops the service.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        list.repeatMode = Playlist.RepeatMode.OFF;
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(service.isStopped());
    }

    @Test
    public void anAddressThePlayerCannotOpenEndsStoppedWithAnError() {
        String bad = "http://localhost:8000/stream/refused";
        // setDataSource for this address throws, so playback fails before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("refused"));
        service.setPlaylist(station("Radio255877/list", bad));
        send("PLAY", 0);

        assertTrue(service.isStopped());
        // Only the last two events are checked, so whatever came before the failure is not pinned
        // down; Stopped comes before the error.
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));
        assertEquals("ERROR " + context.getString(R.string.audio_error_cannot_play, "One"),
                events.get(events.size() - 1));
    }

    @Test
    public void playOfAnotherListLoadsItAndStartsOnceTheManagerDeliversIt() throws InterruptedException {
        service.setPlaylist(station("Radio255877/list", ONE));
        Intent load = new Intent("load", null, context, Radio255877_PlaylistManager.class);
        // A PLAYLIST_ID other than the held list's, together with a PendingIntent that starts the
        // station's playlist manager.
        Intent play = new Intent("com.dravolia.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.dravolia.extra.TRACK_INDEX", 1)
                .putExtra("com.dravolia.extra.PLAYLIST_ID", "Radio255878/list")
                .putExtra("com.dravolia.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 2);
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Nothing plays until the list arrives.
        assertTrue(service.isStopped());

        // onPlaylistLoaded is static and called from another thread, as a manager's worker would;
        // the main looper is idled afterwards for the switch and the 300 ms preparation.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(station("Radio255878/list", ONE, TWO)));
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        assertEquals("Radio255878/list", service.getPlaylist().id);
        assertTrue(service.isPlaying());
        // The requested index 1 is applied to the new list, so its second stream plays.
        assertEquals(TWO, service.getCurrentItem().uri);
    }
}
