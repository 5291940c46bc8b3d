/*
 * Reads the application's default theme resource id, which is 0 when the manifest sets none.
 */
package com.minevan.bubbles.grey.wallpapers;

import android.content.Context;

public final class ThemeResolver {

    /**
     * The theme that the manifest gives the application.
     */
    public static int resolveThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
