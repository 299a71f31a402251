/*
 * Reads the tags of a remote track off the main thread. doInBackground opens the first URL in a
 * MediaMetadataRetriever, hands the retriever to readTags, and yields null when any
 * RuntimeException is thrown, releasing the retriever either way. onPostExecute passes that
 * result, null included, to deliver. Each constructor stores a different kind of listener.
 */
package com.lanrenex.deen;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackMetadata> {

    public UrlInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Told to show the track's info, or that it could not be read. */
    public interface Callback {
        void removeDialogAndRestart(String html);

        void showError(AudioItem item);

        void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo);
    }

    public UrlInfoTask(Callback callback) {
        this.callback = callback;
    }

    public UrlInfoTask(StreamInfoTask.Listener streamListener) {
        this.streamListener = streamListener;
    }

    public UrlInfoTask(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release has its own catch so that a failure there cannot replace the value already
            // returned.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        deliver(metadata);
    }
}
