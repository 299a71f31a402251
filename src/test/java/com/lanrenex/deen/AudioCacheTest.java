/*
 * Tests the audio cache service on its own. Each test starts it with mounted storage and drives it
 * through onStartCommand or direct calls, while runStartedService plays the part of Android for
 * the background service it starts. Downloads reach the local server only while it is open, so
 * without it a download fails. Results are read back from the service's state and the broadcasts
 * it sent.
 */
package com.lanrenex.deen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String URL = "http://localhost:8765/remote.ogg";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService service;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Runs the background service the cache service last started, as Android would, and delivers its broadcasts. */
    private void runStartedService(Intent before) throws Exception {
        // This is the intent the cache service started; its component names the IntentService that
        // does the work.
        Intent intent = shadowOf(app).getNextStartedService();
        IntentService started = (IntentService) Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class)).create().get();
        if (before != null) {
            // It arrives while the intent is handled: its own turn in the queue waits until then.
            shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).pause();
            // onStartCommand is called on the service directly, so the extra intent enters through
            // the same path Android would use.
            started.onStartCommand(before, 0, 1);
        }
        // onHandleIntent is protected, so it is called by reflection, synchronously on the test
        // thread, instead of on the service's worker thread.
        java.lang.reflect.Method handle = started.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        // Broadcasts and results posted to the main thread are delivered here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download() {
        service.onStartCommand(new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD")
                .putExtra("com.lanrenex.deen.extra.FROM_URI", URL)
                .putExtra("com.lanrenex.deen.extra.AUTOPLAY", true), 0, 1);
        // Starting a download only queues it; the background service is started, but nothing has
        // run yet.
        assertEquals(CacheItem.CacheState.QUEUED, service.getState(URL));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        return actions;
    }

    @Test
    public void downloadsIntoTheCacheThenDeletes() throws Exception {
        // FileDeleter's background work runs at once here; its result comes on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        download();
        try (LocalServer server = new LocalServer()) {
            // The server exists only while the download runs.
            runStartedService(null);
        }
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(URL));
        assertTrue(service.isCached(URL));
        File file = new File(service.getPath(URL));
        // The downloaded copy must have the same byte count as the server's file.
        assertEquals(new File("server/remote.ogg").length(), file.length());
        // The DOWNLOADED broadcast carries back the autoplay flag of the request.
        Intent done = shadowOf(app).getBroadcastIntents().get(actions().indexOf("com.lanrenex.deen.AudioCache.broadcast.DOWNLOADED"));
        assertTrue(done.getBooleanExtra("com.lanrenex.deen.extra.AUTOPLAY", false));

        // A second request finds the file in place.
        assertTrue(service.startDownload(URL, false, false));
        assertTrue(actions().contains("com.lanrenex.deen.AudioCache.broadcast.ALREADY_IN_CACHE"));

        service.onStartCommand(new Intent("com.lanrenex.deen.AudioCache.action.DELETE")
                .putExtra("com.lanrenex.deen.extra.FROM_URI", URL), 0, 2);
        // Deletion finishes on the main thread, so the looper is idled before the file and the
        // state are checked; the state returns to READY.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(URL));
        assertEquals(CacheItem.CacheState.READY, service.getState(URL));
        assertTrue(actions().contains("com.lanrenex.deen.AudioCache.broadcast.DELETED"));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        download();
        // peek leaves the download request in the queue so that it can be started again later.
        Intent request = shadowOf(app).peekNextStartedService();
        // cancelDownload is called with the item marked as downloading, as it would be
        // mid-transfer.
        service.setItemState(URL, CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(URL);
        // The first started intent is the download request itself; the one after it is the cancel.
        shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());

        shadowOf(app).clearStartedServices();
        // The queue is emptied and the request started again so that it comes next, with the
        // cancel handed in separately to arrive during its handling.
        app.startService(request);
        try (LocalServer server = new LocalServer()) {
            runStartedService(cancel);
        }
        assertEquals(CacheItem.CacheState.CANCELLED, service.getState(URL));
        assertFalse(new File(service.getPath(URL)).exists());
    }

    @Test
    public void unreachableUrlEndsInError() throws Exception {
        download();
        // No LocalServer is open here, so the connection fails.
        runStartedService(null);

        assertEquals(CacheItem.CacheState.ERROR, service.getState(URL));
        assertTrue(actions().contains("com.lanrenex.deen.AudioCache.broadcast.ERROR"));
    }

    @Test
    public void indexIsSavedAndLoadedBack() throws Exception {
        // queueCache hands the index file to the background service, which runStartedService then
        // runs.
        service.queueCache("index.dat");
        runStartedService(null);
        service.setItemPath(URL, "/cache/remote.ogg");
        service.setItemFlag(URL, true);
        service.setItemState(URL, CacheItem.CacheState.DOWNLOADED);
        // Switching to another index saves this one first.
        service.queueCache("other.dat");
        runStartedService(null);
        assertTrue(actions().contains("com.lanrenex.deen.AudioCache.broadcast.SAVED"));

        // A fresh service instance has nothing in memory, so finding the entry shows that it was
        // read back from index.dat.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // Intents left from the first instance are cleared so the next started service is the load
        // of index.dat.
        shadowOf(app).clearStartedServices();
        restarted.queueCache("index.dat");
        runStartedService(null);
        assertTrue(restarted.isCached(URL));
        assertEquals("/cache/remote.ogg", restarted.getPath(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getState(URL));
    }
}
