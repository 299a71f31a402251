/*
 * Shows the track-info dialog without metadata: closes dialog 3, sets title and description from
 * item, blanks the other fields and shows dialog 2.
 */
package com.lanrenex.deen;

final class Audio319153$18 implements Runnable {
  final Audio319153 audio;
  
  final AudioItem item;
  Audio319153$18(Audio319153 audio, AudioItem item) { this.audio = audio; this.item = item; }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Audio319153.access$5100(audio);
    Audio319153.access$5300(audio);
    audio.trackInfoTitle = item.title;
    // Blanked so no values from an earlier track remain.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio319153.access$4900(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
