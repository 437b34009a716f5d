package com.dravolia;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** SKELETON: filled by issue 3. An ordered list of AudioItems with a current index, order and repeat mode. */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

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

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    public static void prepare() {
    }

    public static boolean isExpandable(Context c, int typesArrayId, int filesArrayId) {
        return false;
    }

    public int size() { return items.size(); }
    public boolean isSamePlaylist(Playlist other) { return other != null && id != null && id.equals(other.id); }
    public boolean matches(Object other) { return other == this; }
    public int getCurrentIndex() { return currentIndex; }
    public void setCurrentIndex(int i) { currentIndex = i; }
    public AudioItem getItem(int i) { return isValidIndex(i) ? items.get(i) : null; }
    public AudioItem getCurrentItem() { return getItem(currentIndex); }
    public int indexOf(AudioItem item) { return -1; }
    public int indexOfUri(String uri) { return -1; }
    public boolean isValidIndex(int i) { return i >= 0 && i < items.size(); }
    public boolean isCurrentIndex(int i) { return i == currentIndex; }
    public String getItemUri(int i) { AudioItem item = getItem(i); return item == null ? null : item.uri; }
    public void previous() { }
    public void next(AdvanceReason reason) { }

    /** Builds a playlist from the four parallel string arrays of a station. */
    public static class PlaylistExpander {
        public String path;
        public PlaylistSource source;
        public PlaylistOrder order;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String title, description, author, genre, imageUrl, info, baseUrl, language, expandMethod, expandSource, username;

        public PlaylistExpander(Context c) { }
        public PlaylistExpander(String id, String title) { this.path = id; this.title = title; }
        public PlaylistExpander fromResources(Context c, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) { return this; }
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { Playlist p = new Playlist(); p.id = path; p.folder = path; p.title = title; return p; }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
        public boolean isCancelled() { return false; }
        public void cancel() { }
    }

    /** Keeps a playlist as JSON in an app-private file. */
    public static class PlaylistLoader {
        public enum LoaderState { CANCELLED }

        public long timestamp;
        public volatile LoaderState state;

        public PlaylistLoader() { }
        public PlaylistLoader(Playlist p) { }
        public void load(Context c, String filename) throws IOException { throw new IOException("not written"); }
        public Playlist toPlaylist(Context c) { return null; }
        public void save(Context c, String filename) throws IOException { throw new IOException("not written"); }
        public boolean isPending() { return false; }
        public boolean isRunning() { return false; }
        public boolean isCancelled() { return false; }
        public boolean isFailed() { return false; }
    }
}
