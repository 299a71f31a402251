package com.lanrenex.deen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on a worker thread. Each status change is
 * saved to SharedPreferences so other components can poll it, and every outcome is broadcast.
 */
public class Audio319154_PlaylistManager extends IntentService {
    public Audio319154_PlaylistManager()
    {
        super("Audio319154_PlaylistManager");
        expandTask = null;
        fileTask = null;
        status = PlaylistStatus.UNKNOWN;
        cancelled = false;
    }

    /**
     * Static, so all instances share it. It is replaced only after a successful load or expand.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null for a missing, unreadable or stale file, with the status saying which. A
     * cancelled or failed load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null)
        {
            long l1;
            try
            {
                l1 = System.currentTimeMillis();
                fileTask.load(this, s);
                if (!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    // A negative age means the timestamp is ahead of the clock, and counts as
                    // stale. For example, with a one-day max age, a file saved 25 hours ago is
                    // stale.
                    long l2 = l1 - fileTask.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (l > 0L && (l2 < 0L || l2 > l))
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
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so any app context can check it without a service reference. The
     * stored name must match a PlaylistStatus constant, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.lanrenex.deen.Audio319154.PlaylistManager", 0);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename skips saving and goes straight to ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if (playlist != null && s != null && !"".equals(s))
        {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null)
            {
                try
                {
                    fileTask.save(this, s);
                    // SAVED is stored before the broadcast, so receivers that call getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", s);
                    sendBroadcast(intent);
                    return;
                }
                catch (IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(s, null);
    }

    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.lanrenex.deen.Audio319154.PlaylistManager", 0);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Reads the status field, so callers must call setStatus first.
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", s1);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag = false;
        if (getStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        return flag;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        boolean flag = true;
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING also counts as loading.
        if (playliststatus != PlaylistStatus.LOADING && playliststatus != PlaylistStatus.EXPANDING)
            flag = false;
        return flag;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        boolean flag = true;
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING also counts as saving, because an expand can be followed by a save.
        if (playliststatus != PlaylistStatus.SAVING && playliststatus != PlaylistStatus.EXPANDING)
            flag = false;
        return flag;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. Only load and expand work is cancelled.
        if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
            fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.LOAD".equals(s))
            {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME");
                // The default max age 0x5265c00 is 86,400,000 ms, one day. Zero or less accepts a
                // file of any age.
                long l = intent.getLongExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if (s1 != null && !"".equals(s1))
                {
                    Playlist playlist2 = loadPlaylist(s1, l);
                    // Cancellation beats the result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING.
                    if (cancelled || fileTask != null && fileTask.isCancelled() || expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                        return;
                    }
                    // status holds the reason set by loadPlaylist.
                    if (playlist2 == null)
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        intent2.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", s1);
                        sendBroadcast(intent2);
                        return;
                    }
                    if (playlist2 != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent1.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist2;
                        intent1.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", s1);
                        sendBroadcast(intent1);
                        return;
                    }
                } else
                {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                    return;
                }
            } else
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    // Kept so error broadcasts can still name the playlist.
                    String s2 = playlist.id;
                    int i = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int i1 = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s3 = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME");
                    boolean flag = false;
                    // A null filename still reads the save flag, and savePlaylist then ends in
                    // ERROR_SAVING.
                    if (!"".equals(s3))
                        flag = intent.getBooleanExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist1 = null;
                    // A CANCEL that arrived earlier skips the expand entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expandTask != null)
                            {
                                // All four resource IDs must be supplied. For the default 0,
                                // getStringArray throws Resources.NotFoundException.
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(i1);
                                // The expanded playlist keeps the source playlist's metadata.
                                expandTask.description = playlist.description;
                                expandTask.category = playlist.category;
                                expandTask.author = playlist.author;
                                expandTask.image = playlist.image;
                                playlist1 = expandTask.expand(as, as1, as2, as3).build();
                            }
                        }
                    }
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s2);
                    } else
                    if (playlist1 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist1 != null)
                        {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast so receivers read
                            // the expanded list.
                            currentPlaylist = playlist1;
                            intent4.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
                            sendBroadcast(intent4);
                        }
                        // Saving runs after the EXPANDED broadcast. It overwrites the status with
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (flag)
                            savePlaylist(playlist1, s3);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s2);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.SAVE".equals(s))
            {
                // A null current playlist or an empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME"));
                return;
            } else
            // cancelling is handled in onStartCommand
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.CANCEL".equals(s))
                return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if (intent != null)
        {
            String s = intent.getAction();
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.action.CANCEL".equals(s))
            {
                cancelled = true;
                if (fileTask != null)
                    fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // stopSelf leads to onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

    private static Playlist currentPlaylist = null;
    /**
     * volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistExpander expandTask;

}
