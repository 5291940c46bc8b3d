/*
 * Robolectric checks of the long-press menu on a gallery cell: saving the photo as a wallpaper
 * file and handing it to a Set as chooser, the storage-permission request and its rationale, the
 * fallback that writes the wallpaper directly and toasts once, and sharing through
 * FileAssetProvider. Each test starts from a fresh activity built in startGallery.
 */
package com.minevan.bubbles.grey.wallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoMenuTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Robolectric records a runtime permission request as a started activity with this action, so
     * tests read it from getNextStartedActivity.
     */
    private static final String PERMISSION_REQUEST = PackageManager.ACTION_REQUEST_PERMISSIONS;

    private Gallery210897 gallery;

    @Before
    public void startGallery() {
        // Runs the activity through create, start, resume and visible before each test.
        gallery = Robolectric.buildActivity(Gallery210897.class).setup().get();
    }

    private AlertDialog longPress(int position) {
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position).performLongClick();
        // The long-press menu is a framework AlertDialog, unlike the support-library rationale
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void choose(int position, int entry) {
        shadowOf(longPress(position)).clickOnItem(entry);
        // Drains the main looper so that work the click posted has run before asserting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = gallery.getAssets().open("Gallery210897/gallery_0/" + name)) {
            // Raw bytes, so that saved and shared copies can be compared exactly.
            return in.readAllBytes();
        }
    }

    private static File savedWallpaper(String name) {
        // Saved wallpapers go to a Grey Wallpapers folder under the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Grey Wallpapers/" + name);
    }

    @Test
    public void longPressMenuOffersWallpaperAndShareForThatPhoto() {
        AlertDialog menu = longPress(1);

        assertEquals("Photo", shadowOf(menu).getTitle().toString());
        MenuItem wallpaper = (MenuItem) menu.getListView().getAdapter().getItem(0);
        MenuItem share = (MenuItem) menu.getListView().getAdapter().getItem(1);
        assertEquals("Set as wallpaper", wallpaper.getTitle().toString());
        // The group id tells the two actions apart; both items share item id 1.
        assertEquals(1, wallpaper.getGroupId());
        assertEquals(1, wallpaper.getItemId());
        assertEquals("Share", share.getTitle().toString());
        assertEquals(3, share.getGroupId());
        assertEquals(1, share.getItemId());
    }

    @Test
    public void grantedWallpaperIsSavedUnderANewNameAndSetAsChooserStarts() throws Exception {
        shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
        // Choosing twice on one photo: the second save finds wallpaper.jpg taken and writes
        // wallpaper1.jpg.
        choose(1, 0);
        choose(1, 0);

        assertArrayEquals(asset("grey_02.jpg"), Files.readAllBytes(savedWallpaper("wallpaper.jpg").toPath()));
        assertTrue(savedWallpaper("wallpaper1.jpg").exists());
        // Insert statement 1 is the second save's MediaStore entry, whose DATA column holds the
        // new file's absolute path.
        assertEquals(savedWallpaper("wallpaper1.jpg").getAbsolutePath(), shadowOf(gallery.getContentResolver())
                .getInsertStatements().get(1).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        // Discards the first choice's chooser, so that the second one's is checked.
        shadowOf(gallery).getNextStartedActivity();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The Set as intent points at a MediaStore images URI rather than at the file.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getAuthority(), setAs.getData().getAuthority());
    }

    @Test
    public void withoutPermissionItIsRequestedOrFirstExplained() {
        choose(1, 0);
        // Without the grant, choosing Set as wallpaper requests storage permission instead of
        // saving.
        assertEquals(PERMISSION_REQUEST, shadowOf(gallery).getNextStartedActivity().getAction());
        assertArrayEquals(new String[]{STORAGE}, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);

        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        startGallery(); // one request at a time for each activity
        choose(2, 0);
        // When a rationale should be shown, nothing is requested until its positive button is
        // pressed.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PERMISSION_REQUEST, shadowOf(gallery).getNextStartedActivity().getAction());
        // Request code 2 matches the code passed to onRequestPermissionsResult in
        // permissionResultGoesOnOnlyOnAGrant.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void permissionResultGoesOnOnlyOnAGrant() {
        choose(1, 0);
        assertEquals(PERMISSION_REQUEST, shadowOf(gallery).getNextStartedActivity().getAction());
        gallery.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result starts nothing and writes no file.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(savedWallpaper("wallpaper.jpg").exists());

        shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
        gallery.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After a granted result the save goes on and a chooser is started.
        assertNotNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void withNoSetAsAppTheWallpaperIsWrittenAndOnlyThatChangeToasted() {
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED)); // another app's change
        shadowOf(Looper.getMainLooper()).idle();
        // No toast appears before the app has set any wallpaper.
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(gallery.getApplication()).grantPermissions(STORAGE);
        // checkActivities makes Robolectric's startActivity throw when no activity resolves the
        // intent, so the Set as path fails and the fallback runs.
        shadowOf(gallery.getApplication()).checkActivities(true);
        choose(1, 0);
        // The fallback writes the bitmap as the system wallpaper through WallpaperManager.
        assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
        // Two broadcasts after one set give one toast, so only the first change is answered.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void sharedPhotoIsReadThroughTheProvider() throws Exception {
        // Entry 1 of the menu is Share.
        choose(1, 1);

        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri photo = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Opening the stream goes through FileAssetProvider.openAssetFile, so the bytes must equal
        // the packaged asset.
        try (InputStream in = gallery.getContentResolver().openInputStream(photo)) {
            assertArrayEquals(asset("grey_02.jpg"), in.readAllBytes());
        }
    }
}
