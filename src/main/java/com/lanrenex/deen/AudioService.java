/*
 * Plays the playlist a screen sets, one MediaPlayer per track, driven by intent actions in
 * onStartCommand and by direct calls through its binder. startCurrentItem releases the old player,
 * picks the source (an asset, a cached file or the address), broadcasts the track change and
 * prepares asynchronously; the prepared callback then starts or holds the track, and completion
 * asks the playlist for the next one. Each state change goes through setPlaybackState, which
 * copies it into the playlist, broadcasts STATE_CHANGED and redraws the notification once shown.
 * FocusHelper pauses and resumes on focus changes, and stop tears everything down.
 */
package com.lanrenex.deen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: plays the current track of the playlist a screen hands it, moves on by the
 * playlist's shuffle and repeat modes, keeps audio focus, shows a notification with its controls
 * and broadcasts its state to the screens.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped until a track starts, Preparing while it loads, then Playing or Paused; errors and
     * stop return it to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Lets requestAudioFocus and abandonAudioFocus skip calls when focus is already held or
     * already gone.
     */
    enum FocusState { NoFocus, Focused }

    static final String EXTRA_TRACK_INDEX = "com.lanrenex.deen.extra.TRACK_INDEX";
    static final String ACTION_URL = "com.lanrenex.deen.audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = "com.lanrenex.deen.audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = "com.lanrenex.deen.audio.action.PLAY_IF_PAUSED";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * Changed through setPlaybackState so the playlist copy, the broadcast and the notification
     * stay in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /** The commands the prepared track takes; null before the first track. */
    PlaybackController controller;
    /**
     * Built in onCreate rather than with the field, since its AudioManager comes from
     * getSystemService, which needs the created service.
     */
    FocusHelper focusHelper;
    FocusState focusState = FocusState.NoFocus;
    /** Where the next prepared track starts, in milliseconds. */
    public int resumePosition;
    /** Whether playback paused by a loss of audio focus resumes when focus comes back. */
    private boolean autoPlay;
    /**
     * A new player for each track; null before the first one and after releasePlayer.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private String notificationText = "";
    /**
     * True after startForeground; state and text changes redraw the notification only while it is
     * shown, and stop clears it.
     */
    private boolean notificationShown;
    /** Whether the track being prepared stays paused once it is prepared. */
    private boolean pauseWhenPrepared;

    /**
     * Asks for and gives up audio focus, and pauses or resumes playback as focus comes and goes.
     */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {

        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Before API 26 the helper registers itself as the focus listener for the music stream.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                // autoPlay is true only after a passing loss, so a track the listener paused stays
                // paused when focus returns; a track still preparing is allowed to start once
                // prepared.
                if (autoPlay && playbackState == PlaybackState.Paused) {
                    resume();
                } else if (autoPlay && playbackState == PlaybackState.Preparing) {
                    pauseWhenPrepared = false;
                }
            } else {
                // Every other change, including a passing or duckable loss, counts as losing
                // focus.
                focusState = FocusState.NoFocus;
                // A lasting loss is treated like the listener's own pause; a passing one resumes.
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new FocusHelper();
    }

    @Override
    public void onDestroy() {
        // Releases the player, gives up focus and leaves the foreground before the service goes.
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Actions are compared through overridable getters, so overriding one changes both
            // what is handled here and what the notification buttons send.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                loadUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the system kills the service, it is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.lanrenex.deen.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.lanrenex.deen.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.lanrenex.deen.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.lanrenex.deen.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.lanrenex.deen.audio.action.REWIND";
    }

    /**
     * The notification's next and previous buttons send the skip and rewind actions.
     */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    /** 0 plays through the playlist; other modes stop at the end of each track. */
    int getPlaybackMode() {
        return 0;
    }

    /** The PLAYER_TYPE the state broadcasts carry. */
    int getPlaybackType() {
        return 0;
    }

    /** Called when a track starts playing, with its address and duration. */
    protected void onMediaEvent(String source, long duration) {
    }

    /** Called when the player is given a new track. */
    protected void onSourceChanged(String source) {
    }

    protected void onBufferingStart() {
    }

    protected void onBufferingEnd() {
    }

    protected void onSeekComplete() {
    }

    protected void onStopped() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the modes read as off and sequential, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** A track is prepared: its position and duration can be read. */
    public boolean isPrepared() {
        // Preparing is excluded because the MediaPlayer cannot report position or duration before
        // it is prepared.
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        return !isStopped() && currentItem != null && currentItem.source.isLiveStream();
    }

    /** The position in milliseconds, or -1 with no prepared track. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Seeks before preparation are dropped; a start position for the next track goes in
            // resumePosition instead.
            controller.seekTo(position);
        }
    }

    String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public String getNowPlayingText() {
        return getTitle();
    }

    AudioAttributes audioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(audioAttributes())
                .setOnAudioFocusChangeListener(focusHelper).build();
    }

    void requestAudioFocus() {
        // API 26 and up uses an AudioFocusRequest, older versions the stream-type call; focusState
        // changes only when the request is granted.
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= 26
                ? focusHelper.requestFocus(buildFocusRequest()) : focusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        // A fresh request is built for abandoning, with the same attributes and listener as the
        // one used to request focus.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= 26
                ? focusHelper.abandonFocus(buildFocusRequest()) : focusHelper.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    /**
     * Plays the track at the intent's TRACK_INDEX, or the current one: resumes it when paused,
     * and leaves it playing when it already plays.
     */
    void play(Intent intent) {
        // An empty or missing playlist is reported by an error broadcast and nothing plays.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // -1 means no index was given; the track counts as the same when no index or the current
        // index is asked for and the item held still matches the playlist's current item.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        boolean sameTrack = (index == -1 || index == playlist.getCurrentIndex()) && currentItem != null
                && currentItem.isSameAs(playlist.getCurrentItem());
        // Example: paused on track 3, PLAY with index 3 resumes; index 5 starts track 5; index 3
        // while playing or preparing does nothing.
        if (sameTrack && playbackState == PlaybackState.Paused) {
            resume();
        } else if (!sameTrack || playbackState == PlaybackState.Stopped) {
            // An invalid index keeps the current track, and a playlist with no current track yet
            // is advanced once by next.
            if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
            } else if (playlist.getCurrentIndex() == -1) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
            }
            startCurrentItem();
        }
    }

    /** Plays the intent's URL on its own, titled by its EXTRA_TITLE. */
    void loadUrl(Intent intent) {
        // Replaces any playlist with a one-track list built from the URL, titled by EXTRA_TITLE or
        // by the URL itself, and starts it at index 0; an intent with no data does nothing.
        String url = intent.getDataString();
        if (url != null) {
            String title = intent.hasExtra(Intent.EXTRA_TITLE) ? intent.getStringExtra(Intent.EXTRA_TITLE) : url;
            setPlaylist(new Playlist.PlaylistExpander(url, title)
                    .expand(new String[] {url}, new String[] {title}, null, new String[] {"url"}).build());
            playlist.setCurrentIndex(0);
            startCurrentItem();
        }
    }

    /**
     * @param byListener true when the listener paused, false when a passing loss of audio focus
     *                   did, which resumes when focus comes back
     */
    void pause(boolean byListener) {
        // Playing pauses at once; Preparing only marks the track to stay paused once prepared;
        // Stopped and Paused are left as they are.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            autoPlay = !byListener;
            setPlaybackState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            autoPlay = !byListener;
            pauseWhenPrepared = true;
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    private void resume() {
        // Focus is requested again before starting, since a pause for lost focus may have left it
        // unheld.
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /** Moves to the next track in play order. */
    void skip() {
        // next returns false when there is no next track, and the current track then carries on
        // unchanged.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            startCurrentItem();
        }
    }

    /** Moves to the previous track in play order. */
    void rewind() {
        if (playlist != null && playlist.size() > 0) {
            // Whatever previous moves to, the playlist's current track is started again from a new
            // player.
            playlist.previous();
            startCurrentItem();
        }
    }

    void stop() {
        // Can be called when already stopped: only the state broadcast is skipped, while release,
        // focus, foreground and the onStopped hook still run.
        releasePlayer();
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        abandonAudioFocus();
        stopForeground(true);
        notificationShown = false;
        onStopped();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void startCurrentItem() {
        // Each track gets a fresh player; clearing pauseWhenPrepared keeps a pause asked for on
        // the old track from carrying over.
        releasePlayer();
        pauseWhenPrepared = false;
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setAudioAttributes(audioAttributes());
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer preparedPlayer) {
                onBufferingEnd();
                // resumePosition is used once and reset, so only the first track prepared after it
                // is set starts there.
                if (resumePosition > 0) {
                    controller.seekTo(resumePosition);
                }
                resumePosition = 0;
                // When a pause was asked for during preparation the player is not started, yet
                // onPrepared still reports Playing before the state becomes Paused, so listeners
                // see both broadcasts.
                if (!pauseWhenPrepared) {
                    preparedPlayer.start();
                }
                AudioService.this.onPrepared(preparedPlayer);
                if (pauseWhenPrepared) {
                    pauseWhenPrepared = false;
                    setPlaybackState(PlaybackState.Paused);
                }
            }
        });
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset URLs are relative to the playlist's folder; a null or empty folder uses
                // the URL itself as the asset path.
                try (AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url)) {
                    player.setDataSource(afd);
                }
            } else {
                // A track downloaded into the audio cache plays from its file there.
                File cached = new File(AudioCacheMap.EMPTY.createPath(currentItem.url));
                // createPath needs no entries, so the shared EMPTY map computes it; when no file
                // exists there, the address itself goes to the player.
                player.setDataSource(cached.exists() ? cached.getPath() : currentItem.url);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to set the source, such as a missing asset, ends playback with an error
            // broadcast before anything is prepared.
            e.printStackTrace();
            broadcastError(getString(R.string.unable_to_play_track));
            stop();
            return;
        }
        // Created only after the source is set, so seekTo and the prepared callback use this
        // track's controller.
        controller = new PlaybackController(player, !currentItem.source.isLiveStream());
        onSourceChanged(currentItem.url);
        // Focus is taken and screens are told of the new track and its text before prepareAsync,
        // so they update while it buffers.
        requestAudioFocus();
        setPlaybackState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast("com.lanrenex.deen.broadcast.TRACK_CHANGED")
                .putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        sendBroadcast(newBroadcast("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        updateNotification(getTitle());
        onBufferingStart();
        // Returns at once; the prepared, error or completion callbacks arrive later.
        player.prepareAsync();
    }

    /** Called once the track is prepared and playing; the notification already has its title. */
    public void onPrepared(MediaPlayer player) {
        // Showing the notification here puts the service in the foreground when a track is
        // prepared; before the first, updateNotification only stores the text.
        setPlaybackState(PlaybackState.Playing);
        showNotification();
        onMediaEvent(currentItem.url, player.getDuration());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Mode 0 asks the playlist for the next track with COMPLETED as the reason; a false
        // result, or any other mode, stops playback.
        if (getPlaybackMode() == 0 && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startCurrentItem();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        broadcastError(getString(R.string.unable_to_play_track));
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position the player actually reached after the seek.
        sendBroadcast(newBroadcast("com.lanrenex.deen.broadcast.POSITION_CHANGED")
                .putExtra("com.lanrenex.deen.extra.SEEK_POSITION", mp.getCurrentPosition()));
        onSeekComplete();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The playlist keeps its own copy of the state.
        if (playlist != null) {
            playlist.playbackState = state;
        }
        sendBroadcast(newBroadcast("com.lanrenex.deen.broadcast.STATE_CHANGED")
                .putExtra("com.lanrenex.deen.extra.STATE", state.name())
                .putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", getPlaybackType()));
        if (notificationShown) {
            showNotification();
        }
    }

    private Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcastError(String message) {
        sendBroadcast(newBroadcast("com.lanrenex.deen.broadcast.ERROR")
                .putExtra("com.lanrenex.deen.extra.ERROR_MESSAGE", message));
    }

    void updateNotification(String text) {
        // The text is stored even while hidden, so the next showNotification uses it.
        notificationText = text;
        if (notificationShown) {
            showNotification();
        }
    }

    /** Shows the notification with the player's controls, keeping the service in the foreground. */
    void showNotification() {
        // Creating a channel that already exists does nothing, so this can run on every refresh.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous),
                        serviceIntent(getPreviousAction()));
        // The middle button toggles: pause while playing, otherwise play.
        if (isPlaying()) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause),
                    serviceIntent(getPauseAction()));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play),
                    serviceIntent(getPlayAction()));
        }
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), serviceIntent(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop),
                        serviceIntent(getStopAction()));
        // Tapping opens the activity class the playlist names, when it names one.
        if (playlist != null && playlist.className != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.className), PendingIntent.FLAG_IMMUTABLE));
        }
        // startForeground with the same id replaces the notification already shown.
        startForeground(NOTIFICATION_ID, builder.build());
        notificationShown = true;
    }

    private PendingIntent serviceIntent(String action) {
        // The action's hashCode is the request code and the action differs too, so each button
        // keeps its own PendingIntent, aimed at this service's runtime class through getClass().
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
