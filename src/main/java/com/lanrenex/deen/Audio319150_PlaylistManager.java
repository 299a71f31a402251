/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each Intent's action string. LOAD reads a playlist file and checks its age.
 * EXPAND rebuilds the current playlist from four string-array resources. SAVE writes the current
 * playlist to a file. Each outcome is announced by a broadcast. The static currentPlaylist holds
 * the shared result, and every status change goes through setStatus, which also persists it so the
 * static getStatus helpers can read it without a service instance. A CANCEL intent is caught in
 * onStartCommand on the main thread and reaches the worker through volatile fields.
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

public class Audio319150_PlaylistManager
    extends IntentService
{
    /**
     * Static, so it is shared by every instance and by callers of getPlaylist and setPlaylist. It
     * is replaced only by setPlaylist, a successful load or a successful expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The last value given to setStatus, read for the STATUS extra of error and not-loaded
     * broadcasts and by onDestroy. It is volatile because onDestroy runs on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
    /**
     * Holds the current file task, either a load task from loadPlaylist or a save task from
     * savePlaylist, so onStartCommand and onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader = null;
    /**
     * Holds the expander of the latest EXPAND request so a CANCEL can call cancel on it while
     * expand is still running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set by a CANCEL in onStartCommand and only ever set to true, so after one cancel every later
     * LOAD or EXPAND handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio319150_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Audio319150_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load finished without failure and the file is fresh. A
     * stale, missing or unreadable file returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename,
      final long maxAgeMilliSecs)
    {
        Playlist babyplaylist = null;

        // Stored in the field rather than a local so onStartCommand can cancel this load from the
        // main thread.
        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                // The clock is read before the load, so the time spent reading the file does not
                // count toward the file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                // If the loader reports a cancel without throwing, the status stays as the caller
                // left it, LOADING on the LOAD path.
                loader.load(this, filename);

                // A cancelled or failed load yields no playlist
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with the default limit of 86400000 ms, a timestamp 90000000 ms
                    // before now gives an age above the limit, so the status becomes STALE. A
                    // timestamp later than now gives a negative age, which is also treated as
                    // stale.
                    final long ageMilliSecs = currentTimeMillis -
                      loader.timestamp;

                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMilliSecs > 0 &&
                      (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh file is turned into a Playlist. A stale file is read but
                        // discarded, and null is returned.
                        babyplaylist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return babyplaylist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a Context can poll
     * progress. Returns UNKNOWN when nothing has been stored. A stored string must be a
     * PlaylistStatus constant name, because valueOf throws IllegalArgumentException for any other.
     */
    static PlaylistStatus getStatus(
      final ContextWrapper parent)
    {
        PlaylistStatus returnStatus =
          PlaylistStatus.UNKNOWN;

        final SharedPreferences settings =
          parent.getSharedPreferences(
          "com.lanrenex.deen.Audio319150.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null)
        {
            if (settings.contains("STATUS"))
            {
                returnStatus = PlaylistStatus.valueOf(
                  settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
            }
        }

        return returnStatus;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests work on.
     */
    static void setPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED on success. A null playlist, a
     * null or empty filename, or an IOException from save all fall through to ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(final Playlist playlist,
      final String filename)
    {
        final Playlist babyplaylist = playlist;

        if (babyplaylist != null)
        {
            if (filename != null && !"".equals(filename))
            {
                // Set again here although the SAVE action already set it, because the EXPAND path
                // calls this method straight after setting EXPANDED.
                setStatus(PlaylistStatus.SAVING);

                // Replaces the loader field, so a CANCEL arriving now marks this save task
                // cancelled. onDestroy leaves it alone while status is SAVING.
                loader = new Playlist.PlaylistFile(babyplaylist);

                if (loader == null)
                {
                    return;
                }

                try
                {
                    loader.save(this, filename);

                    // Status is committed before the broadcast, so a receiver calling getStatus
                    // already sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent saved = new Intent();
                    saved.setAction(
                      "com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME",
                      filename);
                    sendBroadcast(saved);

                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Shared tail for every failure in this method. The success path returns before reaching
        // it.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name under STATUS. commit writes
     * synchronously, so another component's getStatus sees the new value as soon as this returns.
     */
    private void setStatus(
      final PlaylistStatus statusIn)
    {
        status = statusIn;

        final SharedPreferences settings = getSharedPreferences(
          "com.lanrenex.deen.Audio319150.PlaylistManager",
          Context.MODE_PRIVATE);

        if (settings != null)
        {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS",
                  statusIn.name());

                editor.commit();
            }
        }
    }

    /**
     * Uses the status field as the STATUS extra, so callers set the failure status first. FILENAME
     * and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String filename,
      final String playlistId)
    {
        final Intent error = new Intent();
        error.setAction(
          "com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS",
          status.name());
        if (filename != null)
        {
            error.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME",
              filename);
        }
        if (playlistId != null)
        {
            error.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID",
              playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * This helper and the two below read the persisted status rather than the instance field, so
     * they work from any ContextWrapper without a reference to the service.
     */
    static boolean isExpanding(final ContextWrapper parent)
    {
        return getStatus(parent) ==
          PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper parent)
    {
        final PlaylistStatus status =
          getStatus(parent);

        return status == PlaylistStatus.LOADING ||
          status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper parent)
    {
        final PlaylistStatus status =
          getStatus(parent);

        return status == PlaylistStatus.SAVING ||
          status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // While a save is in progress its task is left running. Otherwise a pending or running
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null)
            {
                if (loader.isPending() || loader.isRunning())
                {
                    loader.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE never overlap
     * within one instance. Only onStartCommand and onDestroy run alongside it.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.lanrenex.deen.Audio319150.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before any checks, so pollers see the request as started
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                  intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME");

                // Defaults to 86400000 ms, which is 24 hours.
                final long maxAgeInMilliseconds =
                  intent.getLongExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  86400000L);

                // A missing or empty filename fails without creating a loader and without touching
                // currentPlaylist.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename,
                      maxAgeInMilliseconds);

                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a CANCEL is discarded and currentPlaylist is unchanged. The shown
                    // code never clears expander, so a cancel from an earlier EXPAND also lands
                    // here.
                    if (cancelled == true ||
                      (loader != null && loader.isCancelled()) ||
                      (expander != null && expander.isCancelled()))
                    {
                        setStatus(
                          PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Status stays FRESH from loadPlaylist, because LOAD sets no separate
                            // loaded status.
                            final Intent loaded = new Intent();
                            loaded.setAction(
                              "com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast is sent, so a receiver calling
                            // getPlaylist gets the new playlist.
                            currentPlaylist = playlist;

                            loaded.putExtra(
                              "com.lanrenex.deen.PlaylistManager.extra.FILENAME",
                              filename);
                            sendBroadcast(loaded);
                        }
                    }
                    else
                    {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra tells
                        // these apart.
                        final Intent failed = new Intent();
                        failed.setAction(
                          "com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        failed.addCategory(Intent.CATEGORY_DEFAULT);
                        failed.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS",
                          status.name());
                        failed.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME",
                          filename);
                        sendBroadcast(failed);
                    }
                }
            }
            else if ("com.lanrenex.deen.Audio319150.PlaylistManager.action.EXPAND".equals(action))
            {
                // Works on whatever playlist is in currentPlaylist when this request is handled.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist outPlaylist = null;
                String playlistId = null;

                boolean saveAfterExpanding = false;
                String filename = null;

                if (playlist != null)
                {
                    playlistId = playlist.id;

                    // Four resource IDs name the string arrays read below. A missing extra gives
                    // 0.
                    final int filesResId = intent.getIntExtra(
                      "com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID",
                      0);

                    final int titlesResId = intent.getIntExtra(
                      "com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID",
                      0);

                    final int descriptionsResId = intent.getIntExtra(
                      "com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      0);

                    final int trackTypesResId = intent.getIntExtra(
                      "com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      0);

                    filename = intent.getStringExtra(
                      "com.lanrenex.deen.PlaylistManager.extra.FILENAME");

                    // A null filename passes the empty-string test, so the flag can be true with
                    // no filename. savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                      intent.getBooleanExtra(
                      "com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any resource work, so an earlier CANCEL ends the request with
                    // CANCELLED_EXPANDING and leaves the current playlist untouched.
                    if (cancelled == true)
                    {
                        setStatus(
                          PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources r = getResources();

                        if (r != null)
                        {
                            // Stored in the field so a CANCEL on the main thread can reach this
                            // expander while expand runs.
                            expander = new Playlist.PlaylistExpander(
                              playlist.id, playlist.title);
                            if (expander != null)
                            {
                                final String[] files =
                                  r.getStringArray(filesResId);
                                final String[] titles =
                                  r.getStringArray(titlesResId);
                                final String[] descriptions =
                                  r.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                  r.getStringArray(trackTypesResId);

                                // Metadata that the constructor does not take is copied across, so
                                // the rebuilt playlist keeps it.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.language = playlist.language;

                                // build is called on the expander that expand returns.
                                final Playlist.PlaylistExpander finalExpander =
                                  expander.expand(files, titles, descriptions,
                                  trackTypes);

                                outPlaylist = finalExpander.build();
                            }
                        }
                    }

                    // Checked after expansion, so a CANCEL that arrived during expand is reported
                    // as CANCELLED_EXPANDING. Any playlist that build produced is then dropped.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(
                          PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (outPlaylist != null)
                        {
                            setStatus(
                              PlaylistStatus.EXPANDED);

                            if (outPlaylist != null)
                            {
                                final Intent expanded = new Intent();

                                expanded.setAction(
                                  "com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expanded.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast, so receivers calling getPlaylist
                                // see the expanded playlist.
                                currentPlaylist = outPlaylist;

                                expanded.putExtra(
                                  "com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID",
                                  outPlaylist.id);
                                sendBroadcast(expanded);
                            }

                            // The save runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR for the
                            // same request.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(outPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(
                              PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, playlist.id);
                        }
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, and the ERROR broadcast
                    // carries neither filename nor playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if ("com.lanrenex.deen.Audio319150.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE always uses the shared current playlist. savePlaylist reports ERROR_SAVING
                // when it is null.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                  intent.getStringExtra(
                  "com.lanrenex.deen.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.lanrenex.deen.Audio319150.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the superclass queues the intent,
     * which lets CANCEL act on work already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
      final int startId)
    {
        if (intent != null)
        {
            if ("com.lanrenex.deen.Audio319150.PlaylistManager.action.CANCEL".equals(
              intent.getAction()))
            {
                // The flag covers requests that have not yet created a loader or expander. The two
                // direct cancels below cover tasks already running.
                cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Asks the system to destroy the service. onDestroy then cancels any pending or
                // running expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
