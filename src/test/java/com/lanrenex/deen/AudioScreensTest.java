/*
 * Runs the same checks on each audio screen after the first, one parameter set per screen: the
 * screen class, its launcher title, and whether its track info shows a file's tags. open registers
 * both bundled tracks with the player, checks the title of the screen's launcher entry, clicks it,
 * then builds the started activity and runs its services. One test lists two rows, plays the
 * second and sets repeat; the other registers an artist tag and checks the dialog against the
 * screen's rule.
 */
package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/** Each audio screen after the first, opened from the launcher: its tracks, playing, a menu action. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /** Each screen, its launcher title, and whether its track info shows a file's tags (else title and description alone). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        // Each test is named after the second value, the launcher title.
        return Arrays.asList(new Object[][] {
                {Audio319146.class, "Audio 2", true},
                {Audio319147.class, "Audio 3", false},
                {Audio319148.class, "Audio 4", false},
                {Audio319149.class, "Audio 5", true},
                {Audio319150.class, "Audio 6", true},
                {Audio319151.class, "Audio 7", false},
                {Audio319152.class, "Audio 8", false},
                {Audio319153.class, "Audio 9", true},
                {Audio319154.class, "Audio 10", false},
                {Audio319155.class, "Audio 11", true},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final String title;
    private final boolean showsTags;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private Activity screen;

    public AudioScreensTest(Class<? extends Activity> screenClass, String title, boolean showsTags) {
        this.screenClass = screenClass;
        this.title = title;
        this.showsTags = showsTags;
    }

    private void open() throws Exception {
        host = new AppHost();
        // Each screen's assets live in a folder named after its class.
        String folder = screenClass.getSimpleName();
        for (String track : new String[] {"track1.ogg", "track2.ogg"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + track);
            // A 5000 ms duration lets the shadow player prepare each asset; the length itself is
            // not checked.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 10));
        }
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        int entry = Arrays.asList(Activity000.SCREENS).indexOf(screenClass);
        // Confirms that the launcher position derived from SCREENS really carries this title
        // before clicking it.
        assertEquals(title, list.getAdapter().getItem(entry));
        list.performItemClick(list.getChildAt(entry), entry, entry);
        screen = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup().get();
        host.run();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void opensListsPlaysAndTakesAMenuAction() throws Exception {
        open();

        assertEquals(title, screen.getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // These screens list exactly their two assets, with no remote entries.
        assertEquals(2, recycler.getAdapter().getItemCount());
        View row = row(1);
        assertEquals(title + ", track 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        row.performClick();
        // The row click sends intents to the player service; host.run delivers them before
        // playback is checked.
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(title + ", track 2", player.getNowPlayingText());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The menu item applies to the same player instance the host runs.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetByTheScreensOwnRule() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Descriptors are mapped to their offset so that the artist registered on the asset's data
        // source matches the one the screen's retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd(screenClass.getSimpleName() + "/track1.ogg");
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        // open comes after the metadata is registered, so the tags are in place before any read.
        open();

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                // Every entry with the track info title is selected; host.run then delivers the
                // result of the tag reading.
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        host.run();

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView artist = (TextView) dialog.findViewById(R.id.artist_text);
        // This holds in both directions: a tag screen must show Reciter in a visible artist line,
        // and any other screen must either hide that line or show something else in it.
        assertEquals(showsTags, artist.getVisibility() == View.VISIBLE && artist.getText().toString().equals("Reciter"));
    }
}
