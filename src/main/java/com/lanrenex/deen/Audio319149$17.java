/*
 * Task listener that fills the shared track-info fields of an Audio319149 from one AudioItem and
 * its TrackMetadata, refreshes the views and shows dialog 2 after removing dialog 3; a failed task
 * takes the same path with null metadata.
 */
package com.lanrenex.deen;

final class Audio319149$17 implements TrackInfoTask.TaskListener {

   final Audio319149 audio;

   final AudioItem item;

   Audio319149$17(final Audio319149 audio319149, final AudioItem audioItem) {
      this.audio = audio319149;
      this.item = audioItem;
   }

   @Override
   public final void onTaskCompleted(final TrackMetadata lastTrackMetadata) {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      // Null metadata still opens the dialog, with artist, album and year blank rather than left
      // from an earlier track.
      if (lastTrackMetadata != null) {
         this.audio.trackInfoArtist = lastTrackMetadata.artist;
         this.audio.trackInfoAlbum = lastTrackMetadata.album;
         this.audio.trackInfoYear = lastTrackMetadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Runs after every field is assigned, so the views and the refreshed dialog show this item's
      // values.
      this.audio.populateTrackInfoViews();
      this.audio.showingTrackInfo = true;
      this.audio.refreshTrackInfoDialog();
      this.audio.showDialog(2);
   }

   @Override
   public final void onFailed() {
      onTaskCompleted(null);
   }

   /**
    * A cancelled task leaves dialog 3 in place and changes no field.
    */
   @Override
   public final void onCanceled() {
   }
}
