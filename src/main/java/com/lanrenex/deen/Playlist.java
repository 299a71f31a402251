package com.lanrenex.deen;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the track being played, the play order and the repeat and
 * shuffle modes the player follows.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** How the playlist is kept up to date. */
    public enum UpdateMode { AUTOMATIC }

    /** Why the playlist moves on: the listener asked for it, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    /** The assets folder that asset tracks' paths are relative to: the part of the id before its last '/'. */
    public String folder;
    public String description;
    public String category;
    public String author;
    public String image;
    public String language;
    public String info;
    public String subtitle;
    /** The screen the playlist belongs to. */
    public String className;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state while it plays this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled play order: item indices. */
    private final List<Integer> order = new ArrayList<>();
    /** The item being played, or -1 before any is chosen. */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : "";
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Whether the screen's track types name a remote list to expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.SourceType.fromName(types[i]) == AudioItem.SourceType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether Playlist's debug logging is on (adb shell setprop log.tag.Playlist DEBUG). */
    public static boolean isDebugEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The address of the track at the index, or null. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index) || index == -1) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same playlist, whatever its order or current track. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        return hasSameTracks(other) && shuffleMode == other.shuffleMode
                && (shuffleMode == ShuffleMode.SEQUENTIAL || order.equals(other.order));
    }

    /** The same tracks, in the list's own order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts at the current track. */
    public void shuffle() {
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int positionOf(int index) {
        return index == -1 || shuffleMode == ShuffleMode.SEQUENTIAL ? index : order.indexOf(index);
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SEQUENTIAL ? position : order.get(position);
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the list starts again, except when a track finished with repeat OFF.
     *
     * @return false when there is nothing more to play
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first comes the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int position = positionOf(currentIndex) - 1;
            currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types),
     * fetching the tracks of each remote list entry when expanding.
     */
    public static class PlaylistExpander {

        private enum TaskState { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String category;
        public String author;
        public String image;
        public String language;
        public String info;
        public String subtitle;
        public String className;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile TaskState state = TaskState.PENDING;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the screen's arrays; only an expandable list has remote lists to fetch. */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == TaskState.PENDING) {
                state = TaskState.RUNNING;
            }
            for (int i = 0; i < files.length && state == TaskState.RUNNING; i++) {
                AudioItem.SourceType type = AudioItem.SourceType.fromName(at(types, i));
                if (type == AudioItem.SourceType.PLAYLIST) {
                    try {
                        fetchTracks(files[i], at(descriptions, i));
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                }
            }
            if (state == TaskState.RUNNING) {
                state = TaskState.FINISHED;
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : "";
        }

        /** Adds the tracks of a remote M3U list, titled by its #EXTINF lines. */
        private void fetchTracks(String listUrl, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(listUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                String trackTitle = null;
                for (String line : readAll(in).split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(trackTitle != null ? trackTitle : line, description, line,
                                AudioItem.SourceType.URL));
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when a remote list could not be fetched or the expansion was cancelled. */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.image = image;
            playlist.language = language;
            playlist.info = info;
            playlist.subtitle = subtitle;
            playlist.className = className;
            playlist.updateMode = updateMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = TaskState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's files: load or save it, with its file's timestamp.
     */
    public static class PlaylistFile {

        public enum FileTaskState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to drop what is being loaded or saved. */
        public volatile FileTaskState state = FileTaskState.PENDING;
        /** When the loaded file was last written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            state = FileTaskState.RUNNING;
            File file = context.getFileStreamPath(fileName);
            String json;
            try (InputStream in = context.openFileInput(fileName)) {
                json = readAll(in);
            }
            timestamp = file.lastModified();
            try {
                playlist = fromJson(new JSONObject(json));
                finish(FileTaskState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                finish(FileTaskState.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = FileTaskState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            finish(FileTaskState.FINISHED);
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private void finish(FileTaskState end) {
            if (state == FileTaskState.RUNNING) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == FileTaskState.PENDING;
        }

        public boolean isRunning() {
            return state == FileTaskState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileTaskState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileTaskState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject()
                    .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                    .put("description", playlist.description).put("category", playlist.category)
                    .put("author", playlist.author).put("image", playlist.image)
                    .put("language", playlist.language).put("info", playlist.info)
                    .put("subtitle", playlist.subtitle).put("className", playlist.className)
                    .put("updateMode", playlist.updateMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("order", new JSONArray(playlist.order));
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("source", item.source.name()).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("description", null),
                        item.getString("url"), AudioItem.SourceType.valueOf(item.getString("source")));
                audioItem.album = item.optString("album", null);
                audioItem.artist = item.optString("artist", null);
                audioItem.year = item.optString("year", null);
                items.add(audioItem);
            }
            Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", playlist.folder);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.author = json.optString("author", null);
            playlist.image = json.optString("image", null);
            playlist.language = json.optString("language", null);
            playlist.info = json.optString("info", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.className = json.optString("className", null);
            playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            JSONArray order = json.getJSONArray("order");
            if (order.length() == items.size()) {
                playlist.order.clear();
                for (int i = 0; i < order.length(); i++) {
                    playlist.order.add(order.getInt(i));
                }
            }
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }
    }
}
