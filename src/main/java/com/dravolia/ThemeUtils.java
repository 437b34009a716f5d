/*
 * Reads colours and resource ids from a context's theme: createThemedContext wraps a context in a
 * given theme, and getTextColor and getTintColor read one attribute from such a wrapped context
 * through getColor, falling back when the theme leaves it unset.
 */
package com.dravolia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme look-ups for the toolbar and controls. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int resolveAttribute(Context c, int attrId) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; 0 comes back when the
        // theme does not resolve the attribute.
        return c.getTheme().resolveAttribute(attrId, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context c, int themeResId) {
        return new ContextThemeWrapper(c, themeResId);
    }

    /** The themed context's android:textColorPrimary, -1 when unset. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, -1);
    }

    /** The themed context's colorControlNormal, else the fallback. */
    public static int getTintColor(Context themed, int fallbackColor) {
        return getColor(themed, R.attr.colorControlNormal, fallbackColor);
    }

    private static int getColor(Context themed, int attrId, int fallbackColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attrId});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            // Recycling in finally hands the array back even when getColor throws.
            a.recycle();
        }
    }
}
