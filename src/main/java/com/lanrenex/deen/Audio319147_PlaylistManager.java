/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and keeps it if it is recent enough, EXPAND rebuilds the last loaded playlist from four
 * string-array resources, and SAVE writes the last loaded playlist to a file. Each outcome is
 * announced by a broadcast whose action starts with this class's prefix. setStatus records
 * progress in a field and in private shared preferences, which the static is* helpers read. The
 * current playlist is held in a static field, so EXPAND and SAVE need an earlier LOAD or
 * setLoadedPlaylist. CANCEL is acted on in onStartCommand on the main thread, while the worker may
 * still be busy.
 */
package com.lanrenex.deen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319147_PlaylistManager extends IntentService {
	
	/**
	 * Task for the current load or save, replaced by each of them. Volatile because the main
	 * thread marks it cancelled in onStartCommand and onDestroy while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * The last status set. broadcastError reads it too, so a status must be set before each error
	 * broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand on the main thread, and read by the LOAD and EXPAND
	 * handlers on the worker thread.
	 */
	private volatile boolean cancelled;
	
	// The playlist that was loaded last
	private static Playlist loadedPlaylist;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio319147_PlaylistManager() {
		super("Audio319147_PlaylistManager");
	}
	
	/** Get the playlist that was last loaded. */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Load a playlist.
	 * @param filename
	 * 			Name of the file containing the playlist to load
	 * @param maxAgeMillis
	 * 			Maximum age in milliseconds of the data; playlist data older than
	 * 			this will be considered stale and won't be loaded
	 * @return
	 * 			The loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loaded = null;
		// Stored in the field before reading, so a CANCEL or onDestroy on the main thread can
		// reach this load.
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				// The time is taken before reading, so the age is measured from the moment the
				// load began.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A failed read that throws nothing sets ERROR_LOADING. A cancelled read sets no
				// status here and the caller reports it. Null is returned in both cases.
				if (!(fileTask.isCancelled() || fileTask.hasFailed())) {
					long playlistAge = now - fileTask.timestamp;
					// A max age of zero or less turns the check off. Otherwise the age must be
					// within 0..maxAgeMillis. With a max of 86400000 and a file stamped 3600000 ms
					// ago, the playlist is FRESH. A timestamp later than now gives a negative age
					// and STALE.
					if ((maxAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillis))) {
						loaded = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// A stale playlist is never converted, so null is returned and the caller
						// broadcasts PLAYLIST_NOT_LOADED with STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!fileTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	/** Keep a copy of the playlist to load, once it's loaded */
	static void setLoadedPlaylist(Playlist playlist) {
		// Lets other code supply the playlist that EXPAND and SAVE use without a LOAD.
		loadedPlaylist = playlist;
	}
	
	/**
	 * Save a playlist.
	 * @param playlist
	 * 			The playlist to save
	 * @param fileName
	 * 			Name of the file to save the playlist in
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty name, skips the write and falls through to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			// Holding the save task in fileTask while the status is SAVING keeps onDestroy from
			// cancelling the write.
			fileTask = new Playlist.PlaylistFile(playlist);
			if (fileTask == null)
				return;
			try {
				// Keeps the catch below valid where write() declares no IOException
				if (false) {
					throw (IOException) null;
				}
				fileTask.save(this, fileName);
				// SAVED is stored before the broadcast, so receivers calling readStatus already
				// see it.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
					"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for invalid arguments or a thrown IOException. The status is set first, so the
		// error broadcast carries ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/** Record the status of this manager in the shared preferences */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			"com.lanrenex.deen.Audio319147.PlaylistManager", 
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows. The enum name is what readStatus maps back with valueOf.
				editor.commit();
			}
		}
	}
	
	/** Send a broadcast with information about a problem */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
			"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read here, so each caller must set the status it wants reported before
		// calling.
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * Reads the status that setStatus wrote to the same preferences file, and gives UNKNOWN when
	 * none is stored. valueOf throws IllegalArgumentException for a stored string that is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.lanrenex.deen.Audio319147.PlaylistManager", 
			MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Is the playlist manager expanding a playlist with the
	 * track files, titles, descriptions and types from the resources?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the playlist manager loading or expanding a playlist?
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Is the playlist manager saving a playlist?
	 * Note: Also true while expanding, because a playlist
	 * may be saved after expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish. A pending or running load is marked cancelled,
		// and so is the expand task.
		if ((status != PlaylistStatus.SAVING)
		&& (fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
			fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning()))
			expandTask.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		// LOAD ends in one of three broadcasts: ERROR with CANCELLED_LOADING, PLAYLIST_LOADED, or
		// PLAYLIST_NOT_LOADED with the status that loadPlaylist left.
		if ("com.lanrenex.deen.Audio319147.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME");
			// If the extra is missing, the default of 86400000 ms applies. Zero or less accepts a
			// playlist of any age.
			long maxAgeMillisecs = intent.getLongExtra(
				"com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				86400000L);
			if ((filename != null) && (!"".equals(filename))) {
				Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
				// This is checked after loading because a CANCEL can arrive on the main thread
				// during the read. Cancellation wins even over a loaded playlist.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) 
				|| (expandTask != null && expandTask.isCancelled())) {
					// If cancelled, but also if cancelled was missed but fileTask is cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loaded != null) {
					if (loaded != null) {
						Intent loadIntent = new Intent();
						loadIntent.setAction(
							"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getLoadedPlaylist
						// get this playlist.
						loadedPlaylist = loaded;
						loadIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadIntent);
					}
				} else {
					Intent loadIntent = new Intent();
					loadIntent.setAction(
						"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					loadIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
					loadIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loadIntent);
				}
			} else {
			// No file name given
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.lanrenex.deen.Audio319147.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND uses the playlist in loadedPlaylist. When there is none, it ends with
			// ERROR_EXPANDING and an error broadcast without a playlist id.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist loaded = getLoadedPlaylist();
			if (loaded != null) {
				String playlistId = loaded.id;
				// All four ids must name string-array resources, since getStringArray throws
				// Resources.NotFoundException for any other id. The default of 0 names no
				// resource.
				int filesResId = intent.getIntExtra(
					"com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", 
					0);
				int titlesResId = intent.getIntExtra(
					"com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", 
					0);
				int descriptionsResId = intent.getIntExtra(
					"com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					0);
				int trackTypesResId = intent.getIntExtra(
					"com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					0); 
				String saveToFilename = intent.getStringExtra(
					"com.lanrenex.deen.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(saveToFilename)) && (intent.getBooleanExtra(
					"com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					false));
				Playlist expanded = null;
				// A CANCEL handled before this point ends the job before any resource is read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else if (loaded != null) {
					Resources resources = getResources();
					if (resources != null) {
						expandTask = new Playlist.PlaylistExpander(loaded.id, loaded.title);
						if (expandTask != null) {
							String[] trackFiles = 
								resources.getStringArray(filesResId);
							String[] trackTitles = 
								resources.getStringArray(titlesResId);
							String[] trackDescriptions = 
								resources.getStringArray(descriptionsResId);
							String[] trackTypes = 
								resources.getStringArray(trackTypesResId);
							expandTask.description = loaded.description;
							expandTask.category = loaded.category;
							expandTask.author = loaded.author;
							expandTask.language = loaded.language;
							expanded = expandTask.expand(
								trackFiles, 
								trackTitles, 
								trackDescriptions, 
								trackTypes).build();
						}
					}
				}
				// This is checked after expanding because a CANCEL on the main thread can cancel
				// expandTask mid-run. A cancelled expansion is reported even if a result was
				// built.
				if ((expandTask != null) && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expanded != null) {
						Intent expandIntent = new Intent();
						expandIntent.setAction(
							"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing loadedPlaylist before the broadcast lets receivers, and any
						// later SAVE, work with the expanded playlist.
						loadedPlaylist = expanded;
						expandIntent.putExtra(
							"com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", 
							expanded.id);
						sendBroadcast(expandIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers hear of the
					// expansion first and then of PLAYLIST_SAVED or an error.
					if (saveAfterExpanding)
						savePlaylist(expanded, saveToFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.lanrenex.deen.Audio319147.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever loadedPlaylist holds; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(
				"com.lanrenex.deen.PlaylistManager.extra.FILENAME");
			savePlaylist(getLoadedPlaylist(), filename);
		} else if ("com.lanrenex.deen.Audio319147.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = "";
		if (intent != null)
			action = intent.getAction();
		// This runs on the main thread before the intent is queued, so a CANCEL reaches fileTask
		// and expandTask while the worker is still inside an earlier job.
		if ((intent != null) && "com.lanrenex.deen.Audio319147.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			// The CANCEL intent still goes to the base class afterwards, and onHandleIntent does
			// nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

}
