/*
 * Fills the Audio319146 activity's track info fields from loaded metadata for one AudioItem, then
 * shows dialog 2 after removing dialog 3. Title and description always come from the item; artist,
 * album and genre come from the metadata, or become empty strings when it is null.
 */
package com.lanrenex.deen;

final class Audio319146$17 implements TrackMetadataListener {

    final Audio319146 this$0;
    final AudioItem val$item;

    Audio319146$17(final Audio319146 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.infoTitle = this.val$item.title;
        if(metadata != null) {
            this.this$0.infoArtist = metadata.artist;
            this.this$0.infoAlbum = metadata.album;
            this.this$0.infoGenre = metadata.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.trackInfoLoaded = true;
        // The fields and trackInfoLoaded are all set before prepareTrackInfo and showDialog run,
        // so both calls see the new values.
        this.this$0.prepareTrackInfo();
        this.this$0.showDialog(2);
    }
}
