/*
 * Robolectric run of the gallery screen whose NATIVE graphics mode gives window.draw real pixels;
 * awaitThumbnails, the step that waits for background decodes, is shared with GalleryTest.
 */
package com.minevan.bubbles.grey.wallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the gallery on Robolectric, draws its window to target/gallery.png and prints the
 * title and the number of photo cells: mvn -q test -Dtest=GalleryLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryLauncher {

    @Test
    public void start() throws Exception {
        // setup drives create, start, resume and visible, so the decor view has a laid-out size.
        Gallery210897 gallery = Robolectric.buildActivity(Gallery210897.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        awaitThumbnails(grid);

        View window = gallery.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/gallery.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // getChildCount counts only the cells laid out on screen, not every photo.
        System.out.println(gallery.getSupportActionBar().getTitle() + ": " + grid.getChildCount() + " photo cells");
    }

    /**
     * Runs the main looper until every cell's thumbnail is set, for ten seconds at most.
     */
    static void awaitThumbnails(RecyclerView grid) throws InterruptedException {
        for (int waited = 0; waited < 10000; waited += 10) {
            // Decodes run on AsyncTask pool threads and post onPostExecute to the main looper,
            // which Robolectric drains only when idle is called.
            shadowOf(Looper.getMainLooper()).idle();
            // An empty grid counts as not loaded, so waiting goes on until layout adds cells.
            boolean loaded = grid.getChildCount() > 0;
            for (int i = 0; i < grid.getChildCount(); i++) {
                loaded &= ((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() != null;
            }
            if (loaded) {
                return;
            }
            // 1000 rounds of 10 ms; on timeout it returns without failing.
            Thread.sleep(10);
        }
    }
}
