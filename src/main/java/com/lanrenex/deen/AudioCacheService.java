/*
 * Runs the app's audio download cache as an Android service. It holds a cache map, turns start
 * commands into download, delete, save and load work, and hands that work to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services, which report back by broadcast. Three inner
 * receivers are registered in onCreate and unregistered in onDestroy. They update item states and
 * the saving and loading bookkeeping as those reports arrive, then re-broadcast the results under
 * AudioCache actions. Switching cache files goes through queueCache, which saves the current file
 * first and loads the pending file once that save ends.
 */
package com.lanrenex.deen;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.lanrenex.deen.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * The service is itself a CacheDialogHelper: each helper call is forwarded to the map held in
 * cache, so code holding the service can use it in place of the map.
 */
@SuppressWarnings("FieldCanBeLocal")
public class AudioCacheService extends Service implements CacheDialogHelper {
    /**
     * loadedFile is the file the current map came from, and the target of the final save in
     * onDestroy. loadingFile and savingFile name the file of the load or save in flight, or are
     * empty when there is none. They both drop repeat requests for the same file and filter
     * replies for other files. pendingFile is the file to load once the current save ends.
     */
    private String loadedFile = "", loadingFile, savingFile, pendingFile = "";
    /**
     * These flags are set and cleared together with loadingFile and savingFile.
     */
    private boolean loading, saving;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Starts as a fresh map and is replaced whole by the map the loader sends back. It is set to
     * null in onDestroy, which is why every delegate checks for null.
     */
    private CacheDialogHelper cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * A single external observer set through setListener; it gets the same state changes that go
     * out as STATUS_CHANGE broadcasts.
     */
    private CacheListener listener;

    public AudioCacheService() {
    }

