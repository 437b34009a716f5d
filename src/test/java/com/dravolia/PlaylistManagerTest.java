/*
 * Runs the same tests against eight station playlist managers, each an IntentService whose handler
 * is called directly on the test thread with the intents its screen would send. A Station bundles
 * the pieces that differ by station: manager class, handler, action prefix, the static setter and
 * getter for the list held between intents, and the factory for its load intent. Results are read
 * from local broadcasts collected in received, from status values recorded through a
 * SharedPreferences listener, and from the list handed back.
 */
package com.dravolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dravolia.radio.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each station's playlist manager, started with the intents its screen sends. The station arrays name
 * http://localhost:8000, so the radio replacement listens there.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String EXTRA = "com.dravolia.PlaylistManager.extra.";
	private static final Pattern PLS = Pattern.compile("(.*)/lists/(.*)\\.pls");

	/** One station: its manager, how the screen starts it and hands a list over, and its action prefix. */
	static final class Station<S extends IntentService> {
		final String number, prefix;
		final Class<S> manager;
		final BiConsumer<S, Intent> handle;
		/**
		 * Static setter and getter of the list the manager works on between intents; the tests
		 * pass null to clear it.
		 */
		final Consumer<Playlist> handOver;
		final Supplier<Playlist> handedBack;
		/**
		 * Builds the same load intent the station's screen builds, given a context and a file
		 * name.
		 */
		final BiFunction<Context, String, Intent> loadIntent;

		Station(String number, Class<S> manager, BiConsumer<S, Intent> handle, String prefix,
				Consumer<Playlist> handOver, Supplier<Playlist> handedBack, BiFunction<Context, String, Intent> loadIntent) {
			this.number = number;
			this.manager = manager;
			this.handle = handle;
			this.prefix = prefix;
			this.handOver = handOver;
			this.handedBack = handedBack;
			this.loadIntent = loadIntent;
		}

		void run(Intent intent) {
			// create runs but not onStartCommand, so the handler is called synchronously here
			// instead of on the IntentService worker thread.
			handle.accept(Robolectric.buildService(manager, intent).create().get(), intent);
		}

		/** As run, on a manager that a CANCEL reached first (onStartCommand sets its cancelled flag). */
		void runAfterCancel(Intent intent) {
			S service = Robolectric.buildService(manager, intent).create().get();
			// The cancel goes through onStartCommand, which here runs on the calling thread,
			// before the handler sees the real intent.
			service.onStartCommand(new Intent(prefix + "action.CANCEL", null, service, manager), 0, 1);
			handle.accept(service, intent);
		}

		@Override
		public String toString() {
			// Gives each parameter run a readable name through the {0} pattern.
			return "Radio" + number;
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		// Stations differ in method names (getPrefix or getActionPrefix, setLoadedPlaylist or
		// setCurrentPlaylist, buildLoadIntent for one), which the method references hide from the
		// tests.
		return Arrays.asList(new Object[][] {
				{new Station<>("255877", Radio255877_PlaylistManager.class, Radio255877_PlaylistManager::onHandleIntent,
						Radio255877_PlaylistManager.getPrefix(), Radio255877_PlaylistManager::setLoadedPlaylist,
						Radio255877_PlaylistManager::getLoadedPlaylist, Radio255877_PlaylistManager::createLoadIntent)},
				{new Station<>("255878", Radio255878_PlaylistManager.class, Radio255878_PlaylistManager::onHandleIntent,
						Radio255878_PlaylistManager.getActionPrefix(), Radio255878_PlaylistManager::setCurrentPlaylist,
						Radio255878_PlaylistManager::getCurrentPlaylist, Radio255878_PlaylistManager::createLoadIntent)},
				{new Station<>("255879", Radio255879_PlaylistManager.class, Radio255879_PlaylistManager::onHandleIntent,
						Radio255879_PlaylistManager.getActionPrefix(), Radio255879_PlaylistManager::setCurrentPlaylist,
						Radio255879_PlaylistManager::getCurrentPlaylist, Radio255879_PlaylistManager::buildLoadIntent)},
				{new Station<>("255880", Radio255880_PlaylistManager.class, Radio255880_PlaylistManager::onHandleIntent,
						Radio255880_PlaylistManager.getActionPrefix(), Radio255880_PlaylistManager::setLoadedPlaylist,
						Radio255880_PlaylistManager::getLoadedPlaylist, Radio255880_PlaylistManager::createLoadIntent)},
				{new Station<>("255881", Radio255881_PlaylistManager.class, Radio255881_PlaylistManager::onHandleIntent,
						Radio255881_PlaylistManager.getActionPrefix(), Radio255881_PlaylistManager::setCurrentPlaylist,
						Radio255881_PlaylistManager::getCurrentPlaylist, Radio255881_PlaylistManager::createLoadIntent)},
				{new Station<>("255882", Radio255882_PlaylistManager.class, Radio255882_PlaylistManager::onHandleIntent,
						Radio255882_PlaylistManager.getActionPrefix(), Radio255882_PlaylistManager::setLoadedPlaylist,
						Radio255882_PlaylistManager::getLoadedPlaylist, Radio255882_PlaylistManager::createLoadIntent)},
				{new Station<>("255883", Radio255883_PlaylistManager.class, Radio255883_PlaylistManager::onHandleIntent,
						Radio255883_PlaylistManager.getActionPrefix(), Radio255883_PlaylistManager::setCurrentPlaylist,
						Radio255883_PlaylistManager::getCurrentPlaylist, Radio255883_PlaylistManager::createLoadIntent)},
				{new Station<>("255884", Radio255884_PlaylistManager.class, Radio255884_PlaylistManager::onHandleIntent,
						Radio255884_PlaylistManager.getActionPrefix(), Radio255884_PlaylistManager::setCurrentPlaylist,
						Radio255884_PlaylistManager::getCurrentPlaylist, Radio255884_PlaylistManager::createLoadIntent)},
		});
	}

	private final Station<?> station;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Each value the manager writes to its preferences, in order, as read by statusWatcher.
	 */
	private final List<String> statuses = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Held in a field because SharedPreferences keeps its listeners weakly; it is unregistered in
	 * stopListening.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener statusWatcher =
			(prefs, key) -> statuses.add(prefs.getString(key, null));
	/**
	 * The full intents behind the most recent sent() result, for checking extras.
	 */
	private List<Intent> lastSent;
	private RadioServer radio;
	private String file;

	public PlaylistManagerTest(Station<?> station) {
		this.station = station;
	}

	@Before
	public void listen() throws Exception {
		// The manager's own save file name, used for every expand and save here.
		file = "Radio" + station.number + "_playlist.json";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(station.prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		prefs().registerOnSharedPreferenceChangeListener(statusWatcher);
		radio = new RadioServer(8000);
		// another test run on this machine may hold the port for a while
		for (int tries = 0; ; tries++) {
			try {
				radio.start();
				return;
			} catch (BindException busy) {
				// Up to 120 retries one second apart, about two minutes, before the bind error
				// fails the test.
				if (tries == 120) throw busy;
				Thread.sleep(1000);
			}
		}
	}

	@After
	public void stopListening() {
		radio.stop();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		prefs().unregisterOnSharedPreferenceChangeListener(statusWatcher);
	}

	@Test
	public void expandBuildsTheStationListAndSavesIt() {
		Playlist expanded = expand();

		// Expanding with SAVE_AFTER_EXPANDING sends EXPANDED and then SAVED, and writes the four
		// statuses in that order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
		assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
		assertEquals(stationUris(), uris(expanded));
		assertTrue(context.getFileStreamPath(file).exists());
	}

	@Test
	public void expandHandsTheExpandedListToTheServiceHoldingTheSeed() {
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		Playlist seed = seed();
		audio.get().setPlaylist(seed);
		station.handOver.accept(seed);
		station.run(expandIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// The AudioService holding the same seed instance receives the expanded list; the idle
		// lets that handover reach it on the main thread.
		assertEquals(stationUris(), uris(audio.get().getPlaylist()));
		audio.destroy();
	}

	@Test
	public void loadGivesTheSavedListBackOnlyWhileFresh() throws Exception {
		List<String> expandedUris = uris(expand());
		// Clearing the held list and discarding expand's broadcasts means the list read next can
		// only come from the load.
		station.handOver.accept(null);
		sent();

		station.run(station.loadIntent.apply(context, file));
		assertEquals(Arrays.asList("PLAYLIST_LOADED"), sent());
		assertEquals(expandedUris, uris(station.handedBack.get()));

		// Sleeping 5 ms makes the file older than the 1 ms limit below, so it is STALE.
		Thread.sleep(5);
		station.run(load(file, 1));
		assertNotLoaded("STALE");
		// A missing file with a full day's limit (86,400,000 ms) tells NOT_FOUND apart from
		// staleness.
		station.run(load("Radio" + station.number + "_missing.json", 24 * 60 * 60 * 1000L));
		assertNotLoaded("NOT_FOUND");
	}

	@Test
	public void saveWritesTheHandedOverListOrReportsTheError() {
		station.handOver.accept(seed());
		station.run(save());
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), sent());
		assertTrue(context.getFileStreamPath(file).exists());

		station.handOver.accept(null);
		// With no list held, save fails and reports ERROR_SAVING both in the broadcast's STATUS
		// extra and under the STATUS preference key.
		station.run(save());
		assertEquals(Arrays.asList("ERROR"), sent());
		assertEquals("ERROR_SAVING", lastSent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_SAVING", prefs().getString("STATUS", null));
	}

	@Test
	public void expandAfterCancelReportsTheCancelOnly() {
		station.handOver.accept(seed());
		station.runAfterCancel(expandIntent());

		assertEquals(Arrays.asList("ERROR"), sent());
		assertEquals("CANCELLED_EXPANDING", lastSent.get(0).getStringExtra(EXTRA + "STATUS"));
		// The statuses show EXPANDING recorded before the cancel took effect, and no expanded or
		// saving status after it.
		assertEquals(Arrays.asList("EXPANDING", "CANCELLED_EXPANDING"), statuses);
	}

	/** The screen's expandPlaylist: a seed handed over, then EXPAND with the station's arrays, saving after. */
	private Playlist expand() {
		station.handOver.accept(seed());
		station.run(expandIntent());
		return station.handedBack.get();
	}

	private Intent expandIntent() {
		Intent intent = action("EXPAND");
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// TRACK_TYPES maps to the "types" array and the others to their lower-case names, so
			// FILES for station 255877 reads Radio255877_track_files.
			intent.putExtra(EXTRA + array + "_RES_ID", array(array.equals("TRACK_TYPES") ? "types" : array.toLowerCase()));
		}
		intent.putExtra(EXTRA + "FILENAME", file);
		// The tests rely on this flag for the PLAYLIST_SAVED broadcast and the file check after
		// expanding.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Playlist seed() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.path = "Radio" + station.number + "/radio_playlist_953146_700909_" + station.number;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = Playlist.PlaylistOrder.SEQUENTIAL;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = "com.dravolia.Radio" + station.number;
		// An AUTOMATIC, SEQUENTIAL, non-repeating list owned by the station's screen class.
		return expander.build();
	}

	private Intent load(String name, long maxAgeMillisecs) {
		Intent intent = action("LOAD");
		intent.putExtra(EXTRA + "FILENAME", name);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
		return intent;
	}

	private Intent save() {
		Intent intent = action("SAVE");
		intent.putExtra(EXTRA + "FILENAME", file);
		return intent;
	}

	private Intent action(String name) {
		return new Intent(station.prefix + "action." + name, null, context, station.manager);
	}

	private int array(String kind) {
		// getIdentifier gives 0 when the station has no such array.
		return context.getResources().getIdentifier("Radio" + station.number + "_track_" + kind, "array", context.getPackageName());
	}

	private void assertNotLoaded(String why) {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), sent());
		assertEquals(why, lastSent.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	/** The broadcasts sent since the last call, by short name; lastSent keeps them. */
	private List<String> sent() {
		// LocalBroadcastManager delivers on the main looper, so idling first brings in every
		// broadcast already sent.
		shadowOf(Looper.getMainLooper()).idle();
		lastSent = new ArrayList<>(received);
		received.clear();
		List<String> names = new ArrayList<>();
		for (Intent intent : lastSent) {
			// Strips the station prefix plus "broadcast.", leaving names such as PLAYLIST_SAVED.
			names.add(intent.getAction().substring((station.prefix + "broadcast.").length()));
		}
		return names;
	}

	/** The station's entries, each .pls address replaced by the two streams the radio lists in it. */
	private List<String> stationUris() {
		List<String> uris = new ArrayList<>();
		for (String entry : context.getResources().getStringArray(array("files"))) {
			Matcher pls = PLS.matcher(entry);
			// An entry "H/lists/n.pls" becomes "H/stream/n-1" and "H/stream/n-2"; the greedy first
			// group takes everything before the last "/lists/".
			if (pls.matches()) {
				uris.add(pls.group(1) + "/stream/" + pls.group(2) + "-1");
				uris.add(pls.group(1) + "/stream/" + pls.group(2) + "-2");
			} else {
				// Any other entry is expected unchanged in the expanded list.
				uris.add(entry);
			}
		}
		return uris;
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			// Read through getItemUri by index, so the comparison covers the list's order as well.
			uris.add(playlist.getItemUri(i));
		}
		return uris;
	}

	private SharedPreferences prefs() {
		// One preferences file per station, where the manager keeps its STATUS.
		return context.getSharedPreferences("com.dravolia.Radio" + station.number + ".PlaylistManager", Context.MODE_PRIVATE);
	}
}
