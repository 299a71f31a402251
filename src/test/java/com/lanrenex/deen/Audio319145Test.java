/*
 * Exercises the first audio screen end to end. setUp starts the local server and an AppHost, makes
 * AsyncTasks run inline, and gives the player a 61 second duration for both bundled tracks. It
 * then clicks the launcher's first entry and builds the screen from the intent that click started.
 * Helpers lay out the RecyclerView before reading rows, pick context menu entries by title, and
 * call host.run after each action so the service intents it triggers are delivered before anything
 * is asserted.
 */
package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The first audio screen, opened from the launcher with its services run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class Audio319145Test {

    /**
     * This is the remote track's address on the local server; the download test derives its cache
     * path from it.
     */
    private static final String REMOTE = "http://localhost:8765/remote.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private AppHost host;
    private ActivityController<Audio319145> controller;
    private Audio319145 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        host = new AppHost();
        // Runs each AsyncTask's background work on the calling thread, so tag reading and file
        // work finish inside the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String track : new String[] {"track1.ogg", "track2.ogg"}) {
            AssetFileDescriptor afd = app.getAssets().openFd("Audio319145/" + track);
            // Without registered media info the shadow player cannot prepare these assets; 61000
            // ms is what the screen later shows as 1:01.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(61000, 10));
        }
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // Entry 0 of the launcher opens this screen. Robolectric only records the started intent,
        // so it is taken from the shadow and built here.
        list.performItemClick(list.getChildAt(0), 0, 0);
        open(shadowOf(launcher).getNextStartedActivity());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio319145.class, intent).setup();
        screen = controller.get();
        // Delivers whatever service intents the screen started during setup before any test reads
        // its state.
        host.run();
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView binds no rows until it is measured and laid out. A fixed 480 by 2000 size
        // gives it room for the rows the tests look up. It is redone on each call so the rows
        // reflect the latest data.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler;
    }

    private View row(int position) {
        // Throws NullPointerException if the position has no bound holder.
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    private void contextMenu(int position, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the menu the row registers for a long press, without a real long press; entries
        // are matched by their displayed title and the first match is chosen.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title));
    }

    private AudioService player() {
        // Returns the same AudioService instance the host created and delivers intents to, so its
        // state reflects what the screen asked for.
        return host.service(AudioService.class);
    }

    private TextView dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (TextView) dialog.findViewById(id);
    }

    /**
     * Robolectric prepares a managed dialog only when it creates it, where Android prepares it at
     * each showing: the track info dialog is removed so that the next one is made anew.
     */
    private void closeTrackInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the dialog by the id the screen shows it under drops the cached instance.
        screen.removeDialog(2);
    }

    @Test
    public void opensFromTheLauncherAndListsItsExpandedTracks() {
        assertEquals("Audio 1", screen.getTitle().toString());
        // Two assets, a remote track, a stream, and the remote list's two tracks.
        assertEquals(6, recycler().getAdapter().getItemCount());
        assertEquals("Audio 1, track 1", text(row(0), R.id.row_title));
        assertEquals("A short tone", text(row(0), R.id.row_description));
        assertEquals("Listed track 1", text(row(4), R.id.row_title));
        // Expanding the remote list when the screen opens leaves the playlist manager in the saved
        // state.
        assertEquals(PlaylistStatus.SAVED, Audio319145_PlaylistManager.getStatus(app));

        // Up leads back to the launcher.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The Up item starts the launcher by explicit component, which is checked here by class
        // name.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        // The click only sends intents to the player service; host.run delivers them so playback
        // actually starts.
        host.run();
        assertTrue(player().isPlaying());
        assertEquals("Audio 1, track 2", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isActivated());
        assertEquals("Playing", text(row(1), R.id.row_status));

        // Advancing the main looper's clock by 2.1 seconds lets the screen's periodic update run,
        // and the elapsed time reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        // From track index 1, next moves to index 2; two prev steps then reach index 0, the first
        // asset.
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
        assertEquals("Audio 1, track 1", player().getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        // Repeat all is chosen from the menu first, so the repeat button's next step, to off, is
        // known.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_repeat);
        // From repeating all tracks, the button turns repeat off.
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        // Single-track repeat is then set from the menu; both it and shuffle must survive the
        // screen being destroyed.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

        // The screen is torn down fully and reopened with a plain intent rather than the
        // launcher's, while the host and its service instances stay the same.
        controller.pause().stop().destroy();
        open(new Intent(app, Audio319145.class));
        row(0).performClick();
        host.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void trackInfoOfAnAssetALiveStreamAndTheFallback() throws Exception {
        // The shadow retriever looks up metadata by data source. Mapping each file descriptor to a
        // key built from its offset lets the descriptor the screen opens match the one registered
        // here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio319145/track1.ogg");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Dawn", dialogText(R.id.title_text).getText().toString());
        assertEquals("Reciter", dialogText(R.id.artist_text).getText().toString());
        // No album was registered, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, dialogText(R.id.album_text).getVisibility());
        closeTrackInfo();

        // Row 3 is the live stream; its info shows a title ending in the listed song and the
        // stream's status text.
        contextMenu(3, R.string.audio_context_menu_track_info);
        assertTrue(dialogText(R.id.title_text).getText().toString().endsWith("Listed song"));
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().startsWith("The stream is online"));
        closeTrackInfo();

        // A remote track whose tags cannot be read shows its own title and description.
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Remote track", dialogText(R.id.title_text).getText().toString());
        assertEquals("A track on the local server", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
    }

    @Test
    public void setsARingtoneAfterThePermissionAndShares() throws Exception {
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // The first ringtone request only asks for storage permission. Granting it and replaying
        // the result by hand is what lets the ringtone be set.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Delivers the started work, after which the default ringtone and the RINGTONE_SET
        // broadcast are checked.
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> SetRingtoneService.RINGTONE_SET.equals(sent.getAction())));

        // A live stream cannot be a ringtone; nothing is set.
        contextMenu(3, R.string.audio_context_menu_alarm_sound);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        contextMenu(1, R.string.audio_context_menu_share);
        // Sharing starts a send intent whose text names the tapped track, row 1.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Audio 1, track 2", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsThenPlaysFromTheCache() throws Exception {
        // This is the path the cache would store the remote track under, computed from an empty
        // cache map.
        File cached = new File(AudioCacheMap.EMPTY.createPath(REMOTE));
        // Only the cached file is known to the player: the stream itself would fail to open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 10));

        // One menu action downloads through the cache service and then plays; host.run carries it
        // through to playback.
        contextMenu(2, R.string.audio_context_menu_download_and_play);

        assertTrue(cached.exists());
        assertTrue(player().isPlaying());
        assertEquals("Remote track", player().getNowPlayingText());
        contextMenu(2, R.string.audio_context_menu_delete);
        assertTrue(!cached.exists());
    }

    @Test
    public void refreshExpandsTheRemoteListAgain() throws Exception {
        // The saved playlist file is deleted first, so its presence afterwards shows that the
        // refresh wrote it anew.
        assertTrue(new File(app.getFilesDir(), "Audio319145_playlist.json").delete());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The action spins until the manager has expanded the list.
        assertTrue(refresh.isActionViewExpanded());
        // Delivering the manager's work ends the spinner, saves the playlist and restores the six
        // rows.
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio319145_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), "Audio319145_playlist.json").exists());
        assertEquals(6, recycler().getAdapter().getItemCount());
    }
}
