/*
 * Launches each of the three screens in turn on a 360 by 640 dp xhdpi configuration with native
 * graphics and waits for its rows. It prints the title and every row title, then draws the
 * window's decor view into an ARGB bitmap and writes it as a PNG under target/screens. Both
 * services are started through Host before the first screen is built.
 */
package com.rennelor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches each screen with Robolectric as the device, prints its title and rows and
 * writes target/screens/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        // Creates the folder if absent, since FileOutputStream would fail without it.
        new File("target/screens").mkdirs();
        for (Class<? extends Activity> type : java.util.Arrays.<Class<? extends Activity>>asList(Audio595600.class, Audio595831.class, Audio596299.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().visible().get();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            // Waits until at least one row is laid out, so the print and the picture show the
            // list.
            host.runUntil("rows", () -> list.getAdapter() != null && list.getChildCount() > 0);
            System.out.println(screen.getTitle());
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                System.out.println("  " + ((PlaylistAdapter) list.getAdapter()).getItem(i).title);
            }
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; PNG is lossless, so quality 100
            // changes nothing.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screens/" + type.getSimpleName() + ".png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
