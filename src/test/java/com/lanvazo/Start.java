/*
 * Launches MainActivity with a given location, lets it run for about a second by idling and
 * sleeping 50 times, then prints the texts on screen and in any dialog. Under native graphics it
 * also draws the window into target/start.png.
 */
package com.lanvazo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lanvazo.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches the app under Robolectric, its host here. The
 * screenshot is written only under native graphics (-Drobolectric.graphicsMode=NATIVE).
 */
public class Start extends Harness {
    @Test
    public void start() throws Exception {
        giveLocation(LATITUDE, LONGITUDE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Sleeping between idle() calls gives background work time to post its results; 50 rounds
        // of 20 ms come to about one second.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
        View window = activity.getWindow().getDecorView();
        System.out.println("== Screen ==\n" + texts(window) + "== Dialog ==\n" + dialogTexts());
        // Other graphics modes do not render real pixels, so no screenshot is taken.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
