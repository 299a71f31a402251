package com.lanrenex.deen;

/**
 * One track's entry in the audio cache: where its file goes, whether it is there, and its state.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, PAUSED, STOPPED, STREAMING
    }

    public String path = "";
    public CacheState state = CacheState.NONE;
    /** The file is downloaded and kept in the cache. */
    public boolean cached;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
