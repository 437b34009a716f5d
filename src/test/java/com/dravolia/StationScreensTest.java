/*
 * Runs the same screen checks on each of eight stations; before every test a fresh StationRunner
 * starts the station with its own server and AudioService. The tests act on the screen as a user
 * would: they click rows and buttons, build row context menus and pass views to the screen's click
 * handler. Then runner.waitFor pumps work until the service and the screen reach the expected
 * state, since playback and lookups finish off the test thread. expandable marks the stations
 * whose list is a .pls fetched from the server and replaced by its streams.
 */
package com.dravolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The jobs of every station screen, each station started as the launcher does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreensTest {

    /** One row a station: name, expandable (.pls list). */
    @Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // The flag decides which branch
        // listComesFromTheStationDataAndRefreshExpandsTheExpandableOnes checks.
        return Arrays.asList(new Object[][] {
                {"Radio255877", false},
                {"Radio255878", true},
                {"Radio255879", false},
                {"Radio255880", true},
                {"Radio255881", false},
                {"Radio255882", true},
                {"Radio255883", false},
                {"Radio255884", true},
        });
    }

    private final String station;
    private final boolean expandable;
    /**
     * The shuffle test replaces runner, service and screen by calling start() again, so the fields
     * always refer to the newest station.
     */
    private StationRunner runner;
    private AudioService service;
    private Activity screen;

    public StationScreensTest(String station, boolean expandable) {
        this.station = station;
        this.expandable = expandable;
    }

    @Before
    public void start() throws Exception {
        runner = new StationRunner(station);
        service = runner.service;
        screen = runner.launch(station);
        // Later tests use rows 0 and 1, so setup waits until the adapter has at least two items.
        runner.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 1);
    }

    @After
    public void stop() {
        // runner stays null if the StationRunner constructor threw, for example when port 8000
        // stayed busy.
        if (runner != null) {
            runner.stop();
        }
    }

    @Test
    public void openingShowsTracksAndPlaysTrackZero() throws Exception {
        // The screen shows the state once the service's broadcast has reached it.
        runner.waitFor(() -> service.getState() == AudioService.PlayerState.Playing
                && ((ImageView) row(0).findViewById(R.id.row_state)).getDrawable() != null);
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        assertTrue(adapter.getItemCount() > 1);
        assertEquals(adapter.getItem(0).title, ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertTrue(AudioItem.areSame(adapter.getItem(0), service.getCurrentItem()));
        // Only the current row carries a state icon, so row 1's image must be empty while row 0
        // plays.
        assertNull(((ImageView) row(1).findViewById(R.id.row_state)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(service.getNowPlayingText().length() > 0);
        // The now-playing text must be nonempty and shown unchanged in track_title.
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
    }

    @Test
    public void tappingRowPlaysItThenPauseBlinksAndStopClears() throws Exception {
        runner.waitFor(() -> service.getState() == AudioService.PlayerState.Playing);
        AudioItem second = ((PlaylistAdapter) list().getAdapter()).getItem(1);
        // A tap on row 1 must switch playback to the second item; the wait checks both isPlaying
        // and the current item.
        row(1).performClick();
        runner.waitFor(() -> service.isPlaying() && AudioItem.areSame(second, service.getCurrentItem()));

        screen.findViewById(R.id.pause).performClick();
        runner.waitFor(() -> service.getState() == AudioService.PlayerState.Paused);
        // With playback paused, 600 ms of looper time is expected to leave the clock in its hidden
        // phase, with play shown in place of pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        runner.waitFor(() -> service.getState() == AudioService.PlayerState.Stopped);
        // Stop clears the title and resets the clock to 0:00, visible again.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void autoPlayStartsOnlyOnAFreshLaunchAndInterruptsNothing() throws Exception {
        runner.waitFor(() -> service.getState() == AudioService.PlayerState.Playing);
        AudioItem second = ((PlaylistAdapter) list().getAdapter()).getItem(1);
        row(1).performClick();
        runner.waitFor(() -> service.isPlaying() && AudioItem.areSame(second, service.getCurrentItem()));
        // Launched again while its list plays, the station leaves it playing.
        screen = runner.launch(station);
        runner.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 1);
        // The relaunch must leave the second track playing rather than auto-playing track 0.
        assertTrue(service.isPlaying() && AudioItem.areSame(second, service.getCurrentItem()));

        // A requested track plays on a fresh launch, but not again when the screen is recreated.
        screen.findViewById(R.id.stop).performClick();
        runner.waitFor(() -> service.isStopped());
        // A new activity from the same intent plus AutoPlayTrack 1, acting as a fresh launch that
        // asks for the second track.
        ActivityController<? extends Activity> requested = Robolectric.buildActivity(
                screen.getClass(), new Intent(screen.getIntent()).putExtra("AutoPlayTrack", 1)).setup();
        screen = requested.get();
        runner.waitFor(() -> service.isPlaying() && AudioItem.areSame(second, service.getCurrentItem()));
        screen.findViewById(R.id.stop).performClick();
        runner.waitFor(() -> service.isStopped());
        // recreate() keeps the same intent, extra included, and the recreated screen must not
        // start that track again.
        screen = requested.recreate().get();
        runner.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 1);
        // One more run, so any start the recreated screen sent would be delivered before the
        // check.
        runner.run();
        assertTrue(service.isStopped());
    }

    @Test
    public void trackInfoShowsStatisticsAndHandlesAnUnusablePageAndAnUnreachableHost() throws Exception {
        // Statistics for the server to report; the expected dialog text below quotes 50 and 64
        // back.
        runner.server.setMaxListeners(50);
        runner.server.setBitrate(64);
        Dialog info;
        // The open stream counts as one listener while the lookup runs, and it is closed once the
        // info dialog is showing.
        try (InputStream listener = new URL(runner.server.baseUrl() + "/stream/listener").openStream()) {
            chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
            // The progress dialog must already show right after the menu choice, before the lookup
            // is done.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            info = awaitInfoDialog();
        }
        String ls = System.lineSeparator();
        // The statistics lines are joined with the platform line separator.
        assertEquals("Online" + ls + "Listeners: 1 (unique: 1)" + ls + "Peak listeners: 1" + ls
                + "Max listeners: 50" + ls + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));

        // The unusable page is looked up on a live stream: the second entry, or the first where the second is a file (Radio255879).
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // On Radio255879, entry 1 is a recorded file, so the live stream lookup uses entry 0
        // there.
        int live = adapter.getItem(1).type.isLiveStream() ? 1 : 0;
        AudioItem item = adapter.getItem(live);
        // With the statistics page unusable, the dialog must still show the item's title and
        // description and hide the statistics.
        runner.server.setStatsPublic(false);
        chooseFromRowMenu(live, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog();
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The page is usable again, but the screen remembered the address and does not fetch it.
        runner.server.setStatsPublic(true);
        // The statistics stay hidden after the page is usable again, because the screen does not
        // fetch the remembered address again.
        chooseFromRowMenu(live, R.string.audio_context_menu_track_info);
        info = awaitInfoDialog();
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The host is gone: the lookup fails, and the progress dialog gives way to the bare info.
        runner.server.stop();
        // With the server stopped, row 0's lookup cannot connect, and the dialog still opens
        // without statistics.
        chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(View.GONE, awaitInfoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void shuffleIndicatorTogglesAndTheStoredOrderSurvivesAReload() throws Exception {
        runner.waitFor(() -> service.getPlaylist() != null);
        tap(R.id.indicator_shuffle);
        // The order is read from the service, not the indicator, so the tap must reach the
        // player's playlist.
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());

        // The station is opened anew, with a new service: the list it loads takes the stored order.
        runner.stop();
        // The old runner was stopped first to free port 8000; start() then builds a new runner,
        // service and screen, so the SHUFFLE seen next comes from storage.
        start();
        runner.waitFor(() -> service.getPlaylist() != null);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.getPlaylistOrder());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, service.getPlaylistOrder());
    }

    @Test
    public void repeatIndicatorCyclesOneTrackAllTracksOff() throws Exception {
        runner.waitFor(() -> service.getPlaylist() != null);
        // Three taps in a row, each checked on the service's current playlist: ONE_TRACK,
        // ALL_TRACKS, then OFF.
        for (Playlist.RepeatMode expected : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            tap(R.id.indicator_repeat);
            assertEquals(expected, service.getPlaylist().repeatMode);
        }
    }

    /** Hands the screen's click handler a view with this id, as a tap on that indicator does. */
    private void tap(int id) {
        // The handler only reads the id, so a bare view is enough; the cast fails if the screen
        // does not implement View.OnClickListener.
        View view = new View(screen);
        view.setId(id);
        ((View.OnClickListener) screen).onClick(view);
    }

    /**
     * Waits for the info dialog (id 2) and closes it for the next look-up: Robolectric prepares a
     * managed dialog only when it creates it, so it is removed rather than dismissed.
     */
    private Dialog awaitInfoDialog() throws Exception {
        runner.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void shareSendsListeningToFromRowMenuAndOptionsMenu() throws Exception {
        runner.waitFor(() -> service.getState() == AudioService.PlayerState.Playing);
        AudioItem first = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        chooseFromRowMenu(0, R.string.audio_context_menu_share);
        // The shared intent is the next activity the app started, and reading it removes it from
        // the queue.
        Intent sent = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + first.title + " " + first.uri, sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        sent = shadowOf(runner.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The options-menu share uses the now-playing text, while the row menu uses the item's
        // title; both end with the first item's address.
        assertEquals("Listening to " + service.getNowPlayingText() + " " + first.uri, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listComesFromTheStationDataAndRefreshExpandsTheExpandableOnes() throws Exception {
        String[] files = screen.getResources().getStringArray(screen.getResources().getIdentifier(
                station + "_track_files", "array", screen.getPackageName()));
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // A station that is not expandable shows its entries one for one and has no refresh item
        // in its toolbar.
        if (!expandable) {
            // The list is the station's own entries, and there is nothing to refresh.
            assertEquals(files.length, adapter.getItemCount());
            assertEquals(files[1], adapter.getItem(1).uri);
            assertNull(refresh);
            return;
        }
        String list = files[0].replaceFirst(".*/lists/(.+)\\.pls$", "$1");
        // The expanded list must hold exactly the two streams that the server's list names.
        assertEquals(2, adapter.getItemCount());
        assertEquals(runner.server.baseUrl() + "/stream/" + list + "-2", adapter.getItem(1).uri);
        assertEquals(list + " 2", adapter.getItem(1).title);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The action view is set while the refresh runs and is cleared when it ends, which is what
        // the wait below watches.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        runner.waitFor(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(2, list().getAdapter().getItemCount());
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        // RecyclerView makes view holders only after measure and layout; an exact 720x1000 px area
        // leaves room for the first rows, so positions 0 and 1 have holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds the row's context menu as a long press does and picks the entry with that title. */
    private void chooseFromRowMenu(int position, int titleResId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu on the row calls the screen's registered menu listener, as a long
        // press would.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleResId))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Reached only when no entry has the requested title, for example when the screen leaves
        // that item out of the menu for this row.
        fail("no context menu entry " + screen.getString(titleResId));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
