package com.lanrenex.deen;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screens' themes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource a theme attribute refers to, or 0. */
    static int getResourceIdFromAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The screen's theme with the given style applied over it. */
    static Resources.Theme resolveTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** The colour of controls in the theme. */
    static int getControlColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorControlNormal, Color.WHITE);
    }

    /** The colour dimmed as the theme dims disabled controls. */
    static int getInactiveColor(Resources.Theme theme, int color) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (Math.round(Color.alpha(color) * alpha) << 24) | (color & 0xFFFFFF);
    }

    /** A colour attribute of the screen's theme. */
    static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }
}
