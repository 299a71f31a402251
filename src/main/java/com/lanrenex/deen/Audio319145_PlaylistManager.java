/*
 * IntentService that loads, expands and saves the current playlist on its worker thread and
 * reports each outcome by broadcast. LOAD reads a file through Playlist.PlaylistFile and checks
 * its age, EXPAND builds a new playlist from the current one plus string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. Results are kept in the static
 * currentPlaylist, which other code reads and replaces through its static getter and setter. Each
 * status change goes into a volatile field and into shared preferences, so other components can
 * poll it with getStatus. CANCEL takes effect in onStartCommand, on the main thread, by flagging
 * the running task.
 */
package com.lanrenex.deen;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio319145_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a service instance; LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread; the loader field also holds the save task.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by CANCEL and never cleared, so every later request handled by this instance sees it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last status passed to setStatus; broadcasts report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	public Audio319145_PlaylistManager() {
		super("Audio319145_PlaylistManager");
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or reported an error. On
	 * cancel the status stays as it was.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		
		if (loader != null) {
			
			try {
				
				// Taken before the read, so time spent loading does not count toward the file's
				// age.
				final long currTime = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// Example: maxAge 86400000 and a file stamped two hours ago gives 7200000, so
					// FRESH; a timestamp in the future gives a negative age and STALE.
					final long fileAge = currTime - loader.timestamp;
					
					// A non-positive maximum age accepts a playlist of any age.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						
						playlist = loader.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				
				setStatus(PlaylistStatus.NOT_FOUND);
				
				playlist = null;
			}
			catch (final IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the last status persisted by setStatus, from any context; UNKNOWN when none was
	 * stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(
				"com.lanrenex.deen.Audio319145.PlaylistManager", 0);
		
		if (prefs != null && prefs.contains(SHARED_PREF_VALUE_STATUS)) {
			
			result = PlaylistStatus.valueOf(prefs.getString(
					SHARED_PREF_VALUE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSaving(final ContextWrapper context) {
		
		final PlaylistStatus status = getStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		
		// A running save is left to finish; a pending or running load is marked cancelled, and any
		// pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the read so isLoading reports true while it runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_TWENTY_FOUR_HOURS);
				
				if (filename != null && !"".equals(filename)) {
					
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// A cancel on the service, loader or expander turns the outcome into
					// CANCELLED_LOADING, even if the playlist did load.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						
						if (playlist != null) {
							
							if (playlist != null) {
								
								final Intent broadcast = new Intent();
								
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Published before the broadcast, so receivers can read it through
								// getCurrentPlaylist; the status stays FRESH.
								currentPlaylist = playlist;
								
								broadcast.putExtra(
										EXTRA_FILENAME, filename);
								
								sendBroadcast(broadcast);
							}
						}
						else {
							
							final Intent broadcast = new Intent();
							
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// NOT_FOUND, STALE or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS,
									status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcast);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the current playlist; without one the error broadcast
				// carries no id.
				final Playlist composite = currentPlaylist;
				
				if (composite != null) {
					
					final String compositeId = composite.id;
					
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					
					// Saving needs the flag and a filename other than the empty string; a null
					// filename still sets save, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist result = null;
					
					if (!cancelled) {
						
						if (composite != null) {
							
							final Resources res = getResources();
							
							if (res != null) {
								
								expander = new Playlist.PlaylistExpander(composite.id, composite.title);
								
								if (expander != null) {
									
									// The four arrays are passed to expand in the order files,
									// titles, descriptions, types.
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] types = res.getStringArray(typesResId);
									final String[] descs = res.getStringArray(descsResId);
									
									// Copies the composite's descriptive fields so the expanded
									// playlist keeps them.
									expander.description = composite.description;
									expander.category = composite.category;
									expander.author = composite.author;
									expander.image = composite.image;
									
									result = expander.expand(files, titles, descs, types).build();
								}
							}
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compositeId);
						return;
					}
					
					// A cancel that arrived during expansion discards any result.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compositeId);
					}
					else {
						
						if (result != null) {
							
							setStatus(PlaylistStatus.EXPANDED);
							
							if (result != null) {
								
								final Intent broadcast = new Intent();
								
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = result;
								
								broadcast.putExtra(
										EXTRA_PLAYLIST_ID, result.id);
								
								sendBroadcast(broadcast);
							}
							
							// Runs after EXPANDED is broadcast; savePlaylist then moves the status
							// to SAVING and then SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(result, filename);
							}
						}
						else {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, compositeId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		// Caught here because IntentService handles queued intents one at a time, so
		// onHandleIntent would see CANCEL only after the running task ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		// CANCEL is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in loader, so CANCEL and onDestroy can reach the save task; onDestroy leaves
			// it alone while the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			
			if (loader != null) {
				
				try {
					
					loader.save(this, fileName);
					
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcast = new Intent();
					
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
							EXTRA_FILENAME, fileName);
					
					sendBroadcast(broadcast);
					
					// Skips the error path below after a successful save.
					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached for a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	
	/**
	 * commit writes synchronously, so getStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(
				"com.lanrenex.deen.Audio319145.PlaylistManager", 0);
		
		if (prefs != null) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				
				editor.putString(SHARED_PREF_VALUE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Sends the current status field, so each caller sets the failure status first; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String compositeId) {
		
		final Intent broadcast = new Intent();
		
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS,
				status.name());
		
		if (filename != null) {
			
			broadcast.putExtra(
					EXTRA_FILENAME, filename);
		}
		
		if (compositeId != null) {
			
			broadcast.putExtra(
					EXTRA_PLAYLIST_ID, compositeId);
		}
		
		sendBroadcast(broadcast);
	}
	
	
	/**
	 * Request actions; CANCEL is acted on in onStartCommand, the others in onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.lanrenex.deen.Audio319145.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.lanrenex.deen.Audio319145.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.lanrenex.deen.Audio319145.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.lanrenex.deen.Audio319145.PlaylistManager.action.CANCEL";
	
	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.lanrenex.deen.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.lanrenex.deen.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.lanrenex.deen.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SHARED_PREF_VALUE_STATUS = "STATUS";
	/**
	 * Twenty-four hours in milliseconds, the maximum age LOAD uses when the intent gives none.
	 */
	private static final long MAX_AGE_TWENTY_FOUR_HOURS = 86400000L;
}
