/*
 * Models a playlist and the two helpers that produce one. Playlist keeps its items in order with a
 * current index, which previous and next move according to order and repeatMode. PlaylistExpander
 * gathers items from string-array resources or from parallel arrays, fetching .pls and .m3u lists
 * over HTTP, and build turns them into a Playlist stamped with the build time. PlaylistLoader
 * writes a Playlist as JSON to an app-private file and reads it back. Both helpers track their
 * progress in a volatile phase and a separate cancel mark, which other threads can poll.
 */
package com.dravolia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An ordered list of AudioItems with a current index, order and repeat mode. */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * One Random shared by all playlists picks the shuffle steps.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String imageUrl;
    public String folder;
    public String info, baseUrl, language, expandMethod, expandSource, username;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /** The screen that shows this list (opened from the playback notification). */
    String ownerClassName;
    /** When the list was built or expanded, kept through save and load. */
    long timestamp;
    /**
     * Filled directly by PlaylistExpander.build and PlaylistLoader.load, which are nested here and
     * can reach it.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track: getCurrentItem then returns null, and the first move goes to
     * index 0.
     */
    private int currentIndex = -1;

    public static void prepare() {
    }

    /** True when the station lists an entry that must be fetched and expanded. */
    public static boolean isExpandable(Context c, int typesArrayId, int filesArrayId) {
        // The resource arrays hold type names as strings, so each entry is compared with the
        // constant's name.
        for (String type : c.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same logical list: the same id, whatever its content. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even when other is this same instance.
        return other != null && id != null && id.equals(other.id);
    }

    /** Stricter: this very instance, whose index and state are the ones in use. */
    public boolean matches(Object other) {
        return other == this;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getItem(int i) {
        // Any index outside 0..size-1, -1 included, gives null rather than an exception.
        return isValidIndex(i) ? items.get(i) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that isSameTrack reports as equal, or -1.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // equals is called on each item's uri, so items need a non-null uri; a null argument
            // matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    /** The item's uri, used as its cache and progress key. */
    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item == null ? null : item.uri;
    }

    /** Moves back one track; wraps with ALL_TRACKS, else stops at the first. */
    public void previous() {
        move(-1);
    }

    /** Moves on one track; wraps with ALL_TRACKS, else stays on the last. */
    public void next(AdvanceReason reason) {
        move(1);
    }

    private void move(int step) {
        int n = items.size();
        // An empty list keeps its index unchanged.
        if (n == 0) {
            return;
        }
        // Shuffle ignores step and repeatMode and picks any other index at random; with 3 items at
        // index 1 it draws until it gets 0 or 2. It needs n > 1, since with a single item at index
        // 0 the loop could never end.
        if (order == PlaylistOrder.SHUFFLE && n > 1) {
            int i;
            do {
                i = RANDOM.nextInt(n);
            } while (i == currentIndex);
            currentIndex = i;
            return;
        }
        // From no current track (-1), either direction lands on 0.
        int i = currentIndex < 0 ? 0 : currentIndex + step;
        if (i < 0 || i >= n) {
            // Out of range, ALL_TRACKS wraps and the other modes clamp. With 4 items, next from 3
            // gives 4, which wraps to (4+4)%4 = 0 or clamps to 3; previous from 0 gives -1, which
            // wraps to 3 or clamps to 0. ONE_TRACK is clamped like OFF here.
            i = repeatMode == RepeatMode.ALL_TRACKS ? (i + n) % n : Math.max(0, Math.min(i, n - 1));
        }
        currentIndex = i;
    }

    /** Builds a playlist from the four parallel string arrays of a station. */
    public static class PlaylistExpander {
        /**
         * phase moves from PENDING to RUNNING to DONE in expand; cancel is kept apart in its own
         * flag.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2;
        /**
         * PLS lines look like File1=<url> and Title1=<name>; group 1 is the entry number and group
         * 2 the value.
         */
        private static final Pattern PLS_FILE = Pattern.compile("File(\\d+)=(.*)");
        private static final Pattern PLS_TITLE = Pattern.compile("Title(\\d+)=(.*)");

        /**
         * Becomes both the id and the folder of the built Playlist.
         */
        public String path;
        public PlaylistSource source;
        public PlaylistOrder order;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String title, description, author, genre, imageUrl, info, baseUrl, language, expandMethod, expandSource, username;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that another thread polling isPending, isRunning or isCancelled sees the
         * latest values while expand runs.
         */
        private volatile int phase = PENDING;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context c) {
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context c, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources res = c.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                // Each types entry must be a TrackType name, or valueOf throws
                // IllegalArgumentException; titles and descriptions may be shorter than files,
                // because at fills the gaps.
                items.add(item(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        /**
         * Fetches each PLAYLIST entry (.pls or .m3u) and adds its streams; other entries are copied.
         * An entry that cannot be fetched or lists no stream fails the whole expansion: build() then
         * returns null, so the manager reports ERROR_EXPANDING and keeps the list it had.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            phase = RUNNING;
            // The loop stops at the first failed entry or once cancel() is seen, so later entries
            // are not added; when entry 2 of 5 fails, only the items of entries 0 and 1 are
            // gathered.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(item(files[i], at(titles, i), at(descriptions, i), type));
                    continue;
                }
                try {
                    List<AudioItem> streams = fetch(files[i], at(titles, i), at(descriptions, i));
                    // An empty fetch fails the expansion; a non-empty one leaves failed false, and
                    // since the loop never runs past a failure this cannot clear an earlier one.
                    failed = streams.isEmpty();
                    items.addAll(streams);
                } catch (IOException e) {
                    failed = true;
                }
            }
            // Also reached after a cancel or a failure; build() then decides by failed alone.
            phase = DONE;
            return this;
        }

        /** The built list, or null when an expansion failed. */
        public Playlist build() {
            // A cancelled expansion that did not fail still builds, with the items gathered before
            // the cancel.
            if (failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = path;
            p.folder = path;
            p.title = title;
            p.description = description;
            p.author = author;
            p.genre = genre;
            p.imageUrl = imageUrl;
            p.info = info;
            p.baseUrl = baseUrl;
            p.language = language;
            p.expandMethod = expandMethod;
            p.expandSource = expandSource;
            p.username = username;
            // A null order or repeatMode keeps the Playlist defaults SEQUENTIAL and OFF.
            if (order != null) {
                p.order = order;
            }
            if (repeatMode != null) {
                p.repeatMode = repeatMode;
            }
            p.ownerClassName = ownerClassName;
            // The build time; PlaylistLoader carries it through save and load.
            p.timestamp = System.currentTimeMillis();
            // currentIndex stays -1, so the new list starts with no current track.
            p.items.addAll(items);
            return p;
        }

        public boolean isPending() {
            // cancel overrides the phase, so a cancelled expander is neither pending nor running.
            return phase == PENDING && !cancelled;
        }

        public boolean isRunning() {
            return phase == RUNNING && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        private static String at(String[] values, int i) {
            // A null or short array yields "" for the missing index instead of throwing.
            return values != null && i < values.length ? values[i] : "";
        }

        private static AudioItem item(String uri, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }

        /** The streams of a .pls or .m3u list; a title from the list wins over the entry's. */
        private static List<AudioItem> fetch(String address, String entryTitle, String description) throws IOException {
            // Kept as the base for resolving relative stream addresses below.
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<AudioItem> streams = new ArrayList<AudioItem>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                // The body is decoded as UTF-8, whatever charset the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> titles = new ArrayList<String>();
                String extTitle = null;
                // Set by a section header such as [playlist]; from then on, bare lines are not
                // taken as m3u addresses.
                boolean pls = false;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    Matcher file = PLS_FILE.matcher(line);
                    Matcher title = PLS_TITLE.matcher(line);
                    // The branches are tried in this order, so a PLS line is never read as a bare
                    // m3u address.
                    if (line.startsWith("[")) {
                        pls = true;
                    } else if (file.matches()) {
                        streams.add(item(new URL(url, file.group(2).trim()).toString(), entryTitle, description, AudioItem.TrackType.STREAM));
                        // titles holds each stream's PLS number at that stream's index, so a
                        // TitleN finds its stream; a TitleN with no earlier FileN is ignored.
                        titles.add(file.group(1));
                    } else if (title.matches()) {
                        int n = titles.indexOf(title.group(1));
                        if (n >= 0 && title.group(2).length() > 0) {
                            streams.get(n).title = title.group(2).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:-1,Morning Show" gives "Morning Show" for the next address
                        // line; without a comma the entry title is used.
                        extTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !pls && !line.startsWith("#")) {
                        // Non-empty lines that do not start with "#" are addresses only in m3u
                        // mode; other "#" lines, such as #EXTM3U, are skipped.
                        String name = extTitle != null && extTitle.length() > 0 ? extTitle : entryTitle;
                        streams.add(item(new URL(url, line).toString(), name, description, AudioItem.TrackType.STREAM));
                        // Reset so that an #EXTINF title names only the address that follows it.
                        extTitle = null;
                    }
                }
                reader.close();
            } finally {
                // Disconnect runs on every path, including the HTTP error thrown above.
                connection.disconnect();
            }
            return streams;
        }
    }

    /** Keeps a playlist as JSON in an app-private file. */
    public static class PlaylistLoader {
        /**
         * CANCELLED is the only value; state stays null otherwise.
         */
        public enum LoaderState { CANCELLED }

        /**
         * phase goes PENDING, RUNNING, then DONE or FAILED; cancellation is kept in state instead.
         */
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, FAILED = 3;

        /**
         * The build time of the list, as stamped by PlaylistExpander.build; save writes this
         * value.
         */
        public long timestamp;
        public volatile LoaderState state;

        private volatile int phase = PENDING;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist p) {
            playlist = p;
            // p must not be null, since its timestamp is read here.
            timestamp = p.timestamp;
        }

        /** Reads the list; throws FileNotFoundException when absent, IOException on any other failure. */
        public void load(Context c, String filename) throws IOException {
            phase = RUNNING;
            try {
                // A cancelled load returns early, before or after reading, leaving phase RUNNING
                // and the previous playlist in place; isRunning still reports false because of the
                // cancel.
                if (isCancelled()) {
                    return;
                }
                InputStream in = c.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                // The whole file is read into memory and decoded as UTF-8 before parsing.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist p = new Playlist();
                // Absent keys load as null; save's put of a null value leaves the key out, so null
                // fields round-trip as null.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.genre = json.optString("genre", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.folder = json.optString("folder", null);
                p.info = json.optString("info", null);
                p.baseUrl = json.optString("baseUrl", null);
                p.language = json.optString("language", null);
                p.expandMethod = json.optString("expandMethod", null);
                p.expandSource = json.optString("expandSource", null);
                p.username = json.optString("username", null);
                p.ownerClassName = json.optString("owner", null);
                // order, repeatMode, currentIndex, timestamp, items and each item's type are
                // required. A missing key throws JSONException and an unknown enum name throws
                // IllegalArgumentException; both are rethrown below as IOException.
                p.order = PlaylistOrder.valueOf(json.getString("order"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.currentIndex = json.getInt("currentIndex");
                p.timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    // Item fields absent from the file load as "" rather than null.
                    item.title = o.optString("title", "");
                    item.artist = o.optString("artist", "");
                    item.album = o.optString("album", "");
                    item.year = o.optString("year", "");
                    item.uri = o.optString("uri", "");
                    item.description = o.optString("description", "");
                    item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                    p.items.add(item);
                }
                // playlist and timestamp are replaced only after the whole file has parsed, so a
                // failed load keeps the previous ones.
                playlist = p;
                timestamp = p.timestamp;
                phase = DONE;
            } catch (IOException e) {
                // FileNotFoundException when the file is absent.
                phase = FAILED;
                // Rethrown unchanged, so callers can tell FileNotFoundException from other
                // failures.
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                phase = FAILED;
                throw new IOException("Malformed playlist file " + filename, e);
            }
        }

        /**
         * Returns null until a load succeeds when the loader was made without a playlist.
         */
        public Playlist toPlaylist(Context c) {
            return playlist;
        }

        /** Writes the list with the time it was built, not the time of saving. */
        public void save(Context c, String filename) throws IOException {
            phase = RUNNING;
            try {
                // playlist must be set, by the Playlist constructor or by a load, before saving.
                Playlist p = playlist;
                JSONObject json = new JSONObject();
                json.put("id", p.id);
                json.put("title", p.title);
                json.put("description", p.description);
                json.put("author", p.author);
                json.put("genre", p.genre);
                json.put("imageUrl", p.imageUrl);
                json.put("folder", p.folder);
                json.put("info", p.info);
                json.put("baseUrl", p.baseUrl);
                json.put("language", p.language);
                json.put("expandMethod", p.expandMethod);
                json.put("expandSource", p.expandSource);
                json.put("username", p.username);
                json.put("owner", p.ownerClassName);
                // Enums are written by name so that load's valueOf reads them back.
                json.put("order", p.order.name());
                json.put("repeatMode", p.repeatMode.name());
                // The index is saved as it is, -1 included.
                json.put("currentIndex", p.currentIndex);
                json.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("uri", item.uri);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                phase = DONE;
            } catch (IOException e) {
                phase = FAILED;
                throw e;
            } catch (JSONException e) {
                phase = FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            }
        }

        public boolean isPending() {
            return phase == PENDING && !isCancelled();
        }

        public boolean isRunning() {
            return phase == RUNNING && !isCancelled();
        }

        public boolean isCancelled() {
            // Cancellation is read from state, which is set from outside, not from phase.
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            // Reports FAILED even for a cancelled loader.
            return phase == FAILED;
        }
    }
}
