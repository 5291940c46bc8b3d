package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class that is missing from the SDK 35 host but named by
 * Robolectric's WallpaperManager shadow, which fails to load without it.
 */
public final class WallpaperDescription {
}
