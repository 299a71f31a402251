package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/** Each audio screen after the first, opened from the launcher: its tracks, playing, a menu action. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio319146.class, "Audio 2"},
                {Audio319147.class, "Audio 3"},
                {Audio319148.class, "Audio 4"},
                {Audio319149.class, "Audio 5"},
                {Audio319150.class, "Audio 6"},
                {Audio319151.class, "Audio 7"},
                {Audio319152.class, "Audio 8"},
                {Audio319153.class, "Audio 9"},
                {Audio319154.class, "Audio 10"},
                {Audio319155.class, "Audio 11"},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final String title;
    private final Application app = RuntimeEnvironment.getApplication();

    public AudioScreensTest(Class<? extends Activity> screenClass, String title) {
        this.screenClass = screenClass;
        this.title = title;
    }

    @Test
    public void opensListsPlaysAndTakesAMenuAction() throws Exception {
        AppHost host = new AppHost();
        String folder = screenClass.getSimpleName();
        for (String track : new String[] {"track1.ogg", "track2.ogg"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(5000, 10));
        }
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        int entry = Arrays.asList(Activity000.SCREENS).indexOf(screenClass);
        assertEquals(title, list.getAdapter().getItem(entry));
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Activity screen = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup().get();
        host.run();

        assertEquals(title, screen.getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, recycler.getAdapter().getItemCount());
        View row = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(title + ", track 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());

        row.performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(title + ", track 2", player.getNowPlayingText());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }
}
