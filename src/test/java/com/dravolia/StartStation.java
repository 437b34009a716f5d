/*
 * Starts one station through StationRunner, chosen by the station system property and defaulting
 * to Radio255877. It waits until the station plays, then draws the whole window into a bitmap and
 * saves it as a PNG under target/screens. NATIVE graphics mode makes Robolectric draw real pixels,
 * and the qualifiers fix the screen size, and so the size of the picture.
 */
package com.dravolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts one station as the launcher does, with the radio replacement running, and saves a picture
 * of its screen to target/screens/STATION.png: mvn -B test -Dtest=StartStation -Dstation=Radio255877
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartStation {

    @Test
    public void start() throws Exception {
        String station = System.getProperty("station", "Radio255877");
        StationRunner runner = new StationRunner(station);
        try {
            Activity screen = runner.launch(station);
            runner.waitFor(() -> runner.service.isPlaying()); // an expandable list arrives from its manager's thread
            // Two more seconds of main-looper time let delayed screen work run before the picture;
            // run() then handles any service starts that this work made.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            runner.run();
            View decor = screen.getWindow().getDecorView();
            // The size comes from the qualifiers: 360x640 dp at xhdpi, twice the base density,
            // gives a 720x1280 pixel bitmap.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            File file = new File("target/screens/" + station + ".png");
            // The result of mkdirs is not checked, because the folder may already exist from an
            // earlier run.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + file.getAbsolutePath());
        } finally {
            runner.stop();
        }
    }
}
