/*
 * Helpers that read colors and resource ids from a context's current theme, and wrap a context in
 * another theme. Every color lookup goes through getColor, which reads one attribute into a
 * TypedArray and gives the caller's default where the theme doesn't define it.
 */
package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

    /**
     * A default of 0 means an undefined attribute comes back as fully transparent black.
     */
    public static int resolveColorAttr(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    // The resource a theme attribute points at, e.g. a style; 0 where the theme has none.
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The wrapper applies themeId on top of the given context, so attributes resolved through it
     * use that theme.
     */
    public static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A one-element attribute array, so the value is always at index 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        // The color is read before recycle, because a recycled TypedArray must not be read again.
        values.recycle();
        return color;
    }
}
