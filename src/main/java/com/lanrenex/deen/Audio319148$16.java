/*
 * Listener tied to one Audio319148 and one AudioItem: shoutcast info goes with both to
 * Audio319148.access$3100, and a response body is kept in lastHtml only for codes -3 and -1.
 */
package com.lanrenex.deen;

final class Audio319148$16 implements ShoutcastInfoFetcher.PlaylistListener {

   final Audio319148 audio;

   final AudioItem item;

   Audio319148$16(final Audio319148 audio319148, final AudioItem audioItem) {
      this.audio = audio319148;
      this.item = audioItem;
   }

   @Override
   public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
      Audio319148.access$3100(this.audio, this.item, shoutcastInfo);
   }

   @Override
   public final void onResponse(final String html, final int code) {
      // Any other code, zero or positive included, leaves lastHtml holding whatever it held
      // before.
      switch (code) {
         default: break;
         case -3:
         case -1:
            this.audio.lastHtml = html;
      }
   }
}
