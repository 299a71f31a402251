/*
 * Calls onHandleIntent directly on a created Audio319145_PlaylistManager, so each intent runs
 * synchronously on the test thread, then checks the broadcasts sent, the static status and the
 * current playlist. The current playlist is static state: setUp seeds it, expansion and loading
 * replace it, and tests clear it to force a rebuild. Expansion fetches a remote list, so it
 * succeeds only while a LocalServer is running and fails without one. Saved playlists go to the
 * file named in FILE, inside the app's private files.
 */
package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** One manager driven through its intents as its screen drives it; the others share its code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String FILE = "Audio319145_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio319145_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildIntentService(Audio319145_PlaylistManager.class).create().get();
        // The screen seeds the manager with the playlist's id before it asks for an expansion.
        Audio319145_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Audio319145/playlist_800247_633959_319145", "Audio 1").build());
    }

    private Intent intent(String action) {
        // Every manager intent is explicit and carries the file name, which is shared by expand,
        // save and load.
        return new Intent(action, null, app, Audio319145_PlaylistManager.class)
                .putExtra(Audio319145_PlaylistManager.EXTRA_FILENAME, FILE);
    }

    private Intent expandIntent() {
        // The four resource arrays describe the tracks. The save flag makes a successful expansion
        // write the file and report that it was saved.
        return intent(Audio319145_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio319145_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio319145_track_files)
                .putExtra(Audio319145_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio319145_track_titles)
                .putExtra(Audio319145_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio319145_track_descriptions)
                .putExtra(Audio319145_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio319145_track_types)
                .putExtra(Audio319145_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void load() {
        // Clearing the broadcasts first makes lastBroadcast the result of this load alone.
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(intent(Audio319145_PlaylistManager.ACTION_LOAD));
    }

    @Test
    public void expandSaveAndLoadFreshStaleAndMissing() throws Exception {
        // The server runs only while the expansion fetches the remote list. The loads below read
        // the saved file instead.
        try (LocalServer server = new LocalServer()) {
            manager.onHandleIntent(expandIntent());
        }
        Playlist expanded = Audio319145_PlaylistManager.getCurrentPlaylist();
        // Two assets, a remote track, a stream, and the two tracks of the remote list.
        assertEquals(6, expanded.size());
        assertEquals("Listed track 2", expanded.getItem(5).title);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The expansion is reported first and the save second.
        assertEquals(Audio319145_PlaylistManager.ACTION_PLAYLIST_EXPANDED, sent.get(0).getAction());
        assertEquals(expanded.id, sent.get(0).getStringExtra(Audio319145_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(Audio319145_PlaylistManager.ACTION_PLAYLIST_SAVED, sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Audio319145_PlaylistManager.getStatus(app));

        // Clearing the playlist means the load has to rebuild it from the file.
        Audio319145_PlaylistManager.setCurrentPlaylist(null);
        load();
        assertEquals(Audio319145_PlaylistManager.ACTION_PLAYLIST_LOADED, lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio319145_PlaylistManager.getStatus(app));
        assertTrue(Audio319145_PlaylistManager.getCurrentPlaylist().hasSameTracks(expanded));

        File file = app.getFileStreamPath(FILE);
        // Backdating the file by 25 hours is enough for the load to judge it STALE instead of
        // FRESH.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        load();
        assertEquals(Audio319145_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(Audio319145_PlaylistManager.EXTRA_STATUS));

        // A file that can't be read as a playlist is a load error, and loading is over.
        Files.write(file.toPath(), "{".getBytes());
        load();
        assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(Audio319145_PlaylistManager.EXTRA_STATUS));
        assertFalse(Audio319145_PlaylistManager.isLoading(app));

        assertTrue(file.delete());
        load();
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(Audio319145_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio319145_PlaylistManager.getStatus(app));
        assertFalse(Audio319145_PlaylistManager.isLoading(app));
    }

    @Test
    public void unreachableRemoteListIsAnExpansionError() {
        // No server is running, so the remote list cannot be fetched and nothing is saved.
        manager.onHandleIntent(expandIntent());

        assertEquals(Audio319145_PlaylistManager.ACTION_ERROR, lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(Audio319145_PlaylistManager.EXTRA_STATUS));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsAnExpansionAndSavingWithoutAPlaylistFails() {
        // The cancel arrives before the expansion is handled, and the expansion then stops at
        // once.
        manager.onStartCommand(intent(Audio319145_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(expandIntent());
        Intent first = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Audio319145_PlaylistManager.ACTION_ERROR, first.getAction());
        assertEquals("CANCELLED_EXPANDING", first.getStringExtra(Audio319145_PlaylistManager.EXTRA_STATUS));
        // The error report carries the id of the playlist seeded in setUp.
        assertEquals("Audio319145/playlist_800247_633959_319145",
                first.getStringExtra(Audio319145_PlaylistManager.EXTRA_PLAYLIST_ID));
        // The cancel is the expansion's only report, and its status stays.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio319145_PlaylistManager.getStatus(app));

        Audio319145_PlaylistManager.setCurrentPlaylist(null);
        // Saving with no current playlist sets the status to ERROR_SAVING.
        manager.onHandleIntent(intent(Audio319145_PlaylistManager.ACTION_SAVE));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio319145_PlaylistManager.getStatus(app));
    }
}
