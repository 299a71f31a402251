/*
 * Runnable that removes dialog 3 and opens dialog 2 for one AudioItem with only its title and
 * description, after resetting and blanking the shared track-info fields.
 */
package com.lanrenex.deen;

final class Audio319149$18 implements Runnable {

   final Audio319149 audio;

   final AudioItem item;

   Audio319149$18(final Audio319149 audio319149, final AudioItem audioItem) {
      this.audio = audio319149;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      // Here refreshTrackInfoDialog runs before the fields are set, whereas the task listener
      // calls it after populateTrackInfoViews.
      this.audio.refreshTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.populateTrackInfoViews();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
