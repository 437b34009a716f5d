// Stand-in for the ad network, which cannot be had here: the screens call it where they would
// load and refresh ads; it shows no ad and leaves the ad container empty.
package com.dravolia;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
