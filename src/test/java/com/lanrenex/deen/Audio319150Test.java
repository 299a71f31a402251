/*
 * Opens the sixth audio screen from the launcher and checks that its track info dialog combines a
 * tag read from the asset with the track's own title and description. AsyncTasks run inline, and
 * file descriptors are keyed by offset so the registered artist reaches the retriever. host.run
 * follows both the screen's setup and the menu choice.
 */
package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio319150Test {

    @Test
    public void trackInfoDialogShowsThroughItsMetadataListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio319150/track2.ogg");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");

        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The launcher lists screens in the order of Activity000.SCREENS, so the class's index
        // there is its list position.
        int entry = Arrays.asList(Activity000.SCREENS).indexOf(Audio319150.class);
        list.performItemClick(list.getChildAt(entry), entry, entry);
        Audio319150 screen = Robolectric.buildActivity(Audio319150.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
        host.run();

        View row = ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                trackInfo = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(trackInfo);
        // The tags are read by a task whose result reaches the dialog through a listener; host.run
        // idles the main looper so that delivery completes before the dialog is inspected.
        host.run();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The title and description come from the screen's track list, while the artist comes from
        // the registered tag.
        assertEquals("Audio 6, track 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Reciter", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A higher tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
