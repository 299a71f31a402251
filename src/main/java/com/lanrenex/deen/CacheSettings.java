package com.lanrenex.deen;

import android.os.Environment;

/**
 * The audio cache's settings.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /** Whether entries are dropped when their file is gone from the cache folder. */
    static boolean shouldVerifyFiles() {
        return true;
    }

    /** Whether tracks queued for the cache are downloaded without being asked. */
    static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** The cache folder is on external storage, which must be mounted to write to it. */
    static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
