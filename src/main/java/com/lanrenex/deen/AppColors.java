package com.lanrenex.deen;

import android.content.Context;

/**
 * The app's theme and name.
 */
final class AppColors {

    private AppColors() {
    }

    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The app's name, as the launcher shows it under the theme given. */
    static String getAppName(Context context, int themeId) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
