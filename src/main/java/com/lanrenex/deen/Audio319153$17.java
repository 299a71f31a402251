/*
 * Fills the track-info fields of audio from item and the received metadata, then closes dialog 3
 * and shows dialog 2 with showingTrackInfo set.
 */
package com.lanrenex.deen;

final class Audio319153$17 implements TrackMetadataListener {
  final Audio319153 audio;
  final AudioItem item;
  
  Audio319153$17(Audio319153 audio, AudioItem item) { this.audio = audio; this.item = item; }
  
  @Override
  public final void onTrackMetadata(TrackMetadata metadata) {
    audio.removeDialog(3);
    Audio319153.access$5100(audio);
    audio.trackInfoTitle = item.title;
    // A null metadata blanks artist, album and year so no values from an earlier track remain; the
    // shoutcast field is always cleared.
    if (metadata != null) {
      audio.trackInfoArtist = metadata.artist;
      audio.trackInfoAlbum = metadata.album;
      audio.trackInfoYear = metadata.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    } 
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio319153.access$4900(audio);
    audio.showingTrackInfo = true;
    Audio319153.access$5300(audio);
    audio.showDialog(2);
  }
}
