/*
 * A shared harness that starts a station screen with its AudioService wired in by hand. The
 * constructor starts a RadioServer on port 8000, declares to ShadowMediaPlayer every stream the
 * station's list can reach, and answers binds to AudioService with one instance's binder. launch
 * starts the activity through its manifest launcher entry. run and waitFor pump the main looper
 * and deliver started-service intents, and stop frees the port for the next runner.
 */
package com.dravolia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.dravolia.radio.RadioServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

/**
 * Starts a station as the launcher does, with the radio replacement on port 8000 (the station data
 * names it) and the screen's AudioService running: binds are answered with the service's binder and
 * every service the app starts gets its intent.
 */
final class StationRunner {

    final Application app = RuntimeEnvironment.getApplication();
    final RadioServer server = new RadioServer(8000);
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    /**
     * Counts AudioService starts, so each onStartCommand call gets a new, rising start id.
     */
    private int startId;

    StationRunner(String station) throws Exception {
        // other builds on this machine may hold port 8000 for a while
        for (int tries = 0; ; tries++) {
            try {
                server.start();
                break;
            } catch (java.net.BindException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
        String[] files = app.getResources().getStringArray(
                app.getResources().getIdentifier(station + "_track_files", "array", app.getPackageName()));
        for (String file : files) {
            String list = file.replaceFirst(".*/lists/(.+)\\.(pls|m3u)$", "$1");
            if (list.equals(file)) {
                declareStream(file);
            } else {
                // A list stands for the two streams NAME-1 and NAME-2 that its expansion yields,
                // so both are declared.
                declareStream(server.baseUrl() + "/stream/" + list + "-1");
                declareStream(server.baseUrl() + "/stream/" + list + "-2");
            }
        }
        // Every bindService for AudioService gets this instance's binder, so the screen and the
        // tests see one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent(app, AudioService.class)));
    }

    private static void declareStream(String url) {
        // A duration of 3600000 ms, one hour, and a preparation delay of 0, so the shadow player
        // has the stream ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Launches the station through its MAIN/LAUNCHER entry in the manifest. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(String station) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent intent = null;
        // If several entries match, the last one wins; the copied intent keeps MAIN and LAUNCHER,
        // so the screen sees a launcher start.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals("com.dravolia." + station)) {
                intent = new Intent(launcher).setComponent(new ComponentName(app, info.activityInfo.name));
            }
        }
        assertTrue(station + " is no launcher entry", intent != null);
        // The activity class is looked up under the same name as the launcher entry.
        Class<T> cls = (Class<T>) Class.forName("com.dravolia." + station);
        // setup() runs create, start and resume; run() then delivers the services the screen
        // started.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        run();
        return controller.get();
    }

    /** Runs posted work and hands every started service its intent, until nothing is left. */
    void run() throws Exception {
        // Capped at 50 rounds so that services which keep starting others cannot loop forever;
        // each round idles the looper and then hands over one started intent.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                // The single AudioService instance gets every intent sent to it, so the state the
                // screen is bound to is the state the tests read.
                service.onStartCommand(started, 0, ++startId);
            } else {
                // Any other service is built fresh for its intent and started once with start id
                // 1.
                Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                        .asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
            }
        }
    }

    /** Runs posted work until the condition holds (background tasks included), at most 10 s. */
    void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before each round, so waitFor fails about 10 s after it was called.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to post their results before the looper is
            // idled again.
            Thread.sleep(20);
            run();
        }
    }

    void stop() {
        server.stop();
    }
}
