package com.lanrenex.deen;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A cancellable query for a track's info, run off the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Told the tags read from a track; each is null when the track has none or could not be read. */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Told the tags read, that none could be read, or that the query was cancelled. */
    public interface TaskListener {
        void onTaskCompleted(TrackMetadata info);

        void onFailed();

        void onCanceled();
    }

    Listener listener;
    TaskListener taskListener;
    UrlInfoTask.Callback callback;
    StreamInfoTask.Listener streamListener;

    /** Hands the tags read, or null, to whichever listener the task has. */
    void deliver(TrackMetadata metadata) {
        if (streamListener != null) {
            // A track is not a stream: a stream listener is told there is no stream info.
            streamListener.onStreamInfo(ShoutcastInfo.empty());
        } else if (callback != null) {
            // A callback shows the item's own title and description; it is not given the tags.
            if (metadata == null) {
                callback.showError(null);
            } else {
                callback.showTrackInfo(null, null);
            }
        } else if (taskListener == null) {
            if (metadata == null) {
                listener.onTrackInfo(null, null, null, null);
            } else {
                listener.onTrackInfo(metadata.title, metadata.album, metadata.artist, metadata.year);
            }
        } else if (metadata == null) {
            taskListener.onFailed();
        } else {
            taskListener.onTaskCompleted(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        if (taskListener != null) {
            taskListener.onCanceled();
        }
    }

    /** Reads the tags of the track the retriever has been given; the caller releases it. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }
}
