/*
 * render draws a view at its current size into a new ARGB_8888 bitmap. save writes that bitmap as
 * PNG under target/screenshots, inside the basedir system property or the working directory when
 * it is unset, and creates the folder and overwrites any file of the same name.
 */
package com.game.woodscrew;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Renders a view (normally the decor view) into a Bitmap and writes it as PNG under target/screenshots. */
final class Screens {
    private Screens() {}

    static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static File save(Bitmap bitmap, String name) throws IOException {
        File dir = new File(System.getProperty("basedir", "."), "target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("compress failed: " + file);
        }
        return file;
    }
}
