/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info could
 * not be fetched.
 */
package com.lanrenex.deen;

import android.widget.Toast;

final class Audio319153$19 implements Runnable {
  final Audio319153 audio;
  
  Audio319153$19(Audio319153 audio) { this.audio = audio; }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
