/*
 * Gets the app's display name: from the label resource when the manifest gives one, otherwise from
 * the label the package manager loads.
 */
package com.dravolia;

import android.content.Context;

/** The app's name, for share texts. */
public final class AppUtils {

    private AppUtils() {
    }

    public static int getAppNameResId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context c, int appNameResId) {
        return appNameResId != 0 ? c.getString(appNameResId) : String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager()));
    }
}
