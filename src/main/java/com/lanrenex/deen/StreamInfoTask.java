package com.lanrenex.deen;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page (7.html at the server's root).
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onStreamInfo(ShoutcastInfo info);

        /** Told the status page at the address could not be read; by default, that there is no info. */
        default void setBad7Html(String html) {
            onStreamInfo(ShoutcastInfo.empty());
        }
    }

    /** Told the stream's status, that none could be had, or that the query was cancelled. */
    public interface TaskListener {
        void onTaskCompleted(ShoutcastInfo info);

        void onFailed();

        void onCanceled();
    }

    /**
     * Told to show the stream's info, to show the dialog again once a status page proved bad
     * (given that page's address), or that the status could not be asked for.
     */
    public interface Callback {
        void removeDialogAndRestart(String html);

        void showError(String html);

        void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo);
    }

    private Listener listener;
    private Callback callback;
    private String url;
    private TaskListener taskListener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    public StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    public StreamInfoTask(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            // Shoutcast servers give their status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return ShoutcastInfo.parse(Playlist.readAll(in));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (callback != null) {
            if (info == ShoutcastInfo.empty()) {
                callback.removeDialogAndRestart(url);
            } else {
                callback.showTrackInfo(null, info);
            }
        } else if (taskListener == null) {
            if (info == ShoutcastInfo.empty()) {
                listener.setBad7Html(url);
            } else {
                listener.onStreamInfo(info);
            }
        } else if (info == ShoutcastInfo.empty()) {
            taskListener.onFailed();
        } else {
            taskListener.onTaskCompleted(info);
        }
    }

    @Override
    protected void onCancelled(ShoutcastInfo info) {
        super.onCancelled(info);
        if (taskListener != null) {
            taskListener.onCanceled();
        }
    }
}
