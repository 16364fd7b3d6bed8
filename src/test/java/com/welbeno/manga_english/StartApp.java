/*
 * Starts the SiteStandIn server and then MainActivity under Robolectric, draws the activity's
 * whole window into a bitmap and saves it as a PNG.
 */
package com.welbeno.manga_english;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welbeno.manga_english.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import site.SiteStandIn;

/**
 * The start command (mvn -B test -Dtest=StartApp): starts the site stand-in, then the app's
 * MainActivity under Robolectric, shows it and writes its screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // start sets the JVM's http proxy properties, so it has to run before the activity makes
        // any request.
        SiteStandIn.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view after the looper has run, so the bitmap matches the laid-out
        // window.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
