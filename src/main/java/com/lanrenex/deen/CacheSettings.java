package com.lanrenex.deen;

import android.os.Environment;

/**
 * The audio cache's settings.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache folder is on external storage, which must be mounted to write to it. */
    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
