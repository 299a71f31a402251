package com.lanrenex.deen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    /**
     * Each constructor stores one kind of callback, and deliver passes the tags to the callback
     * that was set.
     */
    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    public AssetInfoTask(UrlInfoTask.Callback callback) {
        this.callback = callback;
    }

    public AssetInfoTask(StreamInfoTask.Listener streamListener) {
        this.streamListener = streamListener;
    }

    public AssetInfoTask(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read, and its offset and length select the asset's
            // bytes within the packaged file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release runs on success and on failure, and any exception it throws is only logged,
            // so the result still comes through.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // This runs on the main thread after doInBackground, with either the tags or null.
        deliver(metadata);
    }
}
