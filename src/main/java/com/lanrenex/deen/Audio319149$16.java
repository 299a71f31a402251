package com.lanrenex.deen;

/**
 * Playlist listener bound to one audio item; forwards parsed Shoutcast info to the owning activity
 * along with that item.
 */
final class Audio319149$16 implements ShoutcastInfoFetcher.PlaylistListener {

   final Audio319149 audio;

   final AudioItem item;

   Audio319149$16(final Audio319149 audio319149, final AudioItem audioItem) {
      this.audio = audio319149;
      this.item = audioItem;
   }

   @Override
   public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
      Audio319149.access$3100(this.audio, this.item, shoutcastInfo);
   }

   @Override
   public final void onResponse(final String html, final int code) {
      // Only codes -3 and -1 store the raw response in lastHtml; other codes keep the previous
      // value.
      switch (code) {
         default: break;
         case -3:
         case -1:
            this.audio.lastHtml = html;
      }
   }
}
