/*
 * Checks Playlist's two helpers against a local RadioServer and the app's private files.
 * PlaylistExpander turns parallel arrays of addresses, titles, descriptions and types into a
 * Playlist, fetching the .pls and .m3u entries from the server. PlaylistLoader saves a Playlist to
 * a file and reads it back. Each test gets its own server, started before it and stopped after it.
 */
package com.dravolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dravolia.radio.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private RadioServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // Port 0 rather than StationRunner's fixed 8000; every address here is read from baseUrl()
        // after start, so no test depends on the number.
        server = new RadioServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void expandTurnsPlsAndM3uIntoTheirStreamsAndCopiesOtherEntries() {
        String base = server.baseUrl();
        // The four arrays are parallel, one value each per entry. The PLAYLIST entries are fetched
        // and replaced by their streams, and the STREAM entry is copied as it is.
        Playlist p = new Playlist.PlaylistExpander("Radio/list", "Radio").expand(
                new String[] {base + "/lists/a.pls", base + "/lists/b.m3u", base + "/stream/c"},
                new String[] {"A", "B", "C"}, new String[] {"da", "db", "dc"},
                new String[] {"PLAYLIST", "PLAYLIST", "STREAM"}).build();

        // Two lists of two streams each, plus the one copied stream, gives 2 + 2 + 1 = 5 items in
        // input order.
        assertEquals(5, p.size());
        // The expected titles and paths follow the server's lists: stream n of list x is titled "x
        // n" and sits at /stream/x-n, while the copied entry keeps its own title C.
        String[] titles = {"a 1", "a 2", "b 1", "b 2", "C"};
        String[] uris = {"/stream/a-1", "/stream/a-2", "/stream/b-1", "/stream/b-2", "/stream/c"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], p.getItem(i).title);
            assertEquals(base + uris[i], p.getItem(i).uri);
            assertEquals(AudioItem.TrackType.STREAM, p.getItem(i).type);
        }
        // Item 3 is the second stream of b.m3u, so a list's description is expected on every
        // stream it yields.
        assertEquals("db", p.getItem(3).description);
        // The folder comes from the expander's first constructor argument.
        assertEquals("Radio/list", p.folder);
    }

    @Test
    public void expandOfAFailingAddressBuildsNoPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio/list", "Radio").expand(
                new String[] {server.baseUrl() + "/stream/c", server.baseUrl() + "/lists/missing.txt"},
                new String[] {"C", "Missing"}, new String[] {"", ""}, new String[] {"STREAM", "PLAYLIST"});

        // The first address is a plain stream, so null here means that one failing entry discards
        // the whole result rather than leaving a shorter list.
        assertNull(expander.build());
        // A failed fetch is not to be reported as a cancel.
        assertFalse(expander.isCancelled());
    }

    @Test
    public void saveThenLoadGivesTheSameListAndKeepsItsTimestamp() throws IOException {
        Playlist p = new Playlist.PlaylistExpander("Radio/list", "Radio").expand(
                new String[] {"http://localhost/one", "http://localhost/two"}, new String[] {"One", "Two"},
                new String[] {"d1", "d2"}, new String[] {"STREAM", "FILE"}).build();
        // Set by hand so that the loaded timestamp can be checked against a known value.
        p.timestamp = 1000L;
        p.setCurrentIndex(1);
        // A loader built around a playlist writes it to the app-private file list.json.
        new Playlist.PlaylistLoader(p).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.toPlaylist(context);

        // The stored timestamp is read into the loader's own field, not only into the playlist.
        assertEquals(1000L, loader.timestamp);
        assertTrue(loaded.isSamePlaylist(p));
        assertEquals(p.getItem(0).uri, loaded.getItem(0).uri);
        // The title comes back as the expander's second argument, "Radio".
        assertEquals("Radio", loaded.title);
        assertEquals(1, loaded.getCurrentIndex());
        // FILE must survive the round trip as well as STREAM.
        assertEquals(AudioItem.TrackType.FILE, loaded.getItem(1).type);
    }

    @Test
    public void loadThrowsOnAMissingOrMalformedFile() throws IOException {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // absent.json is never written, so load must throw FileNotFoundException and leave the
            // loader marked failed.
            missing.load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.isFailed());
        }

        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // A JSON document cut off inside the items array.
        out.write("{\"id\": \"Radio/list\", \"items\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader malformed = new Playlist.PlaylistLoader();
        try {
            malformed.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(malformed.isFailed());
        }
    }
}
