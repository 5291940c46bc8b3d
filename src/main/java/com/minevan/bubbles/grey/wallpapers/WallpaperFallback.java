/*
 * Both switches are compile-time constants: prefersChooser always returns true and isAvailable
 * always returns false.
 */
package com.minevan.bubbles.grey.wallpapers;

import android.app.Activity;
import android.content.Intent;

/**
 * Build switches for the platform's wallpaper picker, used when no app takes "Set as".
 */
public final class WallpaperFallback {

    private static final boolean PREFERS_CHOOSER = true;

    private static final boolean AVAILABLE = false;

    public static boolean prefersChooser() {
        return PREFERS_CHOOSER;
    }

    public static boolean isAvailable() {
        return AVAILABLE;
    }

    public static void start(Activity activity) {
        // Fires the system set-wallpaper action with no data attached.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
