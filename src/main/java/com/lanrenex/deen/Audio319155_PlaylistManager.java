package com.lanrenex.deen;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lanrenex.deen.Playlist.PlaylistExpander;
import com.lanrenex.deen.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a worker thread, so load,
 * expand and save never overlap. Each status change is also persisted so other components can read
 * it through the static helpers.
 */
public class Audio319155_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD =
			"com.lanrenex.deen.Audio319155.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE =
			"com.lanrenex.deen.Audio319155.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL =
			"com.lanrenex.deen.Audio319155.PlaylistManager.action.CANCEL";
	
	public static final String ACTION_EXPAND =
			"com.lanrenex.deen.Audio319155.PlaylistManager.action.EXPAND";
	
	public static final String EXTRA_FILENAME =
			"com.lanrenex.deen.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS =
			"com.lanrenex.deen.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID =
			"com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			"com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_ERROR =
			"com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * These fields are written on the worker thread and read on the main thread by onStartCommand
	 * and onDestroy, which is why they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile PlaylistFile storage;
	private volatile PlaylistExpander expander;
	
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the Playlist to be used by other components.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * True if the PlaylistStatus stored as preference is EXPANDING
	 * @param context A Context wrapped in a ContextWrapper
	 * @return True if status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context A Context wrapped in a ContextWrapper
	 * @return True if PlaylistStatus is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context A Context wrapped in a ContextWrapper
	 * @return True if PlaylistStatus is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param context A Context wrapped in a ContextWrapper
	 * @return The PlaylistStatus saved in preferences or PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match the ones used in setStatus.
		SharedPreferences settings = context.getSharedPreferences(
				"com.lanrenex.deen.Audio319155.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// The stored value must be the name of a PlaylistStatus constant, because valueOf
			// throws IllegalArgumentException for any other string.
			status = PlaylistStatus.valueOf(settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * On a cancel signal, flags the service as cancelled, cancels any running
	 * file task or expander and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Cancel is handled here on the main thread because a cancel intent queued behind the
		// running job would reach onHandleIntent only after that job had finished. The intent is
		// still passed to super below and later does nothing in onHandleIntent.
		if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if (storage != null)
				storage.state = PlaylistFile.FileTaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    public Audio319155_PlaylistManager() {
		super("Audio319155_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Passively stop any busy file IO unless the playlist is being saved
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isRunning() || storage.isPending())) {
			storage.state = PlaylistFile.FileTaskState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handle any one of the actions defined as a static string constant:
	 * ACTION_LOAD : Load a new playlist from a file
	 * ACTION_EXPAND : Expand the current playlist using string-array resources
	 * ACTION_SAVE : Save the current playlist to a file
	 * 
	 * The current playlist is stored in a static field and is always shared
	 * with the Activity that launches this service.
	 * 
	 * Sends broadcasts throughout to allow other components to respond to
	 * changes in the status of the PlaylistManager or to receive a loaded or
	 * expanded playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist = null;
		String playlistId = null;
		String filename = null;
		boolean saveAfterExpanding = false;
		
		if (intent != null) {
			String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	String file = intent.getStringExtra(EXTRA_FILENAME);
		    	// Defaults to one day
		    	long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
		    	// The default age of 86400000 is 24 × 60 × 60 × 1000 ms.
		    	if (file == null || "".equals(file)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
					return;
		    	}
		    	
		    	playlist = loadPlaylist(file, maxAgeMillisecs);
		    	// The expander checked here can be one left over from an earlier expand in the
		    	// same service instance.
		    	if (cancelled
						|| (storage != null && storage.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(file, null);
		    	}
		    	else if (playlist != null) {
			    	if (playlist != null) {
			    		Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set Playlist for use by other components
			    		currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, file);
						sendBroadcast(broadcast);
			    	}
				}
				else {	// Playlist not loaded
					// EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, file);
					sendBroadcast(broadcast);
				}
			}
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Work on a snapshot, the shared playlist may be replaced meanwhile
		    	Playlist current = currentPlaylist;
		    	
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
			    	return;
				}
				playlistId = current.id;
				// Missing extras default to 0, which is never a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A null filename passes this check, and savePlaylist then reports it as
		    	// ERROR_SAVING.
		    	saveAfterExpanding = (
		    			!"".equals(filename)
		    			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		    	Resources res;
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
		    	else if (current != null) {
		    		res = getResources();
		    		if (res != null) {
		    			// The expander is stored in the field before expand() runs so that a
		    			// cancel or onDestroy can reach it while it works.
		    			expander = new PlaylistExpander(
		    					current.id,
		    					current.title);
		    			if (expander != null) {
		    		    	String[] files =
		    		    			res.getStringArray(filesRes);
		    		    	String[] titles =
		    		    			res.getStringArray(titlesRes);
		    		    	String[] descriptions =
		    		    			res.getStringArray(descriptionsRes);
		    		    	String[] trackTypes =
		    		    			res.getStringArray(trackTypesRes);
		    		    	PlaylistExpander playlistExpander = expander;
		    		    	playlistExpander.title = current.title;
		    		    	playlistExpander.subtitle = current.subtitle;
		    		    	playlistExpander.description = current.description;
		    		    	playlistExpander.image = current.image;
		    		    	playlist = playlistExpander.expand(
		    		    			files, titles, descriptions, trackTypes).build();
		    	    	}
		    		}
		    	}
		    	
		    	// Cancellation is tested before the null result so that a cancelled expand reports
		    	// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
		    	if (expander != null && expander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
		    	else if (playlist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
		    		return;
				}

		    	setStatus(PlaylistStatus.EXPANDED);
		    	if (playlist != null) {
		    		Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set Playlist for use by other components
		    		currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(broadcast);
		    	}
				// Saving after an expand moves the status on from EXPANDED to SAVING and then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
		    }
			else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// This saves whatever playlist is shared at the time the intent is handled. A null
		    	// playlist ends in ERROR_SAVING.
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    }
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Loads the playlist using the PlaylistFile class.
	 * 
	 * @param filename The basename of the file.
	 * 
	 * @return The newly loaded Playlist object.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new PlaylistFile();
		try {
			if (storage != null) {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancel leaves the status unchanged; a failed open sets ERROR_LOADING, which
				// the not-loaded broadcast then carries.
				if (storage.isCancelled()) {
					return null;
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Don't load a file older than the expiry period
				// A non-positive maxAgeMillisecs means never expires
				long age = now - storage.timestamp;
				// A negative age means the file's timestamp is later than now, and it counts as
				// stale. Example: with the one-day default of 86400000 ms, a file modified 25
				// hours ago has an age of 90000000 ms and is rejected as STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = storage.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Saves the playlist using the PlaylistFile.
	 * 
	 * @param playlist The Playlist object to save.
	 * @param filename The basename of the file.
	 * 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set here as well because the expand path arrives with the status EXPANDED.
		// While the status is SAVING, onDestroy does not cancel the write.
		setStatus(PlaylistStatus.SAVING);
		// Replacing the storage field makes cancel and onDestroy target this write rather than an
		// earlier load.
		storage = new PlaylistFile(playlist);
		try {
			if (storage == null) {
				return;
			}
			
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastError(String filename, String dir) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the current status, so callers must call setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		// The dir argument is sent as EXTRA_PLAYLIST_ID, and callers pass the playlist id.
		if (dir != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, dir);
		sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				"com.lanrenex.deen.Audio319155.PlaylistManager", Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", status.name());
		// commit() writes synchronously, so getStoredStatus sees the new value as soon as this
		// returns.
		editor.commit();
	}
}
