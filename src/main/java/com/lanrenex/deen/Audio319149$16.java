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
      // The stream's unreadable status page counts as code -1; the dialog then shows no stream info.
      onResponse(html, -1);
      onStreamInfo(ShoutcastInfo.empty());
   }

   final void onResponse(final String html, final int code) {
      // Only codes -3 and -1 store the raw response in lastBad7Html; other codes keep the
      // previous value.
      switch (code) {
         default: break;
         case -3:
         case -1:
            this.audio.lastBad7Html = html;
      }
   }
}
