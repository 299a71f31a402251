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
 * Coordinates loading, saving, and expanding of playlist files.
 * 
 * The current playlist status (loading, expanding, error, etc) is written to
 * the shared preferences com.lanrenex.deen.Audio319151.PlaylistManager.
 * Results are reported with broadcast Intents.
 */
public class Audio319151_PlaylistManager extends IntentService {
    /**
     * The expander used by the last expand operation, or null.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Reference to the current playlist file task.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Indicates the last set status. Do not set directly, use setStatus()
     * method instead, which writes the status to a shared preference file.
     * Default is UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set once a CANCEL action has been received.
     */
    private volatile boolean cancelled;

    /**
     * Required null constructor
     */
    public Audio319151_PlaylistManager() {
	// Names the worker thread that runs onHandleIntent.
	super("Audio319151_PlaylistManager");
    }

    /**
     * Provide access to the current playlist.
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    /**
     * Load a new playlist and return if successful.
     * 
     * @param playlistPath
     *            the storage path of the playlist file
     * @param maxAgeMillisecs
     *            the maximum age allowed since last modified. If not positive
     *            then the age of the playlist is ignored.
     * @return the new playlist or null if unsuccessful
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMillisecs) {
	long createtime;
	Playlist pl = null;
	// Kept in a field so that onDestroy and a CANCEL in onStartCommand can mark it cancelled while
	// open() runs.
	playlistFile = new Playlist.PlaylistFile();
	if (playlistFile != null) {
	    try {
		// Taken before open() so age is measured from when loading started.
		createtime = System.currentTimeMillis();
		playlistFile.load(this, playlistPath);

		// If open() was cancelled, null is returned and the status stays LOADING.
		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		    // check validity based on age vs. max age
		    long age = createtime - playlistFile.timestamp;
		    // Example: with the one-day default of 86,400,000 ms, a file modified two hours ago
		    // (age 7,200,000) is FRESH. A lastModified in the future gives a negative age, which
		    // is STALE unless maxAgeMillisecs is not positive.
		    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
			pl = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		    } else {
			setStatus(PlaylistStatus.STALE);
		    }
		} else if (playlistFile.hasFailed()) {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    } catch (FileNotFoundException fnfe) {
		// Must stay ahead of the IOException catch, since FileNotFoundException is its subclass.
		setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ioe) {
		ioe.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
	    }
	}
	return pl;
    }

    /**
     * Read the status of the playlist manager from the preferences.
     * 
     * @return the last saved status or UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
	PlaylistStatus statuscode = PlaylistStatus.UNKNOWN;
	SharedPreferences settings = context.getSharedPreferences("com.lanrenex.deen.Audio319151.PlaylistManager", Context.MODE_PRIVATE);
	if (settings != null) {
	    if (settings.contains("STATUS")) {
		// valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
		// constant. setStatus only ever stores name().
		statuscode = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	}
	return statuscode;
    }

    /**
     * Set the current playlist.
     * 
     * @param playlist
     *            the new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
	// Static, so it is shared by every instance of this service and outlives one being destroyed.
	currentPlaylist = playlist;
    }

    /**
     * Save the specified playlist to the specified file path. On success the
     * state file is updated with status SAVED. On error it gets ERROR_SAVING.
     * 
     * @param playlist
     *            the playlist to be saved
     * @param playlistPath
     *            the location to which it should be saved
     */
    private void savePlaylist(Playlist playlist, String playlistPath) {
	// A null or empty path skips writing and ends in ERROR_SAVING with an error broadcast.
	if (playlist != null && playlistPath != null && !"".equals(playlistPath)) {
	    setStatus(PlaylistStatus.SAVING);
	    playlistFile = new Playlist.PlaylistFile(playlist);
	    if (playlistFile == null) {
		return;
	    }
	    try {
		playlistFile.save(this, playlistPath);
		setStatus(PlaylistStatus.SAVED);
		Intent intent = new Intent();
		intent.setAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", playlistPath);
		sendBroadcast(intent);
		// Returning here skips the error path below. A write failure falls through to it.
		return;
	    } catch (IOException ioe) {
		ioe.printStackTrace();
	    }
	}
	setStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(playlistPath, null);
	return;
    }

    /**
     * Records the status and writes it to the shared preferences.
     * 
     * @param status
     *            the new status
     */
    private void setStatus(PlaylistStatus status) {
	// The field is set first because broadcastError reads this.status, not the preference.
	this.status = status;
	SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.Audio319151.PlaylistManager", Context.MODE_PRIVATE);
	if (settings != null) {
	    SharedPreferences.Editor editor = settings.edit();
	    if (editor != null) {
		editor.putString("STATUS", status.name());
		// commit() writes synchronously, so readStatus sees the new value as soon as this returns.
		editor.commit();
	    }
	}
    }

    /**
     * Broadcasts an error together with the current status.
     * 
     * @param savedPlaylistPath
     *            the saved or edited playlist path, or null
     * @param editedPlaylistId
     *            the id of the playlist being expanded, or null
     */
    private void broadcastError(String savedPlaylistPath, String editedPlaylistId) {
	Intent intent = new Intent();
	intent.setAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.ERROR");
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	// Carries whatever status was last set, so callers must call setStatus before this.
	intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
	if (savedPlaylistPath != null) {
	    intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", savedPlaylistPath);
	}
	if (editedPlaylistId != null) {
	    intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", editedPlaylistId);
	}
	sendBroadcast(intent);
    }

