/*
 * Drives SetRingtoneService as a screen starts it, against a local RadioServer and the MediaRows
 * provider registered under the media authority. MediaRows keeps inserted rows in memory and keeps
 * each row's bytes in a cache file opened through openFile. The service's outcome is heard through
 * its local broadcasts, RINGTONE_SET or ERROR, which the listener records in order. The tests then
 * check the default sound URI for each type, the row it points to and the bytes behind it.
 */
package com.dravolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;

import com.dravolia.radio.RadioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SetRingtoneService started with the intent the screens build, on a host with MediaStore's rows. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The host has no media provider: this one keeps MediaStore's rows, and a file for each row's bytes. */
    public static class MediaRows extends ContentProvider {
        /**
         * Keyed by id from 1 upwards; each row keeps the ContentValues it was inserted with.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Refusing _data means a row can only get its bytes through openFile, never from a
            // file path stored in the row.
            if (values.containsKey("_data")) {
                throw new IllegalArgumentException("Mutation of _data is not allowed"); // as from Android 10
            }
            // The id is the row count after the put: the first insert gets 1 and the URI …/1, the
            // second gets 2. Ids stay distinct because nothing is ever removed, since delete
            // returns 0.
            rows.put(rows.size() + 1L, values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Only inserted ids have a type; ContentUris.parseId reads the last path segment as a
            // number.
            return rows.containsKey(ContentUris.parseId(uri)) ? "audio/mpeg" : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Row 1 maps to cacheDir/row1. The mode string, such as "w" or "r", is parsed into
            // open flags, so a write creates the file and a later read returns what was written.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "row" + uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final RadioServer server = new RadioServer(0);
    /**
     * Actions of the received broadcasts in arrival order; each check removes the oldest one.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };
    private MediaRows media;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Registers MediaRows under "media", the authority that MediaStore URIs use, so the
        // service's resolver calls land here.
        media = Robolectric.setupContentProvider(MediaRows.class, "media");
        IntentFilter filter = new IntentFilter("com.dravolia.SetRingtoneService.RINGTONE_SET");
        // Both actions share one filter, so success and error reach heard in the order they were
        // sent.
        filter.addAction("com.dravolia.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        server.stop();
    }

    /** Hands the service the intent a screen's setRingtone starts it with. */
    private void setRingtone(String url, int type) {
        AudioItem item = new AudioItem();
        item.title = "Show";
        item.uri = url;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_ITEM", item);
        // The cast picks the String overload of putExtra, so the folder extra is present but null.
        intent.putExtra("com.dravolia.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.dravolia.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the service's work has
        // finished when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so it is idled before the caller
        // reads heard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordingBecomesTheDefaultSoundOfEachType() throws Exception {
        String show = server.baseUrl() + "/files/show.mp3";
        byte[] served;
        // The reference bytes are fetched from the server first, so the comparison does not rely
        // on knowing what the server serves.
        try (InputStream in = new URL(show).openStream()) {
            served = in.readAllBytes();
        }
        // Both types run in one test, so the alarm's insert gets id 2 and each type's default must
        // still point at its own row.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM}) {
            setRingtone(show, type);
            assertEquals("com.dravolia.SetRingtoneService.RINGTONE_SET", heard.remove(0));
            // The default sound for the type is read back, and its id selects the MediaRows row.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            ContentValues row = media.rows.get(ContentUris.parseId(sound));
            // is_alarm must be true only for the alarm type; getAsBoolean gives a Boolean, so a
            // missing key fails as null against false.
            assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean("is_alarm"));
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(served, in.readAllBytes());
            }
        }
    }

    @Test
    public void unreadableAddressEndsInErrorWithNoRow() {
        // An address the server does not serve as audio, with the notification type.
        setRingtone(server.baseUrl() + "/files/missing.txt", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("com.dravolia.SetRingtoneService.ERROR", heard.remove(0));
        // No row means the service gave up before it inserted anything into the media provider.
        assertTrue(media.rows.isEmpty());
    }
}
