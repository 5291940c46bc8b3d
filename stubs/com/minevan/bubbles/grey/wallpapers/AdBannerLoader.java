/*
 * loadBanner ignores both arguments.
 */
package com.minevan.bubbles.grey.wallpapers;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and leaves the
 * ad area empty.
 */
public final class AdBannerLoader {

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }
}
