/*
 * Builds playlists in memory with PlaylistExpander.expand from generated file names and titles,
 * then checks how next and previous advance under each RepeatMode and AdvanceReason. It also
 * covers the shuffled order, index bounds, identity and order comparisons, and round trips through
 * a JSON file and a Parcel.
 */
package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".ogg";
            titles[i] = "Track " + i;
        }
        // Descriptions and types are empty arrays. The folder comes from the part of the id before
        // the slash, "Screen" here.
        return new Playlist.PlaylistExpander("Screen/list", "List").expand(files, titles, new String[0], new String[0]).build();
    }

    @Test
    public void advancingUnderEachRepeatMode() {
        Playlist list = playlist(3);
        assertEquals("Screen", list.folder);
        // A new list has no valid current index, so the first completed advance moves to index 0.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Repeat off: a finished last track ends the list, a tap on next starts it again.
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only on completion, so index 0 stays put, while a manual next still
        // moves on.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps to the last index, 2.
        list.previous();
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist list = playlist(8);
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling after setting index 5 makes 5 the first entry of the new order.
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(list.getCurrentIndex());
        // next returns false at the end of the order. A failed add would mean a track came up
        // twice.
        while (list.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(visited.add(list.getCurrentIndex()));
        }
        assertEquals(8, visited.size());
        // Past the last track of the order comes the first: the one that was current.
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, list.getCurrentIndex());
    }

    @Test
    public void indexAndIdentityChecks() {
        Playlist list = playlist(2);
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(2));
        assertNull(list.getItem(2));
        assertNull(list.getCurrentItem());
        // An out-of-range index is stored as -1, yet isCurrentIndex(-1) is still false.
        list.setCurrentIndex(7);
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isCurrentIndex(-1));
        assertEquals(1, list.indexOf(list.getItem(1)));

        Playlist other = playlist(2);
        assertTrue(list.isSameAs(other));
        assertTrue(list.hasSameTracks(other));
        assertTrue(list.hasSameOrder(other));
        // hasSameOrder takes the shuffle mode into account even when the tracks are the same.
        other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertFalse(list.hasSameOrder(other));
        assertFalse(list.hasSameTracks(playlist(3)));

        // The Audio319145 arrays are expandable and the Audio319146 arrays are not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio319145_track_types, R.array.Audio319145_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio319146_track_types, R.array.Audio319146_track_files));
    }

    @Test
    public void jsonAndParcelRoundTrips() throws Exception {
        Playlist list = playlist(4);
        list.author = "Author";
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        list.shuffle();
        list.getItem(1).album = "Album";
        // Saves the shuffled order, current index, modes, author and the item's album to
        // round.json in app storage.
        new Playlist.PlaylistFile(list).save(app, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "round.json");
        // toPlaylist needs a context, and the folder is rebuilt from the stored id.
        Playlist loaded = file.toPlaylist(app);
        assertTrue(loaded.hasSameOrder(list));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Author", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Album", loaded.getItem(1).album);
        assertEquals("Screen", loaded.folder);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(loaded.getItem(1), 0);
        // The read position must be rewound to the start before the item can be read back.
        parcel.setDataPosition(0);
        AudioItem item = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(item.isSameAs(list.getItem(1)));
        assertEquals("Album", item.album);
    }
}
