/*
 * Runnable that removes dialog 3 on the Audio319148 and shows a long toast saying track info could
 * not be got.
 */
package com.lanrenex.deen;

import android.widget.Toast;

final class Audio319148$19 implements Runnable {

   final Audio319148 audio;

   Audio319148$19(final Audio319148 audio319148) {
      this.audio = audio319148;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
