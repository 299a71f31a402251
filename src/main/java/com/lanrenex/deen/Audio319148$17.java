/*
 * When track metadata arrives, fills the shared track-info fields of the Audio319148 from the
 * captured AudioItem and the metadata, removes dialog 3 and then shows dialog 2.
 */
package com.lanrenex.deen;

final class Audio319148$17 implements TrackMetadataListener {

   final Audio319148 audio;

   final AudioItem item;

   Audio319148$17(final Audio319148 audio319148, final AudioItem audioItem) {
      this.audio = audio319148;
      this.item = audioItem;
   }

   @Override
   public final void onTrackMetadata(final TrackMetadata lastTrackMetadata) {
      this.audio.removeDialog(3);
      Audio319148.access$5100(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // Null metadata still opens the dialog, with artist, album and year set to empty strings so
      // no value from an earlier track remains.
      if (lastTrackMetadata != null) {
         this.audio.trackInfoArtist = lastTrackMetadata.artist;
         this.audio.trackInfoAlbum = lastTrackMetadata.album;
         this.audio.trackInfoYear = lastTrackMetadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      // The shoutcast field is always blanked on this path.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Every field is assigned before access$4900 and showDialog(2), so both see this item's
      // values.
      Audio319148.access$4900(this.audio);
      this.audio.showingTrackInfo = true;
      Audio319148.access$5300(this.audio);
      this.audio.showDialog(2);
   }
}
