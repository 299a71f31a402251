package com.lanrenex.deen;

/**
 * Told of each change of a cached track's state.
 */
public interface CacheListener {
    void onStateChanged(String file, CacheItem.CacheState state);
}
