package com.lanrenex.deen;

/**
 * The audio cache's map from a track's address to its entry.
 */
public interface CacheDialogHelper {

    void setItemProgress(String uri, int progress);

    void setItemProgress(String uri, int progress, CacheItem.CacheState state);

    void setItemFlag(String uri, boolean flag);

    void setItemPath(String uri, String path);

    void setItemState(String uri, CacheItem.CacheState state);

    void setListener(CacheListener listener);

    void removeItem(String uri);

    /** The entry, or an empty one when the address has none. */
    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    /** The address has an entry whose file is downloaded. */
    boolean isCached(String uri);

    CacheItem.CacheState getState(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /** Where the file of the address goes in the cache folder. */
    String createPath(String uri);

    String getCacheDirectory();
}
