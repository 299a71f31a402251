/*
 * Holds the audio cache index in memory, keyed by track address, and carries it between processes
 * as a parcel and to disk as JSON. Setters create an entry on first use through itemFor, while
 * readers fall back to CacheItem.empty() without adding one. toJson and fromJson round-trip each
 * entry's path, state name, cached flag and progress, and the parcel reuses that JSON, wrapping
 * JSON errors in IllegalStateException. The listener travels in neither form.
 */
package com.lanrenex.deen;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: each track address with its entry. It travels to the saver and from
 * the loader as a parcel, and is stored as JSON.
 */
public class AudioCacheMap implements CacheDialogHelper, Parcelable {

    /** A map with no entries, for a service with no cache loaded. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps first-insertion order, so toJson walks entries in the order they were
     * first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: any setter on an unknown address adds a fresh CacheItem, which then shows in
     * hasItem and in the saved JSON.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void setItemProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public void setItemProgress(String uri, int progress, CacheItem.CacheState state) {
        setItemProgress(uri, progress);
        setItemState(uri, state);
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        itemFor(uri).cached = flag;
    }

    @Override
    public void setItemPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    @Override
    public void setItemState(String uri, CacheItem.CacheState state) {
        // The listener hears only real changes; setting the state an entry already has does
        // nothing, and a new entry reports its first state unless it equals the state a fresh
        // CacheItem starts with.
        CacheItem item = itemFor(uri);
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStateChanged(uri, state);
            }
        }
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeItem(String uri) {
        items.remove(uri);
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Reading never adds an entry; unknown addresses get CacheItem.empty(), so callers need no
        // null check.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        // hasItem is checked first so items.get cannot return null here.
        return hasItem(uri) && items.get(uri).cached;
    }

    @Override
    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    @Override
    public String createPath(String uri) {
        return new File(getCacheDirectory(), getFileName(uri)).getPath();
    }

    @Override
    public String getCacheDirectory() {
        // Depends only on external storage, not on the map's entries, which is why an empty map
        // can compute paths.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanrenex.deen/cache/audio").getPath();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("path", item.path).put("state", item.state.name())
                    .put("cached", item.cached).put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            // The typed getters throw JSONException when a key is missing or mistyped; a state
            // name not in CacheState makes valueOf throw IllegalArgumentException instead.
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.itemFor(uri);
            item.path = entry.getString("path");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map goes as one JSON string, so the parcel and the saved file share a
            // single format.
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
