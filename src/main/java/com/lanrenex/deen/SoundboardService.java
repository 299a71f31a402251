/*
 * Plays soundboard clips on top of AudioService, driven by intents whose action strings
 * onStartCommand maps to play, pause, skip, stop, rewind, URL loading and conditional pause or
 * resume. play restarts a clip that is already playing from position zero, then hands over to the
 * base class, and onPrepared marks playback as playing and shows the notification. Audio focus is
 * requested and released through focusHelper. On API 26 and later this uses a cached
 * AudioFocusRequest, and on older devices a stream-based call, with focusState keeping requests
 * and releases from repeating.
 */
package com.lanrenex.deen;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
  /**
   * Built lazily by buildFocusRequest and then kept, so requesting and abandoning focus use the
   * same instance.
   */
  protected AudioFocusRequest focusRequest = null;

  @Override
  final void play(Intent intent) {
    // Restart the clip from the beginning when it is already playing
    if (playbackState == PlaybackState.Playing && controller != null && controller.supports(PlaybackController.PlayerCommand.SEEK_TO))
      controller.seekTo(0);

    super.play(intent);
  }

  @Override
  protected final void onMediaEvent(String versNum, long playbackRate) {
  }

  @Override
  final int getPlaybackMode() {
    return 1;
  }

  @Override
  final int getPlaybackType() {
    return 2;
  }

  @Override
  protected final void onSourceChanged(String source) {
  }

  @Override
  public final String getPlayAction() {
    return "com.lanrenex.deen.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.lanrenex.deen.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.lanrenex.deen.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.lanrenex.deen.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.lanrenex.deen.soundboard.action.REWIND";
  }

  @Override
  final AudioFocusRequest buildFocusRequest() {
    // Building the request only once means abandonAudioFocus passes the same object that
    // requestAudioFocus used. setWillPauseWhenDucked tells the system not to duck this stream by
    // itself, and delayed focus gain is accepted.
    if (focusRequest == null) {
      focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(audioAttributes())
          .setAcceptsDelayedFocusGain(true)
          .setWillPauseWhenDucked(true)
          .setOnAudioFocusChangeListener(focusHelper)
          .build();
    }
    return focusRequest;
  }

  @Override
  final void abandonAudioFocus() {
    // AudioFocusRequest exists only from API 26, so older devices use the helper's request-less
    // call.
    if (Build.VERSION.SDK_INT >= 26) {
      // Focus is released only while it is held, and focusState changes only when the helper
      // reports success, so a failed release leaves it Focused.
      if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(buildFocusRequest()))
        focusState = FocusState.NoFocus;
    }
    else if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus()) {
      focusState = FocusState.NoFocus;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    setPlaybackState(PlaybackState.Playing);
    // The notification text joins the clip title with the localized "playing" string in
    // parentheses.
    updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    showNotification();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is ignored, and an unknown action falls through to the return without doing
    // anything.
    if (intent != null) {
      String action = intent.getAction();

      if ("com.lanrenex.deen.soundboard.action.PLAY".equals(action)) {
        play(intent);
      }
      else if ("com.lanrenex.deen.soundboard.action.PAUSE".equals(action)) {
        pause(true);
      }
      else if ("com.lanrenex.deen.soundboard.action.SKIP".equals(action)) {
        skip();
      }
      else if ("com.lanrenex.deen.soundboard.action.STOP".equals(action)) {
        stop();
      }
      else if ("com.lanrenex.deen.soundboard.action.REWIND".equals(action)) {
        rewind();
      }
      else if ("com.lanrenex.deen.soundboard.action.URL".equals(action)) {
        loadUrl(intent);
      }
      else if ("com.lanrenex.deen.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      }
      else if ("com.lanrenex.deen.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }

    // With START_NOT_STICKY the system does not recreate a killed service unless new intents are
    // pending.
    return START_NOT_STICKY;
  }

  @Override
  protected final void onBufferingStart() {
  }
  @Override
  protected final void onBufferingEnd() {
  }
  @Override
  protected final void onSeekComplete() {
  }

  @Override
  protected final void onStopped() {
  }

  @Override
  final void requestAudioFocus() {
    if (Build.VERSION.SDK_INT >= 26) {
      // Nothing is requested while focus is already held. The API 26 path's cached request carries
      // the audio attributes and the focus listener, while older devices ask for gain on
      // STREAM_MUSIC.
      if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(buildFocusRequest()))
        focusState = FocusState.Focused;
    }
    else if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
      focusState = FocusState.Focused;
    }
  }
}
