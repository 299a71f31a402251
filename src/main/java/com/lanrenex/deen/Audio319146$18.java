/*
 * Fills the Audio319146 activity's track info from the AudioItem alone, with empty artist, album,
 * genre and comment, then shows dialog 2 after removing dialog 3.
 */
package com.lanrenex.deen;

final class Audio319146$18 implements Runnable {

    final Audio319146 this$0;
    final AudioItem val$item;

    Audio319146$18(final Audio319146 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // prepareTrackInfo runs here before the fields and trackInfoLoaded are set, the reverse of
        // the order used when metadata loads.
        this.this$0.prepareTrackInfo();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateTrackViews();
        this.this$0.trackInfoLoaded = true;
        this.this$0.showDialog(2);
    }
}
