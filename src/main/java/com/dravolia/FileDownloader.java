/*
 * Runs download requests one at a time on the IntentService worker thread: onHandleIntent decides
 * whether to fetch, fetch streams the HTTP body into the .part file while broadcasting progress,
 * and onHandleIntent then broadcasts the outcome once. CANCEL intents are caught in onStartCommand
 * on the main thread and stored in cancelTimes. checkCancelled consults that map before a request
 * starts and after every read chunk, and throws CancellationException to unwind. Every broadcast
 * is built by reply, so it carries all the extras of the request it answers.
 */
package com.dravolia;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH for AudioCacheService. Its broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR carry the request's extras. The body goes to a ".part"
 * file that is renamed when complete, so no partial file is kept.
 */
public class FileDownloader extends IntentService {

    /**
     * Time of the last CANCEL per key; it stops the requests of that key made until then. Written on
     * the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        // The name is given to the worker thread that runs onHandleIntent, one intent at a time.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the running download without waiting in the
        // queue behind it. The intent still goes to super and is queued, where onHandleIntent
        // ignores it.
        if (intent != null && "com.dravolia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.dravolia.extra.FROM_URI");
            if (from != null) {
                // A cancel without TIMESTAMP is stamped with the current time, so it stops every
                // request of that FROM_URI made so far; a later cancel overwrites the earlier
                // time.
                cancelTimes.put(from, intent.getLongExtra("com.dravolia.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Requests are plain intents with no action; only CANCEL has one.
        if (request.getAction() != null) {
            return; // a CANCEL, see onStartCommand
        }
        File to = new File(request.getStringExtra("com.dravolia.extra.TO_PATH"));
        // The body is written next to the target with ".part" appended, so song.mp3 becomes
        // song.mp3.part.
        File part = new File(to.getPath() + ".part");
        // This is also the result when the file already exists and OVERWRITE is false: nothing is
        // fetched, but DOWNLOADED is still sent.
        String result = "DOWNLOADED";
        String error = null;
        try {
            // without OVERWRITE a file already there is kept
            if (request.getBooleanExtra("com.dravolia.extra.OVERWRITE", false) || !to.exists()) {
                // The rename runs only after a complete fetch, so TO_PATH never holds a partial
                // body; a failed rename is reported as an error.
                error = fetch(request, part);
                if (error == null && !part.renameTo(to)) {
                    error = "Unable to write " + to;
                }
            }
        } catch (CancellationException e) {
            // Thrown by checkCancelled; error stays null, so CANCELLED is broadcast rather than
            // ERROR.
            result = "CANCELLED";
        } catch (IOException e) {
            // Network and file errors end as an ERROR broadcast carrying the exception's text.
            error = e.toString();
        }
        // Removes what is left of a failed or cancelled fetch; after a successful rename the .part
        // file no longer exists.
        part.delete();
        if (error != null) {
            send(reply(request, "ERROR").putExtra("com.dravolia.extra.ERROR_MESSAGE", error));
        } else {
            send(reply(request, result));
        }
    }

    /** Returns null when the body is in part, else why it was refused. */
    private String fetch(Intent request, File part) throws IOException {
        String from = request.getStringExtra("com.dravolia.extra.FROM_URI");
        // Checked before DOWNLOADING is sent, so a request cancelled while it was queued
        // broadcasts only CANCELLED.
        checkCancelled(request);
        send(reply(request, "DOWNLOADING"));
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.dravolia.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200 is refused without reading the body, giving for example "HTTP
                // 404 " followed by FROM_URI.
                return "HTTP " + code + " " + from;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.dravolia.extra.UNACCEPTABLE_MIME_TYPES");
            // The content type is cut at ";" and lower-cased before the lookup, so "Audio/MPEG;
            // charset=x" becomes "audio/mpeg"; the list entries must therefore be lower-case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                return "Unacceptable type " + type + " of " + from;
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // 0.
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            // Starting at 0 makes the first chunk report at once, because elapsedRealtime counts
            // from boot; after that PROGRESS goes out at most every 500 ms.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked once per chunk of up to 8192 bytes, so a cancel stops the loop when
                    // the next read returns; onHandleIntent deletes the partial .part file.
                    checkCancelled(request);
                    out.write(buffer, 0, n);
                    done += n;
                    if (SystemClock.elapsedRealtime() - reported >= 500) {
                        reported = SystemClock.elapsedRealtime();
                        send(reply(request, "PROGRESS").putExtra("com.dravolia.extra.PROGRESS_BYTES", done)
                                .putExtra("com.dravolia.extra.TOTAL_BYTES", total));
                    }
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }

    private void checkCancelled(Intent request) {
        Long cancelled = cancelTimes.get(request.getStringExtra("com.dravolia.extra.FROM_URI"));
        // A cancel stops requests stamped at or before it: with a cancel at 1000, a request
        // stamped 900 is cancelled and one stamped 1100 runs. A request without TIMESTAMP counts
        // as 0, so any cancel of its key stops it.
        if (cancelled != null && cancelled >= request.getLongExtra("com.dravolia.extra.TIMESTAMP", 0)) {
            throw new CancellationException();
        }
    }

    private static Intent reply(Intent request, String what) {
        // All request extras are copied, so receivers can match a broadcast to its request by
        // FROM_URI or TO_PATH.
        return new Intent("com.dravolia.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent broadcast) {
        // Sent through LocalBroadcastManager, so only receivers in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
