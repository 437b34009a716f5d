/*
 * Keeps per-track cache records in memory, guarded by the map's own lock, and turns them into file
 * names and a binary app file. Readers and setters lock the map, but setState calls the listener
 * outside the lock, so the listener may call back into the map. save and mergeFrom work from a
 * locked deep copy, so file writes and another map's lock are never held together with this map's
 * lock. load and save share one format: an entry count, then per entry the key, file name,
 * downloaded flag, state name and progress.
 */
package com.dravolia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: key (track uri) to CacheItem. Thread-safe, since the loader, saver and updater
 * use it on their worker threads. The listener hears every state change.
 */
public class AudioCacheMap {

    public interface MapCallback {
        void onDelete(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder of the cached audio files, set by AudioCacheService when it starts. */
    private static volatile String directory = "";

    public MapCallback callback;
    /**
     * Read once into a local in setState, so a listener cleared meanwhile is called either once or
     * not at all.
     */
    public AudioCacheCallbacks.StatusListener listener;
    /**
     * Touched only under the map's lock; item() relies on its callers holding it.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(MapCallback callback) {
        this.callback = callback;
    }

    /** audio_cache in the app's external files folder, or in its internal one without external storage. */
    static void useDirectoryOf(Context c) {
        File base = c.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // fallback; the folder itself is not created here.
        directory = new File(base != null ? base : c.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public synchronized boolean contains(String key) { return items.containsKey(key); }
    public synchronized CacheItem get(String key) { return items.get(key); }
    /**
     * A missing key reads as NONE, not null.
     */
    public synchronized CacheItem.CacheState getState(String key) { CacheItem i = items.get(key); return i == null ? CacheItem.CacheState.NONE : i.state; }
    public synchronized boolean isCached(String key) { CacheItem i = items.get(key); return i != null && i.downloaded; }
    /**
     * A missing key gives an empty path, not null.
     */
    public synchronized String getPath(String key) { CacheItem i = items.get(key); return i == null ? "" : i.fileName; }
    /**
     * Each setter creates the entry when the key is new, so setting a field on an unknown key
     * never fails.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) { item(key).downloaded = downloaded; }
    public synchronized void setPath(String key, String path) { item(key).fileName = path; }
    public synchronized void setProgress(String key, int progress) { item(key).progress = progress; }
    /**
     * Unlocked because directory is volatile; all maps share the one folder.
     */
    public String getDirectory() { return directory; }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        // The listener runs after the lock is released, on the caller's thread.
        AudioCacheCallbacks.StatusListener l = listener;
        if (l != null) {
            l.onStatusChanged(key, state);
        }
    }

    /** A hash of the whole key, so that two keys never share a file, then its last path segment. */
    public String makePath(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // %064x pads the 256-bit hash to 64 hex digits. Only the last 64 characters of the
            // segment are kept, so a 100-character segment keeps characters 36 to 99.
            String name = String.format("%064x_%s", new BigInteger(1, hash), last.substring(Math.max(0, last.length() - 64)));
            return new File(getDirectory(), name).getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a digest every Java platform must provide, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }

    /** The other map's entries are copied over this map's. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = other.copy();
        synchronized (this) {
            // An entry with the same key is replaced by the other map's entry; entries found only
            // here stay.
            items.putAll(entries);
        }
    }

    /** Reads the app file written by save; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context c, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // try-with-resources closes the stream on every path; a file that holds fewer entries than
        // its count ends in EOFException, which is an IOException.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(c.openFileInput(filename)))) {
            // The count comes first; a count of zero or less gives an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    void save(Context c, String filename) throws IOException {
        // Writes from a snapshot, so the lock is not held during file I/O; entries changed in the
        // meantime go out with the next save.
        Map<String, CacheItem> entries = copy();
        // openFileOutput with MODE_PRIVATE replaces the file's previous contents.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue().fileName);
                out.writeBoolean(e.getValue().downloaded);
                out.writeUTF(e.getValue().state.name());
                out.writeInt(e.getValue().progress);
            }
        }
    }

    /**
     * A deep copy, because CacheItem objects are mutable: handing out the live ones would let
     * others change them without the lock.
     */
    private synchronized Map<String, CacheItem> copy() {
        Map<String, CacheItem> entries = new HashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = new CacheItem();
            item.fileName = e.getValue().fileName;
            item.downloaded = e.getValue().downloaded;
            item.state = e.getValue().state;
            item.progress = e.getValue().progress;
            entries.put(e.getKey(), item);
        }
        return entries;
    }

    /**
     * Callers must hold the lock; an unknown key gets a new CacheItem stored under it.
     */
    private CacheItem item(String key) {
        CacheItem i = items.get(key);
        if (i == null) {
            items.put(key, i = new CacheItem());
        }
        return i;
    }
}
