/*
 * Shared base for the app's activities: onCreate installs the subclass layout, then shows or hides
 * the action bar and sets the Up arrow from isToolbarEnabled and isParentReachable. An Up click
 * restarts the parent that NavigationHelper picks from getParentClassNamesArray and closes this
 * activity.
 */
package com.minevan.bubbles.grey.wallpapers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: content, action bar title and Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * Scanned in order by NavigationHelper.parentClassName; the first name that is not this
     * activity's own class is the Up target.
     */
    public abstract String[] getParentClassNamesArray();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar both this setup and setToolbarTitle do nothing.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Called by the ad service when a delayed ad may be loaded.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parentClassName = NavigationHelper.parentClassName(this);
        if (item.getItemId() == android.R.id.home && parentClassName != null) {
            try {
                Intent intent = new Intent(this, Class.forName(parentClassName));
                // CLEAR_TOP reuses a parent already on the back stack by closing what lies above
                // it; finish covers the case where it was not there.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            } catch (ClassNotFoundException e) {
                // no such parent
            }
        }
        // Other items, and Up with no parent found or loadable, fall to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {

        public boolean canNavigateToParent(AndromoActivity activity, String style) {
            return parentClassName(activity) != null;
        }

        /**
         * The first class in the activity's parent array that is not the activity itself.
         */
        static String parentClassName(AndromoActivity activity) {
            // E.g. an array of {this class, a gallery class} gives the gallery class; an empty
            // array, or one holding only this class, gives null.
            for (String className : activity.getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    return className;
                }
            }
            return null;
        }
    }
}
