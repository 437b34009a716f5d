package com.dravolia;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** SKELETON: filled by issue 7. Theme look-ups for the toolbar and controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int resolveAttribute(Context c, int attrId) {
        TypedValue value = new TypedValue();
        return c.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    public static int getTextColor(Context themed) {
        return -1;
    }

    public static int getTintColor(Context themed, int fallbackColor) {
        return fallbackColor;
    }
}
