/*
 * Tests StreamInfoTask and HttpInfoTask against a local RadioServer that is started on a free port
 * before each test and stopped after it. Each task is executed with a URL and hands its result to
 * a callback that adds it to results. The run helper idles the Robolectric main looper so that the
 * posted callback can fire, polling for up to 10 s. The stream tests compare the server's
 * statistics page with the TrackInfo2 fields. The file test relies on tags registered with
 * Robolectric's ShadowMediaMetadataRetriever.
 */
package com.dravolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import com.dravolia.radio.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Collects every callback delivery, nulls included; run removes what it takes, so each run
     * must see exactly one new entry.
     */
    private final List<TrackInfo2> results = new ArrayList<>();
    private final TrackInfoTask.Callback callback = results::add;
    private RadioServer radio;

    @Before
    public void startRadio() throws Exception {
        // Port 0 lets the system pick a free port; baseUrl then reports the port actually bound.
        radio = new RadioServer(0);
        radio.start();
    }

    @After
    public void stopRadio() {
        radio.stop();
    }

    /** Runs the task and idles the main looper until its callback fired (at most 10 s). */
    private TrackInfo2 run(TrackInfoTask<String> task, String url) throws InterruptedException {
        task.execute(url);
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            // Robolectric runs main-looper tasks only when the looper is idled, so without this
            // the callback never fires and the wait times out.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, results.size());
        return results.remove(0);
    }

    @Test
    public void streamInfoReadsTheHostsStatisticsPage() throws Exception {
        String stream = radio.baseUrl() + "/stream/jazz";
        // Both connections come from the same address with the same User-Agent, and the server
        // keys unique listeners on that pair, so the page should read current 2, peak 2, unique 1.
        InputStream first = new URL(stream).openStream(), second = new URL(stream).openStream();
        // Reading one byte waits until the server has sent data, which it does only after counting
        // the listener, so both are counted before the statistics are fetched.
        first.read();
        second.read();
        radio.setMaxListeners(50);
        radio.setBitrate(64);
        radio.setSongTitle("Blue, Green, and Red");
        TrackInfo2 info = run(new StreamInfoTask(callback), stream);
        assertEquals(2, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(2, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        // The title contains commas yet comes back whole, because it is the last field on the
        // statistics page.
        assertEquals("Blue, Green, and Red", info.getStreamTitle());
        assertEquals("", info.artist);

        // The same two streams stay open, so only the fields changed here are checked again.
        radio.setOnAir(false);
        radio.setMaxListeners(10);
        radio.setBitrate(32);
        radio.setSongTitle("Night");
        info = run(new StreamInfoTask(callback), stream);
        assertEquals(0, info.status);
        assertEquals(10, info.maxListeners);
        assertEquals(32, info.bitrate);
        assertEquals("Night", info.getStreamTitle());
        first.close();
        second.close();
    }

    @Test
    public void streamInfoWithoutStatisticsIsEmptyAndWithoutHostNull() throws Exception {
        radio.setStatsPublic(false);
        // A page without the comma list must yield the shared empty instance itself, not an equal
        // copy.
        assertSame(TrackInfo2.empty(), run(new StreamInfoTask(callback), radio.baseUrl() + "/stream/jazz"));

        // Binding to port 0 and then closing the socket leaves a port that nothing listens on, so
        // the connection fails and the task delivers null.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertNull(run(new StreamInfoTask(callback), "http://localhost:" + closed.getLocalPort() + "/stream/jazz"));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute(radio.baseUrl() + "/stream/jazz");
        // The sleep lets the background work start before the cancel; afterwards about half a
        // second of idling gives any stray callback a chance to arrive.
        Thread.sleep(300);
        task.cancel(true);
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(results.isEmpty());
    }

    @Test
    public void httpInfoReadsTheFilesTags() throws Exception {
        String tagged = radio.baseUrl() + "/files/show.mp3";
        // The shadow matches tags by data source, so this must be exactly the URL string the task
        // passes to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_TITLE, "Show");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(tagged), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        TrackInfo2 info = run(new HttpInfoTask(callback), tagged);
        assertEquals("Show", info.getStreamTitle());
        assertEquals("Host", info.artist);
        assertEquals("Shows", info.album);
        assertEquals("2024", info.year);

        // No tags are registered for plain.mp3, and the shadow does not parse the served bytes, so
        // the task falls back to the empty instance.
        assertSame(TrackInfo2.empty(), run(new HttpInfoTask(callback), radio.baseUrl() + "/files/plain.mp3"));
    }
}
