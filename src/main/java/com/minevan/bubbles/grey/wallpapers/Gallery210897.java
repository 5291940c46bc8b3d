/*
 * Shows a set of bundled asset images as square thumbnails in a grid, opens a detail screen on
 * tap, and offers "set as wallpaper" and "share" from a long-press context menu. The adapter
 * builds asset paths from a resource array and asks a shared BitmapCache for each thumbnail.
 * Setting a wallpaper first asks for the write-storage permission, keeping the chosen position in
 * a field until the permission callback. Then it either streams the asset straight into
 * WallpaperManager, or copies it to the public Pictures folder, resolves a MediaStore content Uri
 * and launches a "Set as" chooser, with fallbacks. A wallpaper-change receiver, registered in
 * onCreate and unregistered in onDestroy, shows a success toast only after this activity set its
 * pending flag.
 */
package com.minevan.bubbles.grey.wallpapers;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements ItemClickListener so the adapter's view holders can report taps back to onItemClicked
 * with the adapter position.
 */
public class Gallery210897 extends AndromoActivity implements ItemClickListener {

    /**
     * Created in onCreate only when the layout contains the recycler view, so it stays null
     * otherwise.
     */
    PhotoAdapter photoAdapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    // Whether this device can set the wallpaper
    private static boolean canSetWallpaper = ! FeatureFlags.isWallpaperDisabled();

    /**
     * Static and read by PhotoViewHolder to decide whether to attach a context-menu listener and
     * whether to add the Share entry.
     */
    private static boolean shareEnabled = true;

    /**
     * One helper instance shared by every instance of this activity; used only by
     * isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means "not resolved yet"; onCreate resolves it through ThemeResolver only while it still
     * holds -1.
     */
    int themeId = -1;

    /**
     * Needed because the permission result callback carries only the request code, not the item
     * the user picked.
     */
    private int pendingItemPosition; // item waiting for the storage permission
    /**
     * Set right before the rationale dialog is shown, because that dialog's listener reads it when
     * it finally requests the permission.
     */
    int permissionRequestCode;

    /**
     * onRequestPermissionsResult handles only this code and passes any other code to the
     * superclass.
     */
    private final static int STORAGE_PERMISSION_REQUEST_CODE = 2;

    /**
     * Edge length in pixels of each square cell; 0 until onCreate computes it from the display,
     * then handed to the adapter.
     */
    private int thumbnailSize = 0;

    private int columnCount = 0;

    /**
     * Fixed at 1 here, so onCreate always builds a GridLayoutManager and adds the spacing
     * decoration, which only the grid layout gets.
     */
    private int layoutType = 1; // 0=List, 1=Grid

