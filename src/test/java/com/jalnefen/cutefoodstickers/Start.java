/*
 * Launches the app through MainActivityTest's helpers, waits until the last laid-out sticker has
 * an image, then draws the window's decor view into a bitmap and writes it as PNG. NATIVE graphics
 * mode is set on the class so the drawing yields real pixels.
 */
package com.jalnefen.cutefoodstickers;

import android.graphics.*;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as the launcher does and saves its screen to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        // Waiting on the last visible child means the screen is not captured before all images
        // have loaded.
        MainActivityTest.awaitSticker(activity, MainActivityTest.grid(activity).getChildCount() - 1);
        var screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
