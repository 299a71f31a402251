/*
 * Runnable that removes dialog 3 and opens dialog 2 for one AudioItem, showing only its title and
 * description after blanking artist, album, year and shoutcast.
 */
package com.lanrenex.deen;

final class Audio319148$18 implements Runnable {

   final Audio319148 audio;

   final AudioItem item;

   Audio319148$18(final Audio319148 audio319148, final AudioItem audioItem) {
      this.audio = audio319148;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio319148.access$5100(this.audio);
      Audio319148.access$5300(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Runs only after every field is set, so the views get this item's values and none from an
      // earlier track.
      Audio319148.access$4900(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
