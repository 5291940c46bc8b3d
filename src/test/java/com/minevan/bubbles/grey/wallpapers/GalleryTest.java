/*
 * Robolectric checks of the gallery grid and its detail screen: column count and cell size,
 * thumbnails arriving through ThumbnailLoadTask versus BitmapCache, and a tap that opens a photo,
 * then Up back to the grid.
 */
package com.minevan.bubbles.grey.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {

    /**
     * Returns only after every visible cell has a drawable, or after awaitThumbnails' ten seconds.
     */
    private static RecyclerView startGallery() throws InterruptedException {
        Gallery210897 gallery = Robolectric.buildActivity(Gallery210897.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        GalleryLauncher.awaitThumbnails(grid);
        return grid;
    }

    private static ImageView thumbnail(RecyclerView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.thumbnail);
    }

    @Test
    @Config(qualifiers = "w1000dp-h1600dp-mdpi")
    public void galleryShowsOneThumbnailPerPhotoInColumnsRoundedUp() throws Exception {
        RecyclerView grid = startGallery();

        // 1000 / 333 is 3 and a little, so 4 columns of 250
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // At mdpi one dp is one pixel, so 4 columns of 250 fill the 1000 dp width; six photos in
        // two rows of 250 fit in the 1600 dp height, so all six are laid out.
        assertEquals(6, grid.getChildCount());
        assertEquals(250, thumbnail(grid, 5).getLayoutParams().width);
        assertNotNull(thumbnail(grid, 5).getDrawable());
        // still tagged: it came through the load task, not the cache
        assertEquals("Gallery210897/gallery_0/grey_06.jpg", thumbnail(grid, 5).getTag());
    }

    @Test
    public void cachedThumbnailIsSetAtOnce() throws Exception {
        startGallery();

        // A second activity in the same application gets the same BitmapCache instance, already
        // filled by the first, so binding answers at once without awaiting tasks.
        Gallery210897 again = Robolectric.buildActivity(Gallery210897.class).setup().get();
        ImageView cached = thumbnail((RecyclerView) again.findViewById(R.id.recycler), 2);
        // the tag is cleared only when the cache answered during binding
        assertNull(cached.getTag());
        assertNotNull(cached.getDrawable());
    }

    @Test
    public void tapOpensThatPhotoAndUpGoesBack() throws Exception {
        RecyclerView grid = startGallery();
        grid.getChildAt(1).performClick();

        Intent opened = shadowOf((Gallery210897) grid.getContext()).getNextStartedActivity();
        assertEquals(Gallery210897_Content.class.getName(), opened.getComponent().getClassName());
        // The tapped cell's adapter position is passed as index_position.
        assertEquals(1, opened.getIntExtra("index_position", -1));

        Gallery210897_Content content = Robolectric.buildActivity(Gallery210897_Content.class, opened).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) content.findViewById(R.id.photo)).getDrawable()).getBitmap();
        try (InputStream second = content.getAssets().open("Gallery210897/gallery_0/grey_02.jpg")) {
            // sameAs compares pixels with a plain full-size decode, showing that index 1 maps to
            // grey_02.jpg and that the detail view applies no downsampling.
            assertTrue(shown.sameAs(BitmapFactory.decodeStream(second)));
        }

        // Up runs AndromoActivity.onOptionsItemSelected, which starts the first parent class other
        // than Gallery210897_Content.
        shadowOf(content).clickMenuItem(android.R.id.home);
        assertEquals(Gallery210897.class.getName(),
                shadowOf(content).getNextStartedActivity().getComponent().getClassName());
    }
}