    /**
     * Reads the persisted status, so the answer reflects the last saved state even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
	PlaylistStatus status = Audio319151_PlaylistManager.readStatus(context);
	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * true if the playlist status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Lifecycle control
     */

    @Override
    public void onCreate() {
	super.onCreate();
    }

    @Override
    public void onDestroy() {
	// A save in progress is left to finish; only loads and expansions are cancelled here.
	if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
	    playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
	}
	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
	    playlistExpander.cancel();
	}
	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if ("com.lanrenex.deen.Audio319151.PlaylistManager.action.LOAD".equals(action)) {
		Playlist pl;
		setStatus(PlaylistStatus.LOADING);
		String playlistPath = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME");
		// Default maximum age: 1000 * 60 * 60 * 24 = 86,400,000 ms.
		long maxAgeMillis = intent.getLongExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // one day
		if (playlistPath != null && !"".equals(playlistPath)) {
		    pl = loadPlaylist(playlistPath, maxAgeMillis);
		    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(playlistPath, null);
		    } else {
			if (pl != null) {
			    if (pl != null) {
				Intent locintent = new Intent();
				locintent.setAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_LOADED");
				locintent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is replaced only when loading succeeded.
				currentPlaylist = pl;
				locintent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", playlistPath);
				sendBroadcast(locintent);
			    }
			} else {
			    Intent locintent = new Intent();
			    locintent.setAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    locintent.addCategory(Intent.CATEGORY_DEFAULT);
			    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
			    locintent.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
			    locintent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", playlistPath);
			    sendBroadcast(locintent);
			}
		    }
		} else {
		    setStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(playlistPath, null);
		}
	    } else if ("com.lanrenex.deen.Audio319151.PlaylistManager.action.EXPAND".equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
		// Reads the static once so the whole expansion works on one playlist.
		final Playlist oldplaylist = currentPlaylist;
		String editedplaylistid = null;
		int stationsresid, titlesresid, descriptionsresid, trackTypesresid;
		boolean saveexpanded = false;
		String expandedpath = null;
		Playlist expandedplaylist = null;
		if (oldplaylist != null) {
		    editedplaylistid = oldplaylist.id;

		    // A missing extra defaults to 0, which getStringArray rejects with
		    // Resources.NotFoundException. Callers must supply all four ids.
		    stationsresid = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", 0);
		    titlesresid = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", 0);
		    descriptionsresid = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    trackTypesresid = intent.getIntExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    expandedpath = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME");
		    // An empty path turns saving off. A null path still reads the flag, and savePlaylist
		    // then reports ERROR_SAVING.
		    saveexpanded = !"".equals(expandedpath) ? intent.getBooleanExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			    false) : false;

		    if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, oldplaylist.id);
		    } else {
			Resources resources = getResources();
			if (oldplaylist != null && resources != null) {
			    playlistExpander = new Playlist.PlaylistExpander(oldplaylist.id, oldplaylist.title);
			    if (playlistExpander != null) {

				String[] iconrefs, names, descriptions, tracktypes;

				iconrefs = resources.getStringArray(stationsresid);
				names = resources.getStringArray(titlesresid);
				descriptions = resources.getStringArray(descriptionsresid);
				tracktypes = resources.getStringArray(trackTypesresid);

				playlistExpander.author = oldplaylist.author;
				playlistExpander.info = oldplaylist.info;
				playlistExpander.description = oldplaylist.description;
				playlistExpander.image = oldplaylist.image;
				expandedplaylist = playlistExpander.expand(iconrefs, names, descriptions, tracktypes).build();
			    }
			}
		    }
		}
		// With no current playlist, expandedplaylist stays null and this ends in ERROR_EXPANDING
		// with a null id.
		if (oldplaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
		    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    broadcastError(null, editedplaylistid);
		} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
		    if (expandedplaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			if (expandedplaylist != null) {
			    Intent locintent = new Intent();
			    locintent.setAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    locintent.addCategory(Intent.CATEGORY_DEFAULT);
			    currentPlaylist = expandedplaylist;
			    locintent.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", expandedplaylist.id);
			    sendBroadcast(locintent);
			}
			if (saveexpanded) {
			    // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING.
			    savePlaylist(expandedplaylist, expandedpath);
			}
		    } else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, editedplaylistid);
		    }
		}
	    } else if ("com.lanrenex.deen.Audio319151.PlaylistManager.action.SAVE".equals(action)) {
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME"));
	    } else if ("com.lanrenex.deen.Audio319151.PlaylistManager.action.CANCEL".equals(action)) {
		// cancellation is handled in onStartCommand
	    }
	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    final String action = intent.getAction();
	    // Handled here because onHandleIntent runs intents one at a time, so a CANCEL there would
	    // wait behind the work it should stop.
	    if ("com.lanrenex.deen.Audio319151.PlaylistManager.action.CANCEL".equals(action)) {
		// Never reset, so LOAD or EXPAND intents still queued on this instance report as
		// cancelled.
		cancelled = true;
		if (playlistFile != null) {
		    playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
		}
		if (playlistExpander != null) {
		    playlistExpander.cancel();
		}
		stopSelf();
	    }
	}
	// The super call still queues the intent, so CANCEL also reaches onHandleIntent.
	return super.onStartCommand(intent, flags, startId);
    }
}
