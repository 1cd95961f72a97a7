package com.cyriRo.wongbumen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app from its launcher activity under Robolectric, does the host's part (runs the
 * services the app starts, delivers their broadcasts), prints the track titles the screen lists
 * and saves a picture of the screen to target/screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Audioplayer_1613315972_edb543cf5b player = Robolectric.buildActivity(Audioplayer_1613315972_edb543cf5b.class).setup().get();
        ListView list = player.findViewById(android.R.id.list);
        // The list fills only after the services the app starts have run, so the host runs them
        // until there are rows.
        Host.runUntil(() -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("track: " + list.getAdapter().getItem(i));
        }
        View screen = player.getWindow().getDecorView();
        // A zero width or height makes createBitmap throw, so the screen must have been laid out
        // by setup().
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The target directory must already exist; FileOutputStream does not create it.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
