/*
 * IntentService that handles playlist work one intent at a time on its worker thread: LOAD reads a
 * stored playlist file, EXPAND builds a larger playlist from four string-array resources on top of
 * the current one, and SAVE writes the current playlist to a named file. Each step records a
 * PlaylistStatus both in a field and under the key STATUS in private shared preferences, so other
 * components can poll it through the static getStatus helpers. Outcomes reach callers as
 * default-category broadcasts carrying a filename, playlist id or status name. The loaded or
 * expanded playlist lives in a static field read and written through getCurrentPlaylist and
 * setCurrentPlaylist. A CANCEL is acted on in onStartCommand as soon as it arrives, by setting a
 * flag and cancelling the running file task or expander.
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

/**
 * Loads a playlist from local storage, expands it from string-array resources
 * and saves it, reporting the outcome through broadcasts.
 */
public class Audio319148_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance; a successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent sets it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Name of the private preferences file holding the STATUS key that setStatus writes and
     * getStatus reads.
     */
    public static final String PREFS_NAME = "com.lanrenex.deen.Audio319148.PlaylistManager";

    public static final String ACTION_LOAD_PLAYLIST = "com.lanrenex.deen.Audio319148.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.lanrenex.deen.Audio319148.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.lanrenex.deen.Audio319148.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.lanrenex.deen.Audio319148.PlaylistManager.action.CANCEL";

    /**
     * Read as a long in milliseconds; absent, it becomes DEFAULT_MAX_AGE_MILLISECS, and zero or
     * less turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE = "com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras hold ids of string-array resources; an absent one reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.lanrenex.deen.PlaylistManager.extra.FILENAME";
    /**
     * Honoured only by EXPAND, and only when EXTRA_FILENAME isn't the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure and cancel; EXTRA_STATUS holds the status name at send time, and
     * filename or playlist id are added only when non-null.
     */
    public static final String BROADCAST_ERROR = "com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = "com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.lanrenex.deen.PlaylistManager.extra.STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaced for each load and save; volatile for the same cross-thread reason as expander.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Last status set here; broadcastError and the NOT_LOADED broadcast read it, and onDestroy
     * checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Set by a CANCEL in onStartCommand and never cleared, so each later LOAD or EXPAND handled by
     * this instance reports a cancel.
     */
    private volatile boolean cancelled;

    public Audio319148_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio319148_PlaylistManager");
    }

    /**
     * Returns null unless the file loads, isn't cancelled or failed, and is fresh. If storage
     * reports a cancel without an exception, the status is left unchanged.
     */
    private Playlist loadPlaylist(final String nameOrPath, final long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before load so onStartCommand and onDestroy can mark this task
        // cancelled while it runs.
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                long age;
                storage.load(this, nameOrPath);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    age = now - storage.timestamp;
                    // With maxAge 86,400,000, a file stamped 90,000,000 ms before now has age
                    // 90,000,000 and is STALE; a timestamp in the future gives a negative age and
                    // is STALE too; maxAge 0 accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a fresh file is turned into a Playlist; a stale one returns null
                        // with its status set.
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any ContextWrapper and reports a value left by
     * an instance that has stopped; with no key it returns UNKNOWN, and valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Called by the worker after a successful LOAD or EXPAND; callers may also call it to supply
     * the playlist that EXPAND and SAVE read.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio319148_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED, or sets ERROR_SAVING and broadcasts an
     * error when the playlist is null, the filename is null or empty, or the write throws
     * IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Putting the save task in storage lets a CANCEL in onStartCommand mark it cancelled,
            // whereas onDestroy leaves a SAVING task alone.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver calling getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent b = new Intent();
                    b.setAction(Audio319148_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    b.addCategory(Intent.CATEGORY_DEFAULT);
                    b.putExtra(Audio319148_PlaylistManager.EXTRA_FILENAME, filename);
                    sendBroadcast(b);
                }
                catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }
            }
        } else {
            success = false;
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, getStatus in another component reads the
     * new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so each caller sets the failure status first and EXTRA_STATUS then
     * names the cause.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * Returns true if the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status is either LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is allowed to finish, while other running or pending file tasks are
     * marked CANCELLED; a running or pending expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isRunning() || storage.isPending()))
                storage.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename check, so a missing filename briefly reads
                // as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxage);
                    // The cancel check comes before the result, so a playlist that did load is
                    // dropped if a cancel arrived meanwhile; expander may still hold the one from
                    // an earlier EXPAND in this instance.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast goes out, so
                                // receivers can fetch it with getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // Carries the status so receivers can tell STALE, NOT_FOUND or
                            // ERROR_LOADING apart.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding starts from a current playlist set by an earlier LOAD or by
                // setCurrentPlaylist; without one the action ends in ERROR_EXPANDING with no id.
                final Playlist source = getCurrentPlaylist();
                if (source != null) {
                    final String playlistId = source.id;
                    // Each id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id it can't find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set it
                    // reaches savePlaylist, which then reports ERROR_SAVING with no filename.
                    final boolean savePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips reading resources altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a CANCEL in onStartCommand
                            // can reach it mid-expand.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                // Copies the source's metadata onto the expander before building.
                                expander.description = source.description;
                                expander.language = source.language;
                                expander.author = source.author;
                                expander.image = source.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancel is tested before the null result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        // EXPANDED is stored and the playlist broadcast before the optional save,
                        // so a failing save later overwrites the status with ERROR_SAVING after
                        // PLAYLIST_EXPANDED has already gone out.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        if (savePlaylist)
                            savePlaylist(playlist, saveFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist toSave = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(toSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while a worker task is still running; the CANCEL intent is still handed to super
     * afterwards.
     */
    @Override
    public int onStartCommand(final Intent intent,
                              final int         flags,
                              final int         startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                // Marks the file task CANCELLED even during a save, which onDestroy would spare.
                storage.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even if other intents are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
