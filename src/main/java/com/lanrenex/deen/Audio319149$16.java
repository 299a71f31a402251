package com.lanrenex.deen;

/**
 * Playlist listener bound to one audio item; forwards parsed Shoutcast info to the owning activity
 * along with that item.
 */
final class Audio319149$16 implements StreamInfoTask.Listener {

   final Audio319149 audio;

   final AudioItem item;

   Audio319149$16(final Audio319149 audio319149, final AudioItem audioItem) {
      this.audio = audio319149;
      this.item = audioItem;
   }

   @Override
   public final void onStreamInfo(final ShoutcastInfo shoutcastInfo) {
      this.audio.showTrackInfo(this.item, shoutcastInfo);
   }

   @Override
   public final void setBad7Html(final String html) {
      // The stream's unreadable status page is kept in lastBad7Html, so it is not asked again;
      // the dialog then shows no stream info.
      this.audio.lastBad7Html = html;
      onStreamInfo(ShoutcastInfo.empty());
   }
}
