/*
 * Drives AudioCacheService against a local RadioServer, calling onStartCommand directly and then
 * waiting in await until the cache reaches the state a test expects. Broadcasts from the cache and
 * its loader are collected in heard, and services the cache starts are created once per class and
 * fed their intents. tearDown destroys every service, both those built by newService and those
 * await created, and then stops the server.
 */
package com.dravolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dravolia.radio.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** AudioCacheService's jobs, with the services it starts run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String DOWNLOAD = "com.dravolia.AudioCache.action.DOWNLOAD";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Port 0 lets the system pick a free port; tests read it back through baseUrl.
     */
    private final RadioServer server = new RadioServer(0);
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * Services the cache starts, keyed by class name, so a second intent for the same class
     * reaches the same instance, as with a running service.
     */
    private final Map<String, Service> started = new HashMap<>();
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Shared by start and await so each onStartCommand gets a new, increasing id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Caching must be on, or queueDownload refuses work, as
        // downloadIsRefusedWithoutGoingForegroundWhileCachingIsOff shows; commit writes it
        // synchronously, before the first service is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("caching_enabled", true).commit();
        IntentFilter filter = new IntentFilter("com.dravolia.AudioCache.broadcast.ERROR");
        filter.addAction("com.dravolia.AudioCache.broadcast.SAVED");
        filter.addAction("com.dravolia.AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (ServiceController<AudioCacheService> c : controllers) {
            c.destroy();
        }
        for (Service s : started.values()) {
            s.onDestroy();
        }
        server.stop();
    }

    private AudioCacheService newService() {
        // Only create is run; commands come through start, so the controller never delivers an
        // intent of its own.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(c);
        return c.get();
    }

    private void start(AudioCacheService service, String action, String url) {
        service.onStartCommand(new Intent(action).putExtra("com.dravolia.extra.FROM_URI", url), 0, ++startId);
    }

    /** Hands each started service its intents, as the system would, and runs the main looper until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        // At most 500 rounds of roughly 20 ms sleep plus looper work, about 10 s or more, before
        // failing with "timed out".
        for (int n = 0; !done.getAsBoolean(); n++) {
            assertTrue("timed out", n < 500);
            // Drains every start request queued on the application, so services started from the
            // cache's own code run as well.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                if (!started.containsKey(name)) {
                    started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                }
                started.get(name).onStartCommand(i, 0, ++startId);
            }
            // Runs what is queued on the main thread, such as local broadcast delivery; the sleep
            // then gives background threads time before done is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static byte[] served(String url) throws Exception {
        // Fetches the same address again so the stored file can be compared with what the server
        // sends.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadStoresEachServedFileApart() throws Exception {
        AudioCacheService service = newService();
        String a = server.baseUrl() + "/files/a.mp3";
        String b = server.baseUrl() + "/files/b.mp3";
        start(service, DOWNLOAD, a);
        start(service, DOWNLOAD, b);
        await(() -> service.isCached(a) && service.isCached(b));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(a).state);
        // Different addresses must get different cache paths, and each file must match its own
        // served bytes.
        assertNotEquals(service.getCachePath(a), service.getCachePath(b));
        assertArrayEquals(served(a), Files.readAllBytes(new File(service.getCachePath(a)).toPath()));
        assertArrayEquals(served(b), Files.readAllBytes(new File(service.getCachePath(b)).toPath()));
    }

    @Test
    public void downloadIsRefusedWithoutGoingForegroundWhileCachingIsOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("caching_enabled", false).commit();
        AudioCacheService service = newService();
        assertFalse(service.queueDownload(server.baseUrl() + "/files/a.mp3"));
        // No foreground notification means the refusal came before the service went foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() throws Exception {
        AudioCacheService service = newService();
        String a = server.baseUrl() + "/files/a.mp3";
        start(service, DOWNLOAD, a);
        await(() -> service.isCached(a));
        File file = new File(service.getCachePath(a));
        start(service, "com.dravolia.AudioCache.action.DELETE", a);
        await(() -> !service.isCached(a));
        assertFalse(file.exists());
        // The item is kept and set back to READY, so getItem still returns it after the delete.
        assertEquals(CacheItem.CacheState.READY, service.getItem(a).state);
    }

    @Test
    public void cancelledDownloadKeepsNoPartialFile() throws Exception {
        AudioCacheService service = newService();
        String live = server.baseUrl() + "/stream/live";
        assertTrue(service.queueDownload(live));
        File dir = new File(service.getCachePath(live)).getParentFile();
        // Waits until a file is in the cache directory and the item is DOWNLOADING, so the cancel
        // lands mid-transfer and the partial file must be removed.
        await(() -> dir.list().length > 0 && service.getItem(live).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(live);
        await(() -> service.getItem(live).state == CacheItem.CacheState.CANCELLED);
        assertEquals(0, dir.list().length);
        assertFalse(service.isCached(live));
    }

    @Test
    public void missingFileEndsInErrorAndLeavesTheForeground() throws Exception {
        AudioCacheService service = newService();
        String missing = server.baseUrl() + "/files/missing.txt";
        start(service, DOWNLOAD, missing);
        // Checked right after start, before any await, so the service is foreground from the
        // moment the command arrives.
        assertFalse(shadowOf(service).isForegroundStopped());
        await(() -> service.getItem(missing).state == CacheItem.CacheState.ERROR);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The first broadcast heard carries the failed address in its FILE extra.
        assertEquals(missing, heard.get(0).getStringExtra("com.dravolia.extra.FILE"));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        AudioCacheService first = newService();
        first.selectCache("test_cache.dat");
        String a = server.baseUrl() + "/files/a.mp3";
        first.queueDownload(a);
        // Waits for a SAVED broadcast, so the cache file is written before the second service
        // looks for it.
        await(() -> heard.stream().anyMatch(i -> i.getAction().endsWith("SAVED")));
        AudioCacheService.registerCache("test_cache.dat", null); // forgotten, as in a new process
        AudioCacheService second = newService();
        second.selectCache("test_cache.dat");
        await(() -> second.isCached(a));
        // The same path from both services shows the loaded cache kept the first service's
        // mapping, not just the cached flag.
        assertEquals(first.getCachePath(a), second.getCachePath(a));
    }

    @Test
    public void firstSelectionKeepsWhatWasDownloadedBeforeIt() throws Exception {
        AudioCacheService service = newService();
        String a = server.baseUrl() + "/files/a.mp3";
        start(service, DOWNLOAD, a);
        await(() -> service.isCached(a));
        service.selectCache("first_selection.dat");
        assertTrue(service.isCached(a));
    }

    @Test
    public void fileNotCurrentCanBeLoadedAgain() throws Exception {
        AudioCacheService service = newService();
        // Writes an empty map under other.dat so the LOAD_CACHE request finds a file.
        new AudioCacheMap(null).save(app, "other.dat");
        Intent load = new Intent("com.dravolia.AudioCache.action.LOAD_CACHE").putExtra("com.dravolia.extra.FILENAME", "other.dat");
        service.onStartCommand(load, 0, ++startId);
        // The first load ends with a broadcast; by then await has run the loader it started.
        await(() -> !heard.isEmpty());
        service.onStartCommand(load, 0, ++startId);
        // A second LOAD_CACHE for the same file must start the loader again, since await already
        // drained the first request.
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
