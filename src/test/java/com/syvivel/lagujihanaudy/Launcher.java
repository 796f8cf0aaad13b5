/*
 * Builds Audio533438 through its full start-up, lets the host settle and moves time on a second,
 * then draws the window's decor view into an ARGB bitmap and writes it as a PNG under target/.
 */
package com.syvivel.lagujihanaudy;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs Audio533438 as Android would (create, start, resume), lets the app settle, and
 * writes the window to target/Audio533438.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Audio533438 activity = Robolectric.buildActivity(Audio533438.class).setup().get();
        host.settle();
        host.advance(1000);

        View window = activity.getWindow().getDecorView();
        // The decor view has a size only once setup() has laid it out; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/Audio533438.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