    /**
     * onCreate later looks up the recycler view and the ad container by id in this layout.
     */
    @Override
    protected void setContentView() {
        // Inflate main layout
        setContentView(com.minevan.bubbles.grey.wallpapers.R.layout.photo_index_main);
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.minevan.bubbles.grey.wallpapers.R.string.Gallery210897_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent is reachable only if the shared helper says this activity can navigate to one,
     * given the "material" style string.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.minevan.bubbles.grey.wallpapers.R.array.activity_000_classes);
    }

    private int lastIndex = -1;

    /**
     * Registers the wallpaper receiver, resolves the theme, sizes the cells from the display,
     * installs the layout manager and adapter, and finally loads the ad banner.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Registered before any wallpaper can be set so the success toast can appear; onDestroy
        // unregisters the same receiver instance.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, filter);

        if (themeId == -1) {
            themeId = ThemeResolver.resolveThemeId(this);
        }

        setToolbarTitle(com.minevan.bubbles.grey.wallpapers.R.string.Gallery210897_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // With no recycler view in the layout, no adapter is created, but the ad banner below is
        // still loaded.
        if (recyclerView != null) {

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            // Example on a 1000x1800 display: min(333, 600) gives 333 as a first guess, about a
            // third of the shorter side.
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);

            // Continuing the example: 1000 / 333 = 3 columns by integer division.
            columnCount = display.getWidth() / thumbnailSize;

            // 3 < 1000/333.0 (about 3.003), so the count is raised to 4; a width that divides
            // exactly, such as 1080 with 360, keeps 3.
            if (columnCount < (((double) display.getWidth())/((double)thumbnailSize))) {
                columnCount++;
            }
            // Shrinks cells so the columns fill the width exactly: 1000 / 4 = 250 px. A 1920x1080
            // landscape display gives 360, then 5, then 6 columns of 320 px.
            thumbnailSize = display.getWidth() / columnCount;

            // Tells the RecyclerView that adapter changes never change its own size, which lets it
            // skip relayout of itself.
            recyclerView.setHasFixedSize(true);

            // 0 selects a list, 1 a grid with columnCount columns; any other value falls back to a
            // list.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            // The activity is passed as the click listener so taps arrive at onItemClicked.
            photoAdapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f)); // spacing between cells
            }
            recyclerView.setAdapter(photoAdapter);

        }

        // onDelayedAdLoad repeats this call for the same container.
        AdBannerLoader.loadBanner(this, findViewById(com.minevan.bubbles.grey.wallpapers.R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.loadBanner(this, findViewById(com.minevan.bubbles.grey.wallpapers.R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate; unregistering a receiver that was never
        // registered would throw IllegalArgumentException.
        unregisterReceiver(wallpaperChangeReceiver);
    }


    /**
     * Reads the list of file names once in its constructor, creates square view holders, and fills
     * each thumbnail from the shared BitmapCache, handing it a ThumbnailLoadTask.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {

        /**
         * Resource array of the file names shown as thumbnails; getAssetPath reads a separate
         * array with the same positions.
         */
        int photoIndexArrayId = com.minevan.bubbles.grey.wallpapers.R.array.Gallery210897_photo_index_files;

        private final LayoutInflater inflater;
        Resources resources;
        String[] photoFiles;

        private BitmapCache imageCache = null;

        private int thumbnailSize;

        private ItemClickListener itemClickListener;

        public PhotoAdapter(Context context,
                            int thumbnailSize,
                               ItemClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            // Uses the instance returned by BitmapCache.getInstance, shared with any other caller
            // of it.
            this.imageCache = BitmapCache.getInstance(context);
            this.resources = context.getResources();
            // The array is read once here, so getItemCount and onBindViewHolder both work on this
            // same snapshot.
            photoFiles = resources.getStringArray(this.photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            this.itemClickListener = clickListener;
        }

        /**
         * Forwards plain taps to the listener and builds the long-press menu, encoding the adapter
         * position as the menu item id.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder
                    implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public PhotoViewHolder(View itemView,
                                   int thumbnailSize,
                                      ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // A context-menu listener is attached only when at least one menu entry would be
                // added; otherwise a long press opens no menu.
                if (Gallery210897.canSetWallpaper || Gallery210897.shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces each thumbnail to thumbnailSize x thumbnailSize, so grid cells are
                    // square whatever the image proportions.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (this.clickListener != null) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the holder is
                    // not bound at that moment; the value is passed on as is.
                    int position = this.getAdapterPosition();
                    clickListener.onItemClicked(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu,
                                            View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {

                // The group id selects the action (1 wallpaper, 3 share) and the item id carries
                // the position; onContextItemSelected decodes both.
                final int position = this.getAdapterPosition();
                menu.setHeaderTitle(com.minevan.bubbles.grey.wallpapers.R.string.photo_context_menu_title);
                if (Gallery210897.canSetWallpaper) {
                    menu.add(1, // groupId
                            position, // itemId
                            Menu.NONE, // order
                            com.minevan.bubbles.grey.wallpapers.R.string.photo_context_menu_wallpaper);
                }
                if (Gallery210897.shareEnabled) {
                    menu.add(3, // groupId
                            position, // itemId
                            Menu.NONE, // order
                            com.minevan.bubbles.grey.wallpapers.R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

            if (viewHolder != null && viewHolder.thumbnail != null) {

                // Example: a file name "a.jpg" gives the asset path
                // "Gallery210897/gallery_0/a.jpg".
                String assetFile = "Gallery210897/gallery_0/" + photoFiles[position];

                ThumbnailLoadTask task = new ThumbnailLoadTask(viewHolder.thumbnail, assetFile);
                // The tag is set to the path before the cache lookup; it is cleared only when the
                // cache can return the bitmap at once.
                viewHolder.thumbnail.setTag(assetFile);

                // A non-null result is shown immediately; a null result leaves the image view to
                // the task given to the cache.
                BitmapDrawable bitmap = imageCache.getBitmap(assetFile, task);
                if (bitmap != null) {
                    viewHolder.thumbnail.setImageDrawable(bitmap);
                    viewHolder.thumbnail.setTag(null);
                }

            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {

            // attachToRoot is false because the RecyclerView adds item views itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(com.minevan.bubbles.grey.wallpapers.R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(itemView, thumbnailSize, itemClickListener);
        }


        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

    }

    /**
     * Starts the detail activity, found by class name, with the tapped position in the
     * "index_position" extra.
     */
    @Override
    public final void onItemClicked(int index) {
        try {
            Class<?> cls = Class.forName("com.minevan.bubbles.grey.wallpapers.Gallery210897_Content");
            Intent intent = new Intent(this, cls);
            // CLEAR_TOP makes an instance already on the back stack come forward, closing
            // activities above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException e) {
            // not likely
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the adapter position set in onCreateContextMenu. It is
        // RecyclerView.NO_POSITION when the holder was not bound at the time the menu was built.
        final int index = item.getItemId();

        // No position is known, so the menu item is treated as not handled here.
        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        // Group ids match those added in PhotoViewHolder.onCreateContextMenu.
        switch (item.getGroupId()) {
            case 1: // set wallpaper
                if (canSetWallpaper) {

                    // Both fields are written before the permission check because the dialog
                    // listener and onRequestPermissionsResult read them later.
                    permissionRequestCode = STORAGE_PERMISSION_REQUEST_CODE;
                    pendingItemPosition = index; // used again in onRequestPermissionsResult

                        // When permission is already granted the wallpaper is set at once;
                        // otherwise the result arrives in onRequestPermissionsResult.
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                            // After an earlier denial, a dialog explains the request first; OK
                            // asks for the permission and Cancel does nothing, leaving
                            // pendingItemPosition unused.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                String permissionAlertText = getString(com.minevan.bubbles.grey.wallpapers.R.string.file_save_permission_request);
                                final DialogInterface.OnClickListener clickListener =
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog
                                                    , int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    ActivityCompat.requestPermissions(Gallery210897.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            permissionRequestCode);
                                                }
                                            }
                                        };

                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionAlertText).setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener).create().show();
                            } else {
                                // First request, or the user chose not to be asked again, so the
                                // system dialog (if any) is shown directly.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        STORAGE_PERMISSION_REQUEST_CODE);
                            }
                        } else {
                            // permission is granted, so continue
                            setAsWallpaper(pendingItemPosition);
                        }
                }
                // Reports the item as handled even when wallpapers are disabled or the permission
                // is still pending.
                return true;
            // The view holder adds no items in group 2, so this case only consumes such an item.
            case 2: // add to set wallpaper
                return true;
            case 3: // share with
                if (shareEnabled) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    // The type is always image/jpeg, whatever the asset's file extension.
                    shareIntent.setType("image/jpeg");

                    String assetFile = getAssetPath(index);
                    if (assetFile != "") {
                        // The shared stream is a content Uri whose path is the asset path, so the
                        // receiving app reads the file through that provider.
                        shareIntent.putExtra(Intent.EXTRA_STREAM,
                                Uri.parse(
                                        // must match the authority in the provider's manifest element
                                        "content://com.minevan.bubbles.grey.wallpapers.provider.FileAssetProvider/"
                                                .concat(assetFile)));

                        intent = Intent.createChooser(shareIntent, getString(com.minevan.bubbles.grey.wallpapers.R.string.share_using));
                    }
                    // intent is still null when the entry's asset path was empty, so nothing is
                    // started.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Handles only the storage request code; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != STORAGE_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The length check covers an empty result array, which arrives when the request is
        // interrupted; on denial nothing happens and no message is shown.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pendingItemPosition);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Inner class so it can read and clear the activity's wallpaperSetPending flag; a wallpaper
     * change made elsewhere leaves the flag false and shows no toast.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (wallpaperSetPending) {
                Toast.makeText(context, com.minevan.bubbles.grey.wallpapers.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Clearing the flag gives one toast per wallpaper set by this activity.
                wallpaperSetPending = false;
            }
        }
    }

    /**
     * Set just before handing a stream to WallpaperManager and reset when that fails with
     * IOException.
     */
    private boolean wallpaperSetPending = false;
    /**
     * The same instance must be passed to registerReceiver and unregisterReceiver, hence one final
     * field.
     */
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

    /**
     * Below Gingerbread, unless WallpaperFallback prefers a chooser, the asset is streamed
     * straight into WallpaperManager; otherwise the chooser route is used.
     */
    private void setAsWallpaper(int position) {

        if (! canSetWallpaper) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
                && ! WallpaperFallback.prefersChooser()) {
            // set the wallpaper directly from the asset
            String assetFile = getAssetPath(position);
            if (assetFile != "") {
                try {
                    wallpaperSetPending = true;
                    // The stream is closed in the finally block even when setStream throws; an
                    // IOException from open or setStream resets the flag and shows a failure
                    // toast.
                    InputStream wallpaperStream = getResources().getAssets().open(assetFile);
                    try {
                        WallpaperManager.getInstance(this).setStream(wallpaperStream);
                    } finally {
                        wallpaperStream.close();
                    }
                    getActivityTitleForAnalytics();
                } catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, com.minevan.bubbles.grey.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        setAsWallpaperWithChooser(position);
    }

    /**
     * Copies the asset to shared storage, finds or creates its MediaStore entry, and offers it to
     * apps handling ACTION_ATTACH_DATA.
     */
    private void setAsWallpaperWithChooser(int position) {
        if (canSetWallpaper) {
            String assetFile = getAssetPath(position);
            if (assetFile != "") {
                Uri wallpaperUri = saveWallpaperToStorage(position, canSetWallpaper);
                Uri imageMediaUri = findMediaStoreUri(this, new File(wallpaperUri.getPath()));
                // A null content Uri means the copy is not in MediaStore and the file does not
                // exist, so nothing is launched.
                if (imageMediaUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(imageMediaUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    // The receiving app is given read and write access to the content Uri.
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(setAsIntent,
                            getString(com.minevan.bubbles.grey.wallpapers.R.string.set_as_chooser_title));
                    // The chooser is started in a new task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException nfe) {
                        // When no app handles the chooser intent, WallpaperFallback is tried
                        // first; only if it is unavailable is the asset streamed into
                        // WallpaperManager directly.
                        if (WallpaperFallback.isAvailable()) {
                            WallpaperFallback.start(this);
                            return;
                        }
                        try {
                            // no "set as" handler, so set the wallpaper directly from the asset
                            if (assetFile != "") {
                                try {
                                    wallpaperSetPending = true;
                                    InputStream wallpaperStream = getResources().getAssets().open(assetFile);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(wallpaperStream);
                                    } finally {
                                        wallpaperStream.close();
                                    }
                                    getActivityTitleForAnalytics();
                                } catch (IOException e) {
                                    wallpaperSetPending = false;
                                    Toast.makeText(this, com.minevan.bubbles.grey.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                            // don't crash
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the array on each call and indexes it with the adapter position; a position outside
     * the array throws ArrayIndexOutOfBoundsException.
     */
    private String getAssetPath(int position) {
        String[] photoFiles = getResources()
                .getStringArray(com.minevan.bubbles.grey.wallpapers.R.array.Gallery210897_photo_files);
        // An empty entry yields "", which callers check before using the path.
        if (!"".equals(photoFiles[position])) {
            return "Gallery210897/gallery_0/" + photoFiles[position];
        }
        return "";
    }

    private Uri saveWallpaperToStorage(int position,
                                       boolean isWallpaper) {
        String assetFile = getAssetPath(position);
        File imageFile = null;
        if (assetFile != "") {
            Uri assetUri = Uri.parse(assetFile);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // Takes everything from the last dot: "a.jpg" gives ".jpg". A name without a dot
                // makes lastIndexOf return -1 and substring throw StringIndexOutOfBoundsException.
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));

                // The file is copied to shared storage so that the "Set as" picker can see it
                if (isWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        fileExtension = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    fileName = "image";
                    fileExtension = ".jpg";
                }

                File appDir;
                // Froyo and later use the system's public Pictures directory; older versions build
                // the same path from the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Grey Wallpapers");
                } else {
                    appDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
                            + File.separator + "Grey Wallpapers");
                }
                // The result of mkdirs is not checked; a failure shows up later as an IOException
                // during the copy.
                if (! appDir.exists()) {
                    appDir.mkdirs();
                }
                String targetPath = appDir.getAbsolutePath();
                if (targetPath != null) {
                    // number the file name if a file with that name already exists
                    targetPath = uniqueFileUrl(targetPath, fileName, fileExtension);
                }
                Uri imageFileUri;
                if (targetPath != null) {
                    imageFileUri = Uri.parse(targetPath);
                    if (imageFileUri != null) {
                        imageFile = new File(imageFileUri.getPath());
                    }
                } else {
                    imageFileUri = null;
                }
                if (imageFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package. On
                        // IOException the error is logged, the partial file is deleted and the
                        // user is told; the URI is still returned, so findMediaStoreUri will not
                        // find the file and nothing is launched.
                        copyAssetToFile(getResources().getAssets().openFd(assetFile), imageFile);
                        // Asks the media scanner to index the new file so it can appear in
                        // MediaStore.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageFileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        imageFile.delete();
                        Toast.makeText(this, com.minevan.bubbles.grey.wallpapers.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return imageFileUri;
            }
        }
        return null;
    }

    /**
     * Looks the file up in MediaStore by its path. When it is found the Uri carries its row id,
     * when it is absent but exists on disk a row is inserted, and otherwise null is returned.
     */
    private static Uri findMediaStoreUri(final Context context,
                                        final File imageFile) {

        Uri mediaUri = null;

        final String path = imageFile.getAbsolutePath();
        final String where = MediaStore.Images.Media.DATA + "=? ";
        final String[] whereParams  = new String[]{path};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                where,
                whereParams,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else if (imageFile.exists()) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                // insert returns the new row's Uri, or null when the resolver cannot create it.
                mediaUri = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                // Returning from inside the try still runs the finally block, so the cursor is
                // closed.
                return mediaUri;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaUri;
    }

    /**
     * Copy the asset behind the given descriptor to the given file.
     *
     */
    private static void copyAssetToFile(final AssetFileDescriptor descriptor,
                                       final File toFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            // 8 KB per read.
            byte[] buffer = new byte[1024 * 8]; // Bytes = KB*8

            inputStream = new BufferedInputStream(descriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(toFile));

            int read;

            // read returns -1 at end of stream; only the bytes actually read are written, so a
            // short last chunk is not padded.
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

        } catch (IOException e) {
            // The exception is logged and rethrown so saveWallpaperToStorage can delete the
            // partial file and tell the user.
            e.printStackTrace();
            throw e;
        } finally {

            // cleanup
            try {
                // Closing the buffered output stream flushes its remaining bytes; an IOException
                // from either close is logged and rethrown.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Tries "name.ext", then "name1.ext", "name2.ext" and so on until no file with that name
     * exists. For example, with wallpaper.jpg and wallpaper1.jpg present it returns
     * ".../wallpaper2.jpg". The method only checks names and creates no file.
     */
    private static String uniqueFileUrl(String rootDir,
                                        String fileName,
                                        String fileExtension) {

        int counter = 0;
        String candidate = fileName + fileExtension;

        File file = new File(rootDir, candidate);
        while (file.exists()) {
            counter++;
            candidate = fileName + counter + fileExtension;
            file = new File(rootDir, candidate);
        }
        return "file://" + rootDir + File.separator + candidate;
    }
}
