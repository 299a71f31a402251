/*
 * Drives AudioService and SoundboardService under Robolectric by sending start-command intents and
 * advancing the main looper's clock, then checks playback state, the playlist's current index and
 * the state broadcasts. setUp registers fake media info for both asset tracks with
 * ShadowMediaPlayer, builds a playlist from resource arrays and gives it to a freshly created
 * service. Time moves only through idle, so each wait in the tests is sized against the 1000 ms
 * track length. The command helper idles 50 ms so that the asynchronous prepare has finished
 * before any assertion runs.
 */
package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        for (String track : new String[] {"track1.ogg", "track2.ogg"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio319146/" + track);
            // MediaInfo(1000, 10) gives the shadow player a 1000 ms duration and a 10 ms prepare
            // delay for this data source, so tracks prepare and complete on the looper clock.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(1000, 10));
        }
        playlist = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio319146_track_files,
                R.array.Audio319146_track_titles, R.array.Audio319146_track_descriptions, R.array.Audio319146_track_types)
                .build();
        // Set by hand after build so the folder matches the asset folder opened above.
        playlist.id = "Audio319146/playlist";
        playlist.folder = "Audio319146";
        // The service must be created before setPlaylist is called, because setPlaylist is called
        // on the created instance.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private static void idle(long millis) {
        // Runs every task that falls due within millis of looper time, which is how prepare,
        // completion and position updates fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void command(String action, int index) {
        // The tests pass -1 when the action refers to the current track rather than choosing one.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        idle(50);
    }

    /**
     * Broadcasts build up over a whole test, so this returns every state sent so far, in the order
     * it was sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(sent.getAction())) {
                states.add(sent.getStringExtra("com.lanrenex.deen.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsTheChosenTrackAndAdvancesToTheEndOfTheList() {
        command(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("Audio 2, track 1", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        // The 50 ms idle is past the 10 ms prepare delay, so exactly two states have been sent.
        assertEquals(List.of("Preparing", "Playing"), states());

        // At 50 + 1000 = 1050 ms the first 1000 ms track has completed and the service has moved
        // to index 1.
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // At 2150 ms the second track has also ended, and with repeat off the list stops instead
        // of wrapping.
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void pauseResumeAndSeek() {
        command(service.getPlayAction(), 1);
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        idle(500);
        // A paused player's position stays frozen while 500 ms pass.
        assertEquals(position, service.getCurrentPosition());

        // Play with index -1 resumes the paused track instead of choosing a new one.
        command(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        service.seekTo(600);
        idle(10);
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.lanrenex.deen.broadcast.POSITION_CHANGED", last.getAction());
        // The check uses >= because playback keeps moving the position after the seek.
        assertTrue(last.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0) >= 600);

        // A manual next from the last track, index 1, wraps to index 0.
        command(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void repeatModesAtTheEndOfATrack() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        // At 50 + 1050 = 1100 ms track 1 has ended, and ONE_TRACK restarts the same index.
        idle(1050);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, the end of the last index wraps to index 0 and playback continues.
        idle(1050);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void focusLossPauses() {
        command(service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // The listener is the one the service handed over with its focus request when playback
        // began.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A permanent loss pauses, and a later gain does not resume, unlike the transient case
        // above.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        // A passing loss while a track is still preparing keeps it paused until focus comes back.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        // The loss arrives before idle runs the prepare, so it hits the track mid-preparation.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(50);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlayRestartsAPlayingClip() {
        // The URL serves only as the key for the media info registered below, so the shadow player
        // plays it from that info.
        String url = "http://localhost:8765/remote.ogg";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 10));
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        soundboard.onStartCommand(new Intent("com.lanrenex.deen.soundboard.action.URL", Uri.parse(url)), 0, 1);
        idle(1000);
        assertTrue(soundboard.isPlaying());
        // One second of looper time, less the 10 ms prepare, puts the position at 900 ms or more.
        assertTrue(soundboard.getCurrentPosition() >= 900);

        // PLAY on a clip that is already playing starts it again from the beginning, so after 1 ms
        // the position is below 100.
        soundboard.onStartCommand(new Intent("com.lanrenex.deen.soundboard.action.PLAY"), 0, 2);
        idle(1);
        assertTrue(soundboard.isPlaying());
        assertTrue(soundboard.getCurrentPosition() < 100);

        // An unknown action and a null intent both leave playback running.
        soundboard.onStartCommand(new Intent("com.lanrenex.deen.soundboard.action.UNKNOWN"), 0, 3);
        soundboard.onStartCommand(null, 0, 4);
        assertTrue(soundboard.isPlaying());

        // A soundboard clip plays once: no advance at its end.
        idle(3100);
        assertTrue(soundboard.isStopped());
    }
}
