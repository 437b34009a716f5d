package com.dravolia;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** SKELETON: filled by issue 7. The base of every station screen. */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class AppChecker {
        public AppChecker() {
        }

        public boolean isReachable(Context c, String key) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() { return false; }

    public String[] getParentClassNamesArray() { return new String[0]; }

    protected boolean isDetailActivity() { return false; }

    protected boolean isParentReachable() { return false; }

    protected boolean isToolbarEnabled() { return true; }

    public void onDelayedAdLoad() { }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) { }

    protected void setToolbarTitle(int titleResId) { }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }
}
