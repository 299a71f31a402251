/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports results through broadcasts and the static currentPlaylist. LOAD reads a file and
 * rejects it past a max age. EXPAND builds a playlist from currentPlaylist and four resource
 * string arrays, and may save it. SAVE writes currentPlaylist to a file. Each step records a
 * PlaylistStatus in private shared preferences, which the static getStatus and is* helpers read
 * from other components, and CANCEL is caught in onStartCommand on the main thread so it can mark
 * tasks while the worker is busy.
 */
package com.lanrenex.deen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319154_PlaylistManager extends IntentService {
    /**
     * The name given to super names the worker thread. Status starts as UNKNOWN only in memory;
     * the preferences keep whatever was last written until setStatus runs.
     */
    public Audio319154_PlaylistManager()
    {
        super("Audio319154_PlaylistManager");
        expandTask = null;
        fileTask = null;
        status = PlaylistStatus.UNKNOWN;
        cancelled = false;
    }

    /**
     * Returns the process-wide playlist, which is null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Loads fileName into fileTask and converts it, returning null on failure with status set to
     * STALE, NOT_FOUND or ERROR_LOADING. A task that ends cancelled without failing also gives
     * null but leaves status unchanged, for onHandleIntent's cancel check to replace.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null)
        {
            long now;
            try
            {
                now = System.currentTimeMillis();
                fileTask.load(this, fileName);
                if (!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    // With the default one-day limit, a file stamped 25 hours before the load
                    // began has age 90,000,000 ms and is STALE. A timestamp ahead of the clock
                    // gives a negative age and is STALE too.
                    long age = now - fileTask.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = fileTask.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
                if (fileTask.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the status last persisted by setStatus, or UNKNOWN if none was written. The stored
     * text must be a PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.lanrenex.deen.Audio319154.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return currentStatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves to fileName and broadcasts PLAYLIST_SAVED with that name. A null playlist, a null or
     * empty name, or an IOException all fall through to ERROR_SAVING and an ERROR broadcast
     * carrying the name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null)
            {
                try
                {
                    fileTask.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Both the field and the preferences are updated: the field feeds this instance's broadcasts,
     * and the preferences feed the static queries. commit writes synchronously, so a getStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.lanrenex.deen.Audio319154.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field for the STATUS extra, so callers set the status first. File name and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;
        if (getStatus(context) == PlaylistStatus.EXPANDING)
            result = true;
        return result;
    }

    static boolean isLoading(ContextWrapper context)
    {
        boolean result = true;
        PlaylistStatus currentStatus = getStatus(context);
        if (currentStatus != PlaylistStatus.LOADING && currentStatus != PlaylistStatus.EXPANDING)
            result = false;
        return result;
    }

    /**
     * EXPANDING counts as saving too, since an EXPAND request can finish by saving its result.
     */
    static boolean isSaving(ContextWrapper context)
    {
        boolean result = true;
        PlaylistStatus currentStatus = getStatus(context);
        if (currentStatus != PlaylistStatus.SAVING && currentStatus != PlaylistStatus.EXPANDING)
            result = false;
        return result;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the file task is not marked cancelled. Otherwise a pending or
        // running file task is marked CANCELLED, and a pending or running expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
            fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time; a null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME");
                // The default max age of 86,400,000 ms is one day. Zero or less accepts a file of any
                // age.
                long maxAgeMillis = intent.getLongExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name reports ERROR_LOADING without reading any file.
                if (fileName != null && !"".equals(fileName))
                {
                    Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over the result: a playlist loaded just as CANCEL arrived
                    // is dropped, and CANCELLED_LOADING is broadcast instead.
                    if (cancelled || fileTask != null && fileTask.isCancelled() || expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // status holds the reason set by loadPlaylist.
                    if (loaded == null)
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                        return;
                    }
                    if (loaded != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast, so a receiver calling
                        // getCurrentPlaylist gets the new playlist. Status stays FRESH from
                        // loadPlaylist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(loadedIntent);
                        return;
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist source = currentPlaylist;
                // Without a current playlist, the request ends at ERROR_EXPANDING with neither a
                // file name nor an id.
                if (source != null)
                {
                    String sourceId = source.id;
                    // Each resource id must name a string array. The default 0 names no resource,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing FILENAME extra is null, which passes this test. If
                    // SAVE_AFTER_EXPANDING is true, savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    if (!"".equals(saveFileName))
                        saveAfterExpanding = intent.getBooleanExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // The flag is checked before any resources are read, so a CANCEL that already
                    // reached this instance stops the expand at once.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expandTask = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expandTask != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source's remaining descriptive fields onto the
                                // expander before expand runs; id and title went in through its
                                // constructor.
                                expandTask.description = source.description;
                                expandTask.category = source.category;
                                expandTask.author = source.author;
                                expandTask.image = source.image;
                                expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand takes priority over any playlist it built.
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else
                    if (expanded != null)
                    {
                        // currentPlaylist is replaced and PLAYLIST_EXPANDED is sent with the new
                        // id before any save, so receivers see the expand even if the save then
                        // fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expanded, saveFileName);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.SAVE".equals(action))
            {
                // Writes whatever currentPlaylist holds; a null playlist or file name ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME"));
                return;
            } else
            // cancelling is handled in onStartCommand
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.CANCEL".equals(action))
                return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach tasks the
     * worker is already running. The CANCEL intent is still passed to super, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.CANCEL".equals(action))
            {
                // Only the constructor sets this to false, so later LOAD and EXPAND requests on
                // this instance also report cancellation.
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by every instance in the process, and it outlives the service.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread, while onHandleIntent writes and reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

}
