/*
 * Holds a compile-time constant, so isWallpaperDisabled always returns false.
 */
package com.minevan.bubbles.grey.wallpapers;

/**
 * Build switches.
 */
public final class FeatureFlags {

    private static final boolean WALLPAPER_DISABLED = false;

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