    @Override
    public void onCreate() {
        // Replaces a null map or the shared EMPTY instance, so setListener and the delegates below
        // have a real map to act on.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        //set listener for AudioCacheMap state change
        cache.setListener(new CacheListener() {
            @Override
            public final void onStateChanged(final String file, final CacheState state) {
                // Each map state change goes out as a STATUS_CHANGE broadcast and also to the
                // external listener, if one is set; the loader receiver repeats this wiring on
                // every map it installs.
                broadcastStatus(file, state);
                if (listener != null)
                    listener.onStateChanged(file, state);
            }
        });

        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field.
        if (downloaderReceiver == null) {
            //create intent filter to listen to file downloader
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanrenex.deen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanrenex.deen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanrenex.deen.FileDownloader.broadcast.ERROR");
            // The broadcasts sent by this class add CATEGORY_DEFAULT, and an IntentFilter matches
            // only if it lists every category of the intent, so each filter here includes it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            //create intent filter to listen to cache saver
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanrenex.deen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanrenex.deen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Empty savingFile means no save is in flight, so the first saveCache with any
                // non-empty name passes the repeat check.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            //create intent filter to listen to cache loader
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanrenex.deen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanrenex.deen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                // Empty loadingFile likewise means no load is in flight.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older releases fall back to the
     * two-argument registration.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        //only broadcasts from this app are delivered
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each command is chosen by its action string, with extras carrying the file name or URI;
        // SET_ITEM and START do nothing beyond bringing the service up if it was not running.
        final String action = intent.getAction();

        //handle intents as service commands
        if (action.equals("com.lanrenex.deen.AudioCache.action.SAVE_CACHE")) {
            //save cache file asynchronously
            String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the default cache file, so a
            // SAVE_CACHE with no extras writes com.lanrenex.deen_cache.dat.
            if (file == null || file.length() == 0)
                file = "com.lanrenex.deen_cache.dat";

            // Only hands the work off; the outcome arrives later at AudioCacheSaverReceiver.
            saveCache(file);

        } else if (action.equals("com.lanrenex.deen.AudioCache.action.LOAD_CACHE")) {
            //load cache file asynchronously
            String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
            if (file == null || file.length() == 0)
                file = "com.lanrenex.deen_cache.dat";

            // Loads directly, unlike queueCache, which saves the currently loaded file first.
            loadCache(file);

        } else if (action.equals("com.lanrenex.deen.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lanrenex.deen.AudioCache.action.DOWNLOAD")) {
            //start download
            String fileUri = intent.getStringExtra("com.lanrenex.deen.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lanrenex.deen.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lanrenex.deen.extra.AUTOPLAY", false);

            // The boolean result is not used here; clients learn the outcome from ALREADY_IN_CACHE
            // or from the download broadcasts re-sent by FileDownloaderReceiver.
            startDownload(fileUri, overwrite, autoplay);

        } else if (action.equals("com.lanrenex.deen.AudioCache.action.DELETE")) {
            //delete file
            String fileUri = intent.getStringExtra("com.lanrenex.deen.extra.FROM_URI");
            // Whether the delete succeeded is reported later through the DELETED or ERROR
            // broadcast.
            deleteItem(fileUri);

        } else if (action.equals("com.lanrenex.deen.AudioCache.action.START")) {
            //start service
        }
        // If the process is killed, the system does not recreate the service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        //clean up
        if (downloaderReceiver != null) {
            // All receivers are removed before the final save is started, so this instance does
            // not see that save's SAVED broadcast.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before saveCache(loadedFile) below, so the final save is never
            // skipped as a repeat, even when a save of the same file is still running.
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        //overwrite saved cache file asynchronously with new state
        saveCache(loadedFile);

        // The map has already been put into the saver intent. From here on, a null cache makes
        // every delegate return its empty default.
        if (cache != null)
            cache.setListener(null);
        cache = null;
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        //return the service binder
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Skips an empty name, a null map and a file that is already being saved. savingFile is set
     * before startService so the saver receiver can match the reply. Example: saveCache("a.dat")
     * twice before SAVED arrives starts one save only. A saveCache("b.dat") in between moves
     * savingFile to b.dat, so the later SAVED for a.dat no longer matches and is ignored.
     */
    private void saveCache(final String file) {
        if (file != null && file.length() > 0
                && cache != null && !file.equals(savingFile)) {
            //save cache file asynchronously
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            serviceIntent.putExtra("com.lanrenex.deen.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            serviceIntent.putExtra("com.lanrenex.deen.extra.FILENAME", file);
            saving = true;
            savingFile = file;
            startService(serviceIntent);
        }
    }

    /**
     * Switches the service to another cache file; an empty name does nothing. If a different file
     * is loaded, file becomes pendingFile and the loaded one is saved, and the saver receiver then
     * calls loadCache on it. If file is already loaded, any pending switch is dropped, and with
     * nothing loaded yet it loads at once. Example: with a.dat loaded, queueCache("b.dat") sets
     * pendingFile to b.dat and saves a.dat; the SAVED reply for a.dat then loads b.dat.
     */
    public final void queueCache(final String file) {
        //save current cache then load queued cache to replace it
        if (file.length() > 0)
            if (loadedFile != null && loadedFile.length() != 0) {
                if (!file.equals(loadedFile)) {
                    pendingFile = file;
                    saveCache(loadedFile);
                } else
                    pendingFile = "";
            } else
                loadCache(file);
    }

    /**
     * The setters forward to the current map and do nothing when it is null, as after onDestroy.
     */
    @Override
    public final void setItemProgress(final String uri, final int progress) {
        if (cache != null)
            cache.setItemProgress(uri, progress);
    }

    @Override
    public final void setItemProgress(final String uri, final int progress, final CacheState state) {
        if (cache != null)
            cache.setItemProgress(uri, progress, state);
    }

    @Override
    public final void setItemFlag(final String uri, final boolean flag) {
        if (cache != null)
            cache.setItemFlag(uri, flag);
    }

    @Override
    public final void setItemPath(final String uri, final String path) {
        if (cache != null)
            cache.setItemPath(uri, path);
    }

    @Override
    public final void setItemState(final String uri, final CacheState state) {
        if (cache != null)
            cache.setItemState(uri, state);
    }

    /**
     * The listener is kept on the service rather than on the map, so it survives the map being
     * replaced by a load; each map's own listener calls through to it.
     */
    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void removeItem(final String uri) {
        if (cache != null)
            cache.removeItem(uri);
    }

    /**
     * Drops the entry, and its file too when deleteFile is set.
     */
    public final void removeItem(final String uri, final boolean deleteFile) {
        // getPath is called before removeItem, so the path is looked up while the entry still
        // exists. The delete runs on the calling thread, and its result is ignored, so the entry
        // is dropped even if the file stays.
        if (deleteFile)
            new File(getPath(uri)).delete();
        removeItem(uri);
    }

    /**
     * Each query returns a neutral value when the map is null: an empty item, false,
     * CacheState.NONE or an empty string.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        //get file from cache
        return cache != null
                ? cache.getItem(uri)
                : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String uri) {
        //check if uri is in cache
        return cache != null
                && cache.hasItem(uri);
    }

    @Override
    public final boolean isCached(final String uri) {
        //check if file is in cache
        return cache != null
                && cache.isCached(uri);
    }

    @Override
    public final CacheState getState(final String uri) {
        //get cache status of current file
        return cache != null
                ? cache.getState(uri)
                : CacheState.NONE;
    }

    @Override
    public final String getPath(final String uri) {
        //get path to current file
        return cache != null
                ? cache.getPath(uri)
                : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return cache != null
                ? cache.getFileName(uri)
                : "";
    }

    @Override
    public final String createPath(final String uri) {
        //get path to new file
        return cache != null
                ? cache.createPath(uri)
                : "";
    }

    @Override
    public final String getCacheDirectory() {
        //get cache folder
        return cache != null
                ? cache.getCacheDirectory()
                : "";
    }

    /**
     * Returns true when the file is already cached and present on disk, or when a download was
     * started. It returns false for a null map, a null or empty uri, or storage that is not
     * writable.
     */
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay) {
        if (cache != null
                && uri != null && uri.length() > 0) {
            // Without overwrite, a cached entry whose file still exists cuts the work short: the
            // item turns READY, and ALREADY_IN_CACHE carries the stored path and the autoplay
            // flag. A cached entry whose file is gone falls through to a new download.
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                if ((new File(path)).exists()) {
                    //already in cache
                    cache.setItemState(uri, CacheState.READY);

                    //switch to the cache
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.ALREADY_IN_CACHE");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.lanrenex.deen.extra.FROM_URI", uri);
                    resultIntent.putExtra("com.lanrenex.deen.extra.TO_PATH", path);
                    resultIntent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", autoplay);
                    sendBroadcast(resultIntent);

                    return true;
                }
            }
            // The item starts as QUEUED; FileDownloaderReceiver later moves it to DOWNLOADING,
            // DOWNLOADED, CANCELLED or ERROR as the downloader reports.
            if (CacheSettings.isStorageWritable()) {
                cache.setItemState(uri, CacheState.QUEUED);

                //check if cache folder exists
                File dirFile = new File(cache.getCacheDirectory());
                // The mkdirs result is ignored; it also returns false when the folder already
                // exists.
                dirFile.mkdirs();

                //start the download
                String path = cache.createPath(uri);
                // A new path is created and stored on the item before the intent is built, and
                // TO_PATH then reads it back from the map.
                cache.setItemPath(uri, path);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", uri);
                intent.putExtra("com.lanrenex.deen.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("com.lanrenex.deen.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false from here; this method's overwrite
                // argument only decides whether an existing cache entry is reused.
                intent.putExtra("com.lanrenex.deen.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");

                intent.putStringArrayListExtra("com.lanrenex.deen.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);
                return true;

            }
        }
        return false;
    }

    /**
     * Only an item in DOWNLOADING state gets a CANCEL command sent to FileDownloader; QUEUED and
     * every other state are ignored. The item's state changes later, when the downloader's
     * CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheState state = cache.getState(uri);
            if (state != CacheState.QUEUED)
                if (state == CacheState.DOWNLOADING) {
                    //file is being downloaded > cancel it
                    Intent intent = new Intent("com.lanrenex.deen.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.lanrenex.deen.extra.FROM_URI", uri);
                    startService(intent);
                } //else ignore request - invalid state

        }
    }

    /**
     * Returns true whenever the preconditions hold: a map, a non-empty uri, writable storage and a
     * cached item. That holds even when the stored path is empty or the delete later fails,
     * because the real outcome arrives by broadcast.
     */
    public final boolean deleteItem(final String fileUri) {
        if (cache != null
                && fileUri != null && fileUri.length() > 0
                && CacheSettings.isStorageWritable()
                && cache.isCached(fileUri)) {
            //try to remove from cache
            final String path = cache.getPath(fileUri);
            if (path != null && path.length() > 0) {
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    // FileDeleter gets the path and reports success through onResult. On success
                    // the item's flag is cleared, its state is set to READY, and DELETED goes out
                    // with the uri and path.
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                //completed delete request > switch item's ready state
                                cache.setItemFlag(fileUri, false);
                                cache.setItemState(fileUri, CacheState.READY);

                                //broadcast it locally
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.DELETED");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                resultIntent.putExtra("com.lanrenex.deen.extra.FROM_URI", fileUri);
                                resultIntent.putExtra("com.lanrenex.deen.extra.TO_PATH", path);
                                sendBroadcast(resultIntent);

                            } else {
                                // On failure, the ERROR broadcast carries a localized message that
                                // includes the path, plus the uri as FILE.
                                String mess = getString(R.string.unable_to_delete_file, path);

                                //broadcast it app-wide
                                Intent resultIntent = new Intent();
                                resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.ERROR");
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                resultIntent.putExtra("com.lanrenex.deen.extra.ERROR_MESSAGE", mess);
                                resultIntent.putExtra("com.lanrenex.deen.extra.FILE", fileUri);
                                sendBroadcast(resultIntent);
                            }
                        }
                    });
                    fileDeleter.execute(path);

                } else {
                    //file not found > switch item's ready state
                    cache.setItemFlag(fileUri, false);
                    cache.setItemState(fileUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Used for a cancelled save or load, naming the cache file in FILENAME.
     */
    final void broadcastCancelled(final String file) {
        //broadcast it locally
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lanrenex.deen.extra.FILENAME", file);
        sendBroadcast(resultIntent);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE, used for saver and loader failures
     * and for downloader errors that arrive without a message.
     */
    final void broadcastError() {
        //broadcast it locally
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lanrenex.deen.extra.FILE", "");
        sendBroadcast(resultIntent);
    }

    /**
     * The state goes out as its enum constant name, so receivers compare strings; a null state
     * would throw at state.name().
     */
    final void broadcastStatus(final String file, final CacheState state) {
        //broadcast that there has been a status change
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.STATUS_CHANGE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.lanrenex.deen.extra.STATUS", state.name());
        resultIntent.putExtra("com.lanrenex.deen.extra.FILE", file);
        sendBroadcast(resultIntent);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty, the map is null, or that same file is
     * already loading. loadingFile lets the loader receiver accept only the reply to the latest
     * request. A pendingFile naming this file is cleared, so the saver receiver does not load it a
     * second time.
     */
    final void loadCache(final String file) {
        if (file != null && file.length() > 0
                 && cache != null && !file.equals(loadingFile)) {
            //load cache file in a background service
            Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.lanrenex.deen.extra.FILENAME", file);
            loading = true;
            loadingFile = file;
            startService(serviceIntent);

            if (file.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * Maps downloader broadcasts onto item states and re-sends DOWNLOADING, DOWNLOADED and ERROR
     * under AudioCache actions. Broadcasts whose URI is missing, empty or not in the map are
     * ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            //check current state
            if ("com.lanrenex.deen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // DOWNLOADING is tested in its own if, apart from the else-if chain below; each
                // intent carries one action, so at most one branch runs.
                final String fileUri = intent.getStringExtra("com.lanrenex.deen.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && cache.hasItem(fileUri)) {
                    final String toPath = intent.getStringExtra("com.lanrenex.deen.extra.TO_PATH");
                    cache.setItemState(fileUri, CacheState.DOWNLOADING);

                    //broadcast it app-wide
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.DOWNLOADING");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.lanrenex.deen.extra.FROM_URI", fileUri);
                    resultIntent.putExtra("com.lanrenex.deen.extra.TO_PATH", toPath);
                    sendBroadcast(resultIntent);
                }
            }

            if ("com.lanrenex.deen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.lanrenex.deen.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && cache.hasItem(fileUri)) {
                    final String path = intent.getStringExtra("com.lanrenex.deen.extra.TO_PATH");
                    // Sets the item's flag to true before it turns DOWNLOADED; deleteItem resets
                    // this flag to false.
                    cache.setItemFlag(fileUri, true);
                    cache.setItemState(fileUri, CacheState.DOWNLOADED);
                    // The DOWNLOADED re-broadcast passes on the downloader's TO_PATH and AUTOPLAY
                    // unchanged.
                    boolean autoplay = intent.getBooleanExtra("com.lanrenex.deen.extra.AUTOPLAY", false);

                    //broadcast it app-wide
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.DOWNLOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.lanrenex.deen.extra.FROM_URI", fileUri);
                    resultIntent.putExtra("com.lanrenex.deen.extra.TO_PATH", path);
                    resultIntent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", autoplay);
                    sendBroadcast(resultIntent);
                }
            } else if ("com.lanrenex.deen.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fileUri = intent.getStringExtra("com.lanrenex.deen.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && cache.hasItem(fileUri)) {

                    // Only the item state changes here; no AudioCache CANCELLED broadcast is sent
                    // for a download.
                    cache.setItemState(fileUri, CacheState.CANCELLED);
                }

            } else if ("com.lanrenex.deen.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fileUri = intent.getStringExtra("com.lanrenex.deen.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && cache.hasItem(fileUri)) {

                    //item has error
                    cache.setItemState(fileUri, CacheState.ERROR);

                    //tell people the error
                    String error = intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");

                    // When the downloader gave a message, the ERROR broadcast carries it with the
                    // URI; otherwise broadcastError sends one with an empty FILE.
                    if (error != null && error.length() > 0) {
                        //broadcast it app-wide
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.ERROR");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("com.lanrenex.deen.extra.ERROR_MESSAGE", error);
                        resultIntent.putExtra("com.lanrenex.deen.extra.FILE", fileUri);
                        sendBroadcast(resultIntent);
                    } else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals savingFile, so replies for superseded saves are
     * dropped. SAVED, CANCELLED and ERROR all clear the saving state and then start the pending
     * load, so a queued switch goes ahead even if the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            //check current state
            if ("com.lanrenex.deen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    //broadcast it app-wide
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.lanrenex.deen.extra.FILENAME", file);
                    sendBroadcast(resultIntent);

                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache clears pendingFile itself only when it starts that load. The
                        // reset after it also covers a skipped load, for instance when the same
                        // file is already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.lanrenex.deen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    //broadcast it app-wide
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.lanrenex.deen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals loadingFile. On LOADED, the map from the reply
     * replaces the current one whole, and loadedFile is updated so later saves and queueCache
     * target it. The listener wiring from onCreate is then repeated on the new map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            //check current state
            if ("com.lanrenex.deen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {

                    loadedFile = file;

                    // The previous map is dropped here; queueCache saves it before loading, but a
                    // direct LOAD_CACHE command does not.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.lanrenex.deen.extra.AUDIO_CACHE");

                    if (file.equals(pendingFile))
                        pendingFile = "";

                    //set listener for AudioCacheMap state change
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStateChanged(final String file, final CacheState state) {
                            broadcastStatus(file, state);
                            if (listener != null)
                                listener.onStateChanged(file, state);
                        }
                    });

                    //broadcast it app-wide
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.lanrenex.deen.AudioCache.broadcast.LOADED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("com.lanrenex.deen.extra.FILENAME", file);
                    sendBroadcast(resultIntent);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.lanrenex.deen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
                // A cancelled or failed load leaves the previous map and loadedFile in place and
                // only clears the loading state.
                if (file != null && file.equals(loadingFile)) {
                    //broadcast it app-wide
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.lanrenex.deen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.lanrenex.deen.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
