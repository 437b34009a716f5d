/*
 * Runs one request at a time on the IntentService worker thread. The ringtone type picks the
 * public folder; the sound is opened from assets, a URL or a file path, copied to external storage
 * and registered with MediaStore, the only version-dependent part. A content Uri from the insert
 * becomes the default sound for that type. Every failure, including a missing item or an insert
 * that returns null, falls through to the same ERROR action, with no detail attached.
 */
package com.dravolia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an item's sound into the public Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore and makes it the default sound of that type; then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER");
        // Defaults to TYPE_RINGTONE, and any value other than alarm or notification also gets the
        // Ringtones folder.
        int type = intent.getIntExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and is replaced only once the default has been set.
        String result = "com.dravolia.SetRingtoneService.ERROR";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Named after the last path segment of the item's uri, so on older systems a second
            // copy with the same name overwrites the first.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // Asset paths are taken relative to folder; a uri with a scheme is fetched through
            // URL, and anything else is read as a file path.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : item.uri.contains("://") ? new URL(item.uri).openStream()
                    : new FileInputStream(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only the flag that matches type is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // Closes the source on every path, including an insert that returns null.
            try (InputStream source = in) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore takes no DATA from here on: it places the file and hands out its stream
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null insert leaves uri null, so nothing is copied and ERROR is sent.
                    if (uri != null) {
                        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                            copy(source, out);
                        }
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // Creates the folder if it is absent; if the target still cannot be written,
                    // FileOutputStream throws and ERROR is sent.
                    dir.mkdirs();
                    File target = new File(dir, name);
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(source, out);
                    }
                    // On these versions MediaStore is told where the already written file lies.
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                }
            }
            if (uri != null) {
                // Reached only with a Uri from a successful insert.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.dravolia.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR below
        }
        // Sent through LocalBroadcastManager, so only receivers in this process get it.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static void copy(InputStream source, OutputStream out) throws IOException {
        // Copies until read returns -1; read returns 0 only for an empty buffer, which this is
        // not, so the loop ends at end of stream. The caller closes both streams.
        byte[] buffer = new byte[8192];
        for (int n; (n = source.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
