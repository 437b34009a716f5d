/*
 * Gives every station screen a shared lifecycle. onCreate lets the subclass set its layout,
 * installs the toolbar as the action bar, and turns on Up only when the subclass says a parent is
 * reachable. onPostCreate then reads the toolbar's background color and the text color of the
 * toolbar theme and hands both to onToolbarSwatchReady. It also schedules onDelayedAdLoad one
 * second later, and onDestroy cancels that load if it is still pending. Up navigation tries
 * getParentClassNamesArray in order and falls back to finishing the screen.
 */
package com.dravolia;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of every station screen: toolbar, Up navigation and the delayed ad load. */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Delay before onDelayedAdLoad runs, counted from onPostCreate; a screen destroyed sooner
     * never gets the call.
     */
    private static final long AD_LOAD_DELAY_MS = 1000;

    /** Reads a feature switch stored in the default SharedPreferences (false when unset). */
    public static class AppChecker {
        public AppChecker() {
        }

        /**
         * Returns false both when the key was never stored and when it was stored as false, so the
         * two cases cannot be told apart.
         */
        public boolean isReachable(Context c, String key) {
            return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, false);
        }
    }

    /**
     * Created with the activity on its thread, so the delayed ad load runs on that thread's
     * looper, the main thread for an activity.
     */
    private final Handler adHandler = new Handler();
    /**
     * One fixed instance, so onDestroy can remove exactly the callback that onPostCreate posted.
     */
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's own setContentView; it must inflate the layout before the toolbar lookup
        // below, and a layout without R.id.toolbar leaves the action bar as the theme provides it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // With no action bar nothing is done; Up appears only when a subclass overrides
        // isParentReachable to return true.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both colors stay -1 when the toolbar is missing, its background is not a plain
        // ColorDrawable, or the theme attribute resolves to 0.
        int swatch = -1;
        int text = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                swatch = ((ColorDrawable) background).getColor();
            }
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                text = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
            }
        }
        onToolbarSwatchReady(swatch, text);
        // Posted each time onPostCreate runs; onDestroy removes it if it has not fired yet.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending ad load so it cannot fire on a destroyed activity.
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Tried in order by Up navigation; the empty default makes Up simply finish the screen.
     */
    public String[] getParentClassNamesArray() { return new String[0]; }

    protected boolean isDetailActivity() { return false; }

    protected boolean isParentReachable() { return false; }

    protected boolean isToolbarEnabled() { return true; }

    public void onDelayedAdLoad() { }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) { }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /** The base has no shared items of its own, so addCommonItems adds nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The first parent class that resolves in this package is started with CLEAR_TOP,
            // which brings an existing instance in the task forward and removes the screens above
            // it; a class that does not resolve is skipped.
            for (String className : getParentClassNamesArray()) {
                Intent parent = new Intent().setClassName(this, className);
                if (parent.resolveActivity(getPackageManager()) != null) {
                    parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(parent);
                    return true;
                }
            }
            // No parent listed or none resolved, so this screen just closes and returns to
            // whatever is below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
