/*
 * Runs playlist jobs one at a time on the IntentService worker thread, chosen by intent action:
 * LOAD reads a saved playlist file and checks its age, EXPAND builds a fuller playlist from the
 * current one and four string-array resources, and SAVE writes the current playlist to a file. The
 * static currentPlaylist holds the result of a successful LOAD or EXPAND and is the input to
 * EXPAND and SAVE. Each step stores a PlaylistStatus in private SharedPreferences for the static
 * query helpers and reports its outcome by broadcast; a CANCEL intent is caught on the main thread
 * in onStartCommand.
 */
package com.lanrenex.deen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319152_PlaylistManager extends IntentService {
	/**
	 * Shared by every service instance and by callers through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio319152_PlaylistManager() {
		super("Audio319152_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file's timestamp lies within ms of the time taken just
	 * before reading; otherwise null, with the reason left in status. Example: ms 86400000 and a
	 * file written 1000 ms earlier gives age 1000, FRESH; written 90000000 ms earlier gives STALE.
	 * A future timestamp gives a negative age, which is STALE.
	 */
	private Playlist loadPlaylist(String filename, long ms) {
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader == null)
			return null;
		try {
			long now = System.currentTimeMillis();
			fileLoader.load(this, filename);
			// A cancelled read returns null and leaves the status unchanged; a failed one sets
			// ERROR_LOADING.
			if (fileLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (fileLoader.isCancelled() || fileLoader.hasFailed())
				return playlist;
			final long age = now - fileLoader.timestamp;
			// A non-positive maximum age accepts a saved playlist of any age.
			if (ms <= 0 || (age >= 0 && age <= ms)) {
				playlist = fileLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			else {
				setStatus(PlaylistStatus.STALE);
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
	 * Reads the status persisted by setStatus, so any component with a context can check progress;
	 * with nothing stored it reports UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.lanrenex.deen.Audio319152.PlaylistManager", 0);
		if (preferences != null && preferences.contains("STATUS"))
			return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING and an ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent updateIntent = new Intent();
					updateIntent.setAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_SAVED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(updateIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE; commit writes before returning, so the stored status is in
	 * place before the broadcast callers send next.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.lanrenex.deen.Audio319152.PlaylistManager", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers learn from the status extra which step failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);	
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While status is SAVING the file task is not marked cancelled; otherwise a running or pending
	 * file task, and likewise the expander, is cancelled before teardown.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING
				&& fileLoader != null
				&& (fileLoader.isRunning() || fileLoader.isPending()))
			fileLoader.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.lanrenex.deen.Audio319152.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;
			final String filename = intent.getStringExtra(
					"com.lanrenex.deen.PlaylistManager.extra.FILENAME");
			final long dataExpirationAge = intent.getLongExtra(
					"com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else
				playlist = loadPlaylist(filename, dataExpirationAge);
			// Checked after reading, so a CANCEL that arrived meanwhile turns even a loaded
			// playlist into CANCELLED_LOADING and leaves currentPlaylist unchanged.
			if (cancelled
					|| (fileLoader != null && fileLoader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent updateIntent = new Intent();
					updateIntent.setAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_LOADED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					updateIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(updateIntent);
				}
			}
			else {
				Intent updateIntent = new Intent();
				updateIntent.setAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				updateIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS", status.name());
				updateIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(updateIntent);
			}
		}
		else if ("com.lanrenex.deen.Audio319152.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Taken once so this job works on one playlist even if setCurrentPlaylist is called
			// meanwhile.
			final Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String srcPlaylistId = null;
			String outputFilename = null;
			boolean saveAfterExpanding = false;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else {
				srcPlaylistId = playlist.id;
				// Each id must name a string-array resource; getStringArray throws
				// Resources.NotFoundException for one that does not, such as the default 0.
				final int filesResourceId = intent.getIntExtra(
						"com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int titlesResourceId = intent.getIntExtra(
						"com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descriptionsResourceId = intent.getIntExtra(
						"com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypesResourceId = intent.getIntExtra(
						"com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				outputFilename = intent.getStringExtra(
						"com.lanrenex.deen.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so a requested save then ends in ERROR_SAVING;
				// an empty one turns saving off.
				saveAfterExpanding = (!"".equals(outputFilename) && intent.getBooleanExtra(
						"com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false));				
				// Only a CANCEL seen before building stops here; one arriving during expand is
				// caught by the expander check below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (playlist != null && resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							// The expander is seeded with the source playlist's id, title,
							// description, info, author and image; the tracks come from the four
							// arrays.
							expander.description = playlist.description;
							expander.info = playlist.info;
							expander.author = playlist.author;
							expander.image = playlist.image;
							expandedPlaylist = expander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Cancellation is checked first, so it wins even if build returned a playlist; both
			// failures here carry the source playlist id.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
			else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					Intent updateIntent = new Intent();
					updateIntent.setAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					updateIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					sendBroadcast(updateIntent);
				}
				// Saving follows the EXPANDED broadcast, so receivers see EXPANDED and then SAVED
				// or ERROR.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, outputFilename);
			}
		}
		else if ("com.lanrenex.deen.Audio319152.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again only for valid arguments; this write makes SAVING the
			// status even when it then rejects them.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME"));
		}
		else if ("com.lanrenex.deen.Audio319152.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before super queues it, so a CANCEL reaches
	 * a job already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.lanrenex.deen.Audio319152.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null)
				fileLoader.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
