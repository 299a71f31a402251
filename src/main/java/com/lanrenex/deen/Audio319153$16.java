/*
 * Listener bound to an Audio319153 and an AudioItem: received info goes with both to access$3100,
 * and some failures are recorded.
 */
package com.lanrenex.deen;

final class Audio319153$16 implements StreamInfoTask.PlaylistListener {
  final Audio319153 audio;
  final AudioItem item;
  
  Audio319153$16(Audio319153 audio, AudioItem item) { this.audio = audio; this.item = item; }
  
  @Override
  public final void onInfoReceived(ShoutcastInfo info) { Audio319153.access$3100(audio, item, info); }
  
  @Override
  public final void onFailure(String response, int code) {
    // Only codes -3 and -1 keep the response in lastBadHtml; other codes are ignored.
    switch (code) {
    default: 
      break;
    case -3: 
    case -1: 
      audio.lastBadHtml = response;
      break;
    }
  }
}
