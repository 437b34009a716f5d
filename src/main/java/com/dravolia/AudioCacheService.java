/*
 * Runs an Android service that holds one current AudioCacheMap of items keyed by source URI, and
 * starts background services to download, load, save and update cache files. Four local-broadcast
 * receivers, registered in onCreate, take those services' results, update the map and the
 * in-flight names (currentFile, loadingFile, savingFile, queuedFile), then re-broadcast under
 * com.dravolia.AudioCache.broadcast actions. download raises activeCount and goes foreground. Each
 * finished, cancelled or failed counted download lowers it, and at zero the map is saved if
 * changed and the foreground notification is dropped. A static registry lets a map be found by
 * cache filename.
 */
package com.dravolia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages a cache object.
 */

public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * Static, so it is shared by every instance of the service. It stays null until the first
     * registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty filename is ignored. A null map removes the entry, so passing null
     * unregisters the name; for example, registerCache("a", null) drops "a".
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Given to every map this service adopts, so the map's deletion results become a DELETED
     * broadcast, or an ERROR broadcast whose message is formatted with the path.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {

        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Built by the field initializer before onCreate runs. onCreate keeps this map unless it is
     * null or AudioCacheMap.EMPTY, then attaches the status listener.
     */
    AudioCacheMap audioCache = new AudioCacheMap(mapCallback);

    /**
     * An empty value means no cache file is selected. selectCache then keeps the present entries
     * by switching with merging on.
     */
    private String currentFile = "";
    /**
     * Name of the load in flight. startLoader skips a second load of the same name, and the
     * CANCELLED and error results are accepted only for this name.
     */
    private String loadingFile;
    /**
     * Name of the save in flight. Saver results are accepted only when their filename equals it,
     * and startSaver does not restart a save of the same name.
     */
    private String savingFile;
    /**
     * A file to load once the current save ends. The saver receiver starts it on every outcome,
     * and startLoader or a matching LOADED clears it.
     */
    private String queuedFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Counts downloads that keep the service in the foreground. download and a key first seen
     * downloading raise it, and each finished, cancelled or failed pending download lowers it.
     */
    private int activeCount;
    /**
     * Keys whose downloads are counted in activeCount. Each removal nulls the set when it becomes
     * empty, so it is either null or non-empty, and isPending checks for null.
     */
    private Set<String> pendingUrls;
    /**
     * Stamped by every status change and by each accepted load. isDirty compares it against
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set to saveStartTime, not to the completion time, when a save succeeds. A change made while
     * the save runs therefore keeps the cache dirty.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Created lazily and reused, so the foreground notification and the progress updates share one
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. All receivers are registered here and all broadcasts go through it, so they
     * stay within this process.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Handles results of the update service that FileDownloaderReceiver starts for downloads
     * belonging to another cache file. SAVED carries the key and path; CANCELLED and ERROR only do
     * counter bookkeeping and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dravolia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String from = intent.getStringExtra("com.dravolia.extra.KEY");

                if (from != null && from.length() > 0) {

                    String to = intent.getStringExtra("com.dravolia.extra.PATH");

                    // The autoplay PendingIntent is sent when asked for. CanceledException is
                    // swallowed, so a target that is gone does not stop the bookkeeping that
                    // follows.
                    if (intent.getBooleanExtra("com.dravolia.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravolia.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* nop */
                            }
                        }
                    }

                    // Only a pending key lowers activeCount, so a result for a download this
                    // service never counted cannot push the count below the real number.
                    if (isPending(from)) {

                        // Removing the key and nulling an empty set keeps the rule that
                        // pendingUrls is either null or non-empty.
                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(from, to);
                        // With two counted downloads the count is 2. The first result leaves 1, so
                        // the service stays foreground; the second reaches 0, which saves if dirty
                        // and calls stopForeground(true), and that also removes the notification.
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else { // pending was reset
                        // The key is not pending, but listeners are still told the file arrived;
                        // the counter is left alone.
                        broadcastDownloaded(from, to);
                    }

                }

            } else if ("com.dravolia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancelled update only settles the counter for a pending key. No broadcast is
                // sent from here.
                String from = intent.getStringExtra("com.dravolia.extra.KEY");

                if (from != null && from.length() > 0 && isPending(from)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.dravolia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // A failed update is handled like a cancel: the pending key is dropped and counted
                // down, and nothing is broadcast.
                String from = intent.getStringExtra("com.dravolia.extra.KEY");

                if (from != null && from.length() > 0 && isPending(from)) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(from);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            }

        }
    }

    /**
     * Handles downloader results for any cache filename. Results are applied to the current map
     * when the filename equals currentFile or when the key is already tracked in the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // Automatically called for remote cache too - for updating local cache
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dravolia.extra.AUDIO_CACHE_FILENAME");
            // A null filename extra never counts as the current file.
            final boolean isCurrentFile = filename != null && filename.equals(currentFile);

            if ("com.dravolia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.dravolia.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // Keys neither in the current file nor tracked in the map are ignored here, so
                    // they do not change state or counters.
                    if (isCurrentFile || audioCache.contains(from)) {
                        String to = intent.getStringExtra("com.dravolia.extra.TO_PATH");
                        audioCache.setState(from, CacheItem.CacheState.DOWNLOADING);
                        // A key seen downloading for a tracked or current file is marked pending,
                        // even if this service did not start it. Its completion lowers activeCount,
                        // so a key not pending yet raises it here.
                        if (!isPending(from)) {
                            ++activeCount;
                        }
                        addPending(from);
                        broadcastDownloading(from, to);
                    }
                }
            }

            // A DOWNLOADED result for another file's key that is also tracked here runs both
            // blocks below: the current map is updated and an update of that file is dispatched.
            if ("com.dravolia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.dravolia.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    if (isCurrentFile || audioCache.contains(from)) { // update cache

                        String to = intent.getStringExtra("com.dravolia.extra.TO_PATH");
                        audioCache.setDownloaded(from, true);
                        audioCache.setState(from, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dravolia.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravolia.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* nop */
                                }
                            }
                        }

                        // Computed before the key is removed from pendingUrls, because the removal
                        // would make isPending false. The current file also lowers the count even
                        // when its key is not pending.
                        boolean shouldStop = isCurrentFile || isPending(from);

                        if (pendingUrls != null) {
                            pendingUrls.remove(from);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        if (shouldStop) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // For a download made under another cache file, the file's own record is
                    // updated by AudioCacheUpdater. Its result comes back through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrentFile) { // update associated cache file
                        final String dest = intent.getStringExtra("com.dravolia.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                from != null && !from.isEmpty() &&
                                dest != null && !dest.isEmpty()) {
                            // dispatch file update in a background operation
                            Intent updateIntent = new Intent("com.dravolia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied first, so the three putExtra
                                // calls below replace any values with the same keys.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dravolia.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.dravolia.extra.KEY", from);
                            updateIntent.putExtra("com.dravolia.extra.PATH", dest);
                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }

                }

            }

            // Shows the byte progress and the output file's base name on the download
            // notification.
            if ("com.dravolia.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String from = intent.getStringExtra("com.dravolia.extra.FROM_URI");
                if (from != null && from.length() > 0) {

                    if (isCurrentFile || audioCache.contains(from)) {
                        long downloaded = intent.getLongExtra("com.dravolia.extra.PROGRESS_BYTES", 0);
                        long filesize = intent.getLongExtra("com.dravolia.extra.TOTAL_BYTES", 0);
                        String filePart = "";

                        String outFile = intent.getStringExtra("com.dravolia.extra.TO_PATH");
                        if (outFile != null) {
                            // The base name is taken after the last '/', or after the last '\'
                            // when there is no '/'. For example, "/x/a.mp3" gives "a.mp3",
                            // "c:\x\b.mp3" gives "b.mp3" and "song" stays "song".
                            int slashIndex = outFile.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = outFile.lastIndexOf('\\');
                            }
                            filePart = slashIndex >= 0 ? outFile.substring(slashIndex + 1) : outFile;
                        }

                        // The (int) casts keep only the low 32 bits of the long byte counts, so
                        // totals above 2,147,483,647 bytes do not fit the progress range.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filePart)
                                .setProgress((int) filesize, (int) downloaded, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification's content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Marks the key CANCELLED. It is counted down when it belongs to the current file or
            // is pending.
            if ("com.dravolia.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String from = intent.getStringExtra("com.dravolia.extra.FROM_URI");

                if (from != null && from.length() > 0) {

                    if (isCurrentFile || audioCache.contains(from)) {
                        audioCache.setState(from, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFile || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                }

            }

            // Marks the key ERROR and broadcasts the downloader's message when it is non-empty, or
            // a generic error otherwise, before the count-down rules used for a cancel.
            if ("com.dravolia.FileDownloader.broadcast.ERROR".equals(action)) {

                String from = intent.getStringExtra("com.dravolia.extra.FROM_URI");

                if (from != null && from.length() > 0) {

                    if (isCurrentFile || audioCache.contains(from)) {
                        audioCache.setState(from, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.dravolia.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorFor(from, error);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentFile || isPending(from)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                }

            }
        }
    }

    /**
     * Handles saver results, but only for the file named in savingFile. Each outcome clears
     * savingFile and then starts any queued load, so a load waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dravolia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.dravolia.extra.FILENAME");
                if (savedFile != null && savedFile.equals(savingFile)) {
                    // For example, a save starts at 6000 ms, a change comes at 6500 and the save
                    // completes at 7000. lastSaveTime becomes 6000, which is below 6500, so the
                    // cache stays dirty.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(savedFile);
                    savingFile = "";
                    // load requested file if anything is queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // startLoader already clears queuedFile when the names match; the next
                        // line clears it in every case.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }

                }
            } else if ("com.dravolia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String savedFile = intent.getStringExtra("com.dravolia.extra.FILENAME");
                if (savedFile != null && savedFile.equals(savingFile)) {
                    broadcastCancelled(savedFile);
                    savingFile = "";
                    // load requested file if anything is queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.dravolia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String savedFile = intent.getStringExtra("com.dravolia.extra.FILENAME");
                if (savedFile != null && savedFile.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    // load requested file if anything is queued
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. LOADED with MERGE_AND_DELETE completes mergeAndDelete; a plain
     * LOADED completes a load started by switchCache or startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dravolia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.dravolia.extra.FILENAME");
                if (loadedFile != null && loadedFile.length() > 0) {
                    if (intent.getBooleanExtra("com.dravolia.extra.MERGE_AND_DELETE", false)) {
                        // The merge is refused for the current file, because that would merge the
                        // map with itself and delete its own file.
                        boolean success = loadedFile != null && loadedFile.length() > 0 && !loadedFile.equals(currentFile);
                        if (success) {
                            // The loaded map is read from the registry under the loaded name. If
                            // none is there, success becomes false and no LOADED broadcast is
                            // sent.
                            AudioCacheMap newMap = getCacheMap(loadedFile);
                            if (newMap != null) {
                                if (newMap != null) {
                                    newMap.callback = mapCallback;
                                    newMap.listener = statusListener;
                                    // The current entries are merged into the loaded map, which
                                    // then replaces audioCache.
                                    if (newMap != audioCache && audioCache != null) {
                                        newMap.mergeFrom(audioCache);
                                    }
                                    audioCache = newMap;
                                    // Registered under currentFile, so later saves and lookups by
                                    // the current name find the merged map.
                                    registerCache(currentFile, audioCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File f = getFileStreamPath(loadedFile);
                                final String pathToDelete = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The merged file is deleted on a background task, and its
                                    // result is ignored.
                                    new DeleteTask(new DeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // the result of deleting the merged file is not used
                                        }
                                    }).execute(pathToDelete);
                                }
                                // The flag makes later mergeAndDelete calls for this name do
                                // nothing. The registry entry for the merged name is then dropped.
                                markNotFound(AudioCacheService.this, loadedFile);
                                if (loadedFile != null && loadedFile.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(loadedFile);
                                    }
                                }
                            } else {
                                success = false;
                            }
                        }

                        if (success) {
                            // Stamping the change makes the merged map dirty, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                    } else {
                        // A load result is used only if its file is still current, so a result for
                        // a file deselected in the meantime is dropped. switchCache with merging
                        // adopts the registered map and merges the present entries into it when it
                        // is a different object.
                        if (loadedFile.equals(currentFile)) {
                            switchCache(loadedFile, true);
                            if (loadedFile.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(loadedFile);
                        }
                        // Cleared whether or not the file is still current, so a later startLoader
                        // for the same name is not skipped.
                        if (loadedFile.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.dravolia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight reports a cancel.
                String loadedFile = intent.getStringExtra("com.dravolia.extra.FILENAME");
                if (loadedFile != null && loadedFile.equals(loadingFile)) {
                    broadcastCancelled(loadedFile);
                    loadingFile = "";
                }
            } else if ("com.dravolia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // For a merge, the name is marked not found so it is not retried. For a normal
                // load of the active file, an error is broadcast.
                String loadedFile = intent.getStringExtra("com.dravolia.extra.FILENAME");
                boolean isMergeAndDelete =
                        intent.getBooleanExtra("com.dravolia.extra.MERGE_AND_DELETE", false);
                if (isMergeAndDelete) {
                    markNotFound(AudioCacheService.this, loadedFile);
                } else {
                    if (loadedFile != null && loadedFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.dravolia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Merge errors are dropped without marking the name, so a later mergeAndDelete of
                // it tries again.
                String loadedFile = intent.getStringExtra("com.dravolia.extra.FILENAME");
                boolean isMergeAndDelete =
                        intent.getBooleanExtra("com.dravolia.extra.MERGE_AND_DELETE", false);
                if (!isMergeAndDelete) {
                    if (loadedFile != null && loadedFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * apply() writes to disk asynchronously. It is static and takes a Context because it is called
     * with the service as that Context. In the shown code only mergeAndDelete reads the flag, and
     * nothing clears it.
     */
    private static void markNotFound(Context context, String loadedFile) {
        if (loadedFile != null && loadedFile.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + loadedFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Runs when the foreground count reaches zero and in onDestroy. An empty currentFile is
     * ignored by startSaver, so nothing is saved before a file is selected.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            saveFile(currentFile);
        }
    }

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast.
     */
    private AudioCacheCallbacks.StatusListener externalListener;

    /**
     * Attached to each map the service adopts. Every state change stamps lastChangeTime, which
     * makes the cache dirty, then broadcasts STATUS_CHANGE.
     */
    private AudioCacheCallbacks.StatusListener statusListener =
            new AudioCacheCallbacks.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, newState);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, newState);
            }
        }
    };

    /**
     * The saver intent carries only the filename, so the map is published in cacheMaps first.
     * Starting a save of another name while one runs replaces savingFile, and the earlier save's
     * result then no longer matches and is ignored.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMap != null && !filename.equals(savingFile)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra("com.dravolia.extra.FILENAME", filename);

                savingFile = filename;
                // Stamped before the saver starts; the saver receiver copies it to lastSaveTime on
                // success.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * When no map is registered under the name, a new map (holding the current entries when merging)
     * is registered at once and the file is loaded in the background. The LOADED result later calls this again with merging on, so
     * entries added in the meantime are kept. currentFile is assigned last, after the loader is
     * started, and the LOADED receiver only accepts a result whose name equals currentFile.
     */
    private void switchCache(String filename, boolean merging) {
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            // The new map is registered before the loader starts, and it holds the entries at once
            // while the file is read in the background.
            newMap = new AudioCacheMap(mapCallback);
            if (merging && audioCache != null) {
                newMap.mergeFrom(audioCache);
            }
            audioCache = newMap;
            audioCache.listener = statusListener;
            registerCache(filename, audioCache);
            startLoader(filename);
        } else {
            // A map taken from the registry gets this service's callback and listener, so its
            // deletions and state changes are broadcast and mark the cache dirty.
            newMap.callback = mapCallback;
            newMap.listener = statusListener;
            if (merging && audioCache != null && newMap != audioCache) {
                newMap.mergeFrom(audioCache);
            }
            audioCache = newMap;
        }

        currentFile = filename;
    }

    /**
     * For example, a change at 5000 ms and a save at 4000 ms make the cache dirty; a save
     * started at 6000 ms makes it clean again once it completes.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate on API 26 and later. The notification is
     * ongoing and alerts only once, so the frequent progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current audioCache under the given name, so selectCache saves the old map
     * before switching away from it.
     */
    private void saveFile(final String filename) {
        startSaver(filename, audioCache);
    }

    /**
     * The set is created on first use. Being a Set, it keeps one entry for a key added twice.
     */
    private void addPending(String from) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }
        pendingUrls.add(from);
    }

    // overrides //

    public AudioCacheService() { }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind when clients bind again after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences, the cache directory, the broadcast manager and the notification manager are
        // set up before any receiver can deliver a result that needs them.
        CachePreferences.load(this);
        AudioCacheMap.useDirectoryOf(this);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // API 26 and later require a channel before a notification can be shown. Low importance
        // keeps it silent, and secret visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map from the field initializer unless it is missing or is the shared EMPTY
        // instance.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(mapCallback);
        }
        audioCache.listener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dravolia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dravolia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dravolia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dravolia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dravolia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dravolia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets savingFile, so no save counts as in
                // flight.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dravolia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dravolia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dravolia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Likewise, registering the loader receiver resets loadingFile, so the first
                // startLoader is never skipped.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravolia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dravolia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dravolia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry an action; each action below is matched by exact string.
        String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running.
        if (action.equals("com.dravolia.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.dravolia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dravolia.extra.FILENAME");
            // An empty or missing filename falls back to currentFile. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.dravolia.extra.ONLY_IF_CHANGED", false);
            // For example, with ONLY_IF_CHANGED true, lastChangeTime 5000 and lastSaveTime 6000,
            // isDirty is false and no save starts; without the flag the save always starts.
            if (!onlyIfChanged || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.dravolia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dravolia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // As with SAVE_CACHE, an empty name falls back to currentFile, and startLoader ignores
            // an empty result.
            startLoader(filename);
        } else if (action.equals("com.dravolia.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.dravolia.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.dravolia.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dravolia.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dravolia.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravolia.extra.AUTOPLAY_INTENT");

            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dravolia.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.dravolia.extra.FROM_URI");
            deleteCached(from);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result changes state during teardown.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was just reset, so startSaver does not skip a save of the current file.
        saveIfChanged();
        if (audioCache != null) {
            // The map may stay in the static registry. Detaching the listener and callback stops
            // it from calling into this destroyed service.
            audioCache.listener = null;
            audioCache.callback = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    // utility //

    /**
     * Makes the given cache file the current one, saving the previous one first.
     * @param filename name of the cache file
     */

    public final void selectCache(String filename) {
        // Precondition: filename must not be null. An empty name does nothing, and selecting the
        // current file returns at once.
        if (filename.length() > 0) {
            if (audioCache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    // no cache file selected yet, keep the current entries
                    switchCache(filename, true);
                    return;
                }
                // The old map is registered and saved under its own name before the switch, and
                // the switch does not merge, so each file keeps only its own entries.
                registerCache(currentFile, audioCache);
                saveFile(currentFile);
            }
            // Also reached when audioCache is null, which switches without saving anything.
            switchCache(filename, false);
        }
    }

    /**
     * Null-safe for both the set and the key.
     */
    boolean isPending(String from) {
        return pendingUrls != null && from != null && pendingUrls.contains(from);
    }

    /**
     * Downloads without overwrite or autoplay; it returns the same result as download.
     */
    public final boolean queueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * A key that is already pending returns true at once without touching the counter. activeCount
     * is raised and the service goes foreground only when the downloader is started. Returns false
     * when there is no map, the key is null or empty, or caching is disabled.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from)) {
            return true;
        }

        if (audioCache != null && from != null && from.length() > 0) {

            // A cached key whose file still exists is reported as ALREADY_IN_CACHE without going
            // foreground. If the file is missing, the key falls through and is downloaded again.
            if (!overwrite && audioCache.isCached(from)) {
                String path = audioCache.getPath(from);
                File file = new File(path);
                if (file.exists()) {
                    audioCache.setState(from, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from, path);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            /* nop */
                        }
                    }
                    return true;
                }
            }

            if (CachePreferences.isCachingEnabled()) {
                audioCache.setState(from, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(audioCache.getDirectory());
                cacheDir.mkdirs(); // else if directory exists, method will be ignored
                String filePath = audioCache.makePath(from);
                audioCache.setPath(from, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dravolia.extra.FROM_URI", from);
                intent.putExtra("com.dravolia.extra.TO_PATH", audioCache.getPath(from));
                intent.putExtra("com.dravolia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dravolia.extra.AUTOPLAY", autoplay);
                // The current filename goes with the request, so the downloader's results come
                // back marked as the current file.
                intent.putExtra("com.dravolia.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.dravolia.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.dravolia.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.dravolia.extra.OVERWRITE", false);

                // Passes text/html as an unacceptable MIME type for the downloader.
                ArrayList<String> blacklist = new ArrayList<>();
                blacklist.add("text/html");
                intent.putStringArrayListExtra("com.dravolia.extra.UNACCEPTABLE_MIME_TYPES", blacklist);

                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised and the service goes foreground before the downloader
                // starts, then the key is marked pending, so the first completion for this key is
                // counted down.
                ++activeCount;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                addPending(from);
                return true;
            }
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING key is cancelled. activeCount is not lowered here; the
     * downloader's CANCELLED result does that.
     */
    public final void cancelDownload(String from) {
        if (audioCache != null && from != null && from.length() > 0) {

            CacheItem.CacheState state = audioCache.getState(from);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {

                Intent intent = new Intent("com.dravolia.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dravolia.extra.FROM_URI", from);
                intent.putExtra("com.dravolia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dravolia.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for any cached key, even one with an empty path. It returns false when there is
     * no map, the key is null or empty, caching is disabled or the key is not cached.
     */
    public final boolean deleteCached(final String from) {
        if (audioCache != null && from != null && from.length() > 0 && CachePreferences.isCachingEnabled()) {

            if (audioCache.isCached(from)) {
                final String path = audioCache.getPath(from);
                if (path != null && path.length() > 0) {

                    File f = new File(path);
                    if (f.exists()) {
                        // The map is captured, so the asynchronous result updates the map that was
                        // current when the delete started, even if selectCache switches maps
                        // meanwhile.
                        final AudioCacheMap cache = audioCache;
                        DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setDownloaded(from, false);
                                    cache.setState(from, CacheItem.CacheState.READY);
                                    broadcastDeleted(from, path);
                                } else {
                                    broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // The file is already gone: the entry is reset at once, and no DELETED
                        // broadcast is sent.
                        audioCache.setDownloaded(from, false);
                        audioCache.setState(from, CacheItem.CacheState.READY);
                    }

                    return true;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * After onDestroy nulls audioCache, these getters return defaults: CacheItem.empty(), false or
     * "".
     */
    public final CacheItem getItem(String from) {
        if (audioCache != null) {
            return audioCache.get(from);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String from) {
        if (audioCache != null) {
            return audioCache.contains(from);
        }
        return false;
    }

    public final boolean isCached(String from) {
        if (audioCache != null) {
            return audioCache.isCached(from);
        }
        return false;
    }

    public final String getCachePath(String from) {
        if (audioCache != null) {
            return audioCache.getPath(from);
        }
        return "";
    }

    // Commands

    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (audioCache != null) {
            audioCache.setState(uri, state);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(uri, progress);
        }
    }

    public final void setDownloaded(String uri, boolean downloaded) {
        if (audioCache != null) {
            audioCache.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Skips a name already loading. loadingFile is set before the loader starts so a repeat call
     * made meanwhile is ignored.
     */
    final void startLoader(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dravolia.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Precondition: loadedFile must not be null. Nothing happens for the current file or a name
     * already flagged not found; otherwise the loader is started with MERGE_AND_DELETE and the
     * result is handled by AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String loadedFile) {
        if (loadedFile.length() > 0) {
            boolean alreadyNotThere = false;
            if (loadedFile.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    alreadyNotThere = prefs.getBoolean("notfound_" + loadedFile, false);
                }
            }
            if (!alreadyNotThere && !loadedFile.equals(currentFile)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dravolia.extra.FILENAME", loadedFile);
                intent.putExtra("com.dravolia.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    // Broadcasts

    final void broadcastLoaded(final String filename) {
        // Every broadcast below adds CATEGORY_DEFAULT and goes through localBroadcast, so only
        // receivers in this process can get it.
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to "" rather than left out, so receivers reading it get an empty string
        // instead of null.
        intent.putExtra("com.dravolia.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorFor(final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.FILE", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries both the message and the key under FILE; the download and delete paths use this
     * form.
     */
    final void broadcastErrorFor(final String uri, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dravolia.extra.FILE", uri);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.FROM_URI", fromUri);
        intent.putExtra("com.dravolia.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.FROM_URI", fromUri);
        intent.putExtra("com.dravolia.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.FROM_URI", fromUri);
        intent.putExtra("com.dravolia.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(final String from, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.FROM_URI", from);
        intent.putExtra("com.dravolia.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The state is sent by its enum name, so state must not be null.
     */
    final void broadcastStatusChanged(String uri, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.dravolia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dravolia.extra.STATUS", state.name());
        intent.putExtra("com.dravolia.extra.FILE", uri);
        localBroadcast.sendBroadcast(intent);
    }

}
