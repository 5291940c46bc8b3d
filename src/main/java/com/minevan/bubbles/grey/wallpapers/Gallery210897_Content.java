/*
 * Full-screen view of one gallery photo: onCreate reads the index_position extra, looks the file
 * name up in the Gallery210897_photo_files array and decodes that asset under
 * Gallery210897/gallery_0/ into the photo view. Up leads to the first class in
 * activity_000_classes that is not this one.
 */
package com.minevan.bubbles.grey.wallpapers;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the photo at the position given by the extra index_position.
 */
public class Gallery210897_Content extends AndromoActivity {

    /**
     * Holds no state, so one shared instance serves every activity.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    @Override
    protected void setContentView() {
        setContentView(com.minevan.bubbles.grey.wallpapers.R.layout.photo_content_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.minevan.bubbles.grey.wallpapers.R.string.Gallery210897_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.minevan.bubbles.grey.wallpapers.R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Comes after super.onCreate, which has set the layout and configured the action bar.
        setToolbarTitle(com.minevan.bubbles.grey.wallpapers.R.string.Gallery210897_activity_title);

        // A missing extra means the first photo; e.g. index 1 selects the array's second file,
        // grey_02.jpg.
        int index = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources()
                .getStringArray(com.minevan.bubbles.grey.wallpapers.R.array.Gallery210897_photo_files);
        try (InputStream stream = getAssets().open("Gallery210897/gallery_0/" + photoFiles[index])) {
            ImageView photo = findViewById(R.id.photo);
            // Decoded at full size on the main thread, unlike the grid thumbnails; a failed open
            // is only logged, leaving the view empty.
            photo.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
