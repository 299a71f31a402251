/*
 * Runs a playlist player screen. It builds or loads a track list, shows it in a RecyclerView, and
 * forwards play, pause, seek, skip, shuffle and repeat requests to a bound AudioService through
 * start intents. Results from the playback service, the playlist manager and the ringtone service
 * come back as broadcasts; the receivers are registered in onStart and unregistered in onStop,
 * together with the service binding, so views follow playback only between those two calls. Most
 * controls act on the service only when its playlist isSameAs the local one; otherwise they move
 * just the local selection. Shuffle and repeat modes are kept in a named preferences file and
 * override whatever a loaded playlist carries. Track info uses two managed dialogs: progress
 * dialog 3 runs a background lookup, and dialog 2 shows its result.
 */
package com.lanrenex.deen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that plays a playlist of audio tracks.
 */
public class Audio319147 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnContextMenuListener {

	/**
	 * Background pass that brings the cache entry of each playlist track in line with the files on
	 * disk and with the service's playback state, and returns whether it wrote anything. The audio
	 * field must be set before execute, because doInBackground reads it without a null check. Each
	 * loop also tests isCancelled, so the cancel in onStop ends a pass early.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio319147 audio;

		@Override
		protected final Object doInBackground(Object[] paramArrayOfObject) {
			// Set to true whenever an entry's flag or state is written; onPostExecute uses it to
			// decide whether the list needs redrawing.
			boolean changed = false;
			if (audio.playlist != null && audio.audioCacheService != null) {
				// When cacheEnabled is false the existence test below is never reached, so every
				// entry marked cached loses that mark.
				boolean cacheEnabled = CacheSettings.shouldVerifyFiles();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					// current is true only when the service holds this same playlist; every
					// playing-state decision below also requires current, so with another playlist
					// in the service no track here counts as the active one.
					boolean current = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					AudioItem currentItem = (current ?
							audio.audioService.getCurrentItem() : AudioItem.empty());
					int playlistSize = audio.playlist.size();
					for (int position = 0; position < playlistSize && !isCancelled(); position++) {
						AudioItem audioItem = audio.playlist.getItem(position);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean currentAudioItem = audioItem.isSameAs(currentItem);
							if (audio.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(uri);
								// A downloaded entry whose file is gone is no longer downloaded
								if (cacheItem.cached &&
										!(cacheEnabled && audio.audioCacheService != null &&
												uri != null && uri.length() > 0 &&
												(new File(audio.audioCacheService.getPath(uri))).exists())) {
									audio.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start only while auto-download is on, and never
								// for live streams or items that are not cacheable. This is the
								// same startDownload call the download menu entry makes when
								// autoplay is off.
								if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
										audio.audioCacheService.startDownload(audioItem.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!current || !currentAudioItem) {
										audio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's state is taken from the service on every pass:
							// STREAMING or PLAYING while it plays, PAUSED while paused. In any
							// other service state the entry keeps whatever value it already has.
							if (current && currentAudioItem) {
								if (audio.audioService.isPlaying()) {
									boolean streaming = audio.audioService.isStreaming();
									if (streaming) {
										audio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no bound player, only the cached marks are checked and playback states
					// are left untouched.
					int playlistSize = audio.playlist.size();
					for (int position = 0; position < playlistSize && !isCancelled(); position++) {
						AudioItem audioItem = audio.playlist.getItem(position);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (audio.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(cacheEnabled && audio.audioCacheService != null &&
											uri != null && uri.length() > 0 &&
											(new File(audio.audioCacheService.getPath(uri))).exists())) {
										audio.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask type makes the result an Object; onPostExecute
			// unboxes it.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object paramObject) {
			boolean changed = ((Boolean) paramObject).booleanValue();
			// The isCancelled test covers a cancel that arrives after doInBackground has returned.
			// The list is redrawn only when something changed and the RecyclerView exists.
			if (!isCancelled() && changed && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shared by all instances; here it is used only to ask whether the parent screen is reachable
	 * under the "material" setting.
	 */
	private static AndromoActivity.AndromoHelper themeHelper = new AndromoActivity.AndromoHelper();
	private static boolean initialized = true;

	/**
	 * Resource id used to look up the app name for fallback share text; -1 means not resolved yet,
	 * and onCreate fills it from AppColors.getThemeId.
	 */
	int appNameResId = -1;
	private CacheStateTask cacheStateTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheDialogHelper cacheLoader;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Remember which sound to set, and for which track, while a permission dialog or the system
	 * settings screen is open. The type is 1 for ringtone, 2 for notification and 3 for alarm; the
	 * code holds the playlist position. -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestCode = -1;

	private Playlist playlist;
	/**
	 * Reassigned from PodcastPreferences in onStart, so the STREAM value holds only until the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state so the title line can
	 * be restored after the activity is recreated.
	 */
	private String statusText;
	private Toast toast = null;

	/**
	 * Tint for the main controls and time text, replaced in applyColorTheme. accentColor is the
	 * inactive variant used for shuffle and repeat indicators that are switched off.
	 */
	private int primaryColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * serviceBound turns true only when onServiceConnected runs, while serviceBindRequested is set
	 * as soon as bindService is called. onStart checks both so a bind already in flight is not
	 * repeated, and onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * These switches control the per-track context menu entries and the toolbar share action. The
	 * class never reassigns them, so every one of these entries is offered.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * View references looked up lazily. trackTitleView is cleared in playTrack and onStop so the
	 * next updateSeekBar reloads the title from the service.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flips on each BlinkTask tick. Starting from false, the first tick hides the current time and
	 * the second shows it again, which makes the clock flash while playback is paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTask blinkHelper = new BlinkTask(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Carries dialog and toast work from lookup callbacks onto the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and clock once, then reposts itself after 1000 ms only while the
	 * service reports playing, so a pause or stop ends the loop at the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int audioPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none, and the clock then reads "0:00".
				if (audioPosition != -1) {
					seekBar.setProgress(audioPosition);
					setCurrentTimeText(TimeFormatter.format(audioPosition));
				} else {
					seekBar.setProgress(audioPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}

	};
	/**
	 * Refresh action whose expanded action view shows progress while the playlist is being
	 * expanded. It is null until onCreateOptionsMenu runs, and stays null when the refresh action
	 * is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the menu exists; onCreateOptionsMenu applies it once
	 * the item has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * needRefreshAction keeps the refresh action in the menu. playlistExpandable means the track
	 * list has to go through the playlist manager instead of being built straight from resource
	 * arrays.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * When true, the next adapter setup or service connection starts track 0; onCreate clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	/**
	 * Track info dialog state kept across recreation: the inflated view, its scroll offset, the
	 * text of each section and the item whose lookup is under way.
	 */
	private View trackInfoDialogView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Last text returned through a lookup's restart callback; hasNewErrorHtml compares against it.
	 * volatile makes each write visible to every thread that reads the field.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is open; its OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means the control color is taken from the toolbar theme attribute (left unchanged if
	 * there is none); any other value is used as given. accentColor starts equal to primaryColor
	 * and becomes the theme's inactive variant when a toolbar theme exists.
	 */
	private void applyColorTheme(int presetColorId) {
		int themeId;
		if (presetColorId == -1) {
			themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			primaryColor = presetColorId;
		}
		accentColor = primaryColor;
		themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}
		// These local views shadow the button fields and are used only for tinting.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/**
	 * The playlist travels through a static slot on the manager because the intent carries only
	 * the file name. Any reply arrives in the PLAYLIST_SAVED branch of PlaylistManagerReceiver.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.lanrenex.deen.Audio319147.PlaylistManager.action.SAVE", null,
				this, Audio319147_PlaylistManager.class);
		intent.putExtra(
				"com.lanrenex.deen.PlaylistManager.extra.FILENAME",
				"Audio319147_playlist.json");
		Audio319147_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, the current track and the playback state in the
	 * activity's own preferences. Nothing is written until the layout manager exists.
	 */
	private void savePlaybackPosition() {
		int listIndex;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while the list is empty, so scrolling
			// later restarts at the top.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Stored by enum name.
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Selects the track locally, then asks the service to play it from the start (resumePosition
	 * 0) with autoplay off. If the service is not connected yet, or the adapter has no item at the
	 * position, only the local index changes.
	 */
	private void playTrack(int position) {
		int currentTrack = position;
		if (playlist != null) {
			playlist.setCurrentIndex(currentTrack);
		}
		// Relies on onCreate having set recyclerView.
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(currentTrack);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX",
					currentTrack);
			startService(intent);
			// Cleared so that updateSeekBar fetches the new title from the service.
			trackTitleView = null;
			// If the connection has been lost, bind again with the same intent; onServiceConnected
			// then refreshes the controls instead of the direct call below.
			if (!serviceBound) {
				serviceBindRequested = true;
				this.bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
	 * while the service plays this playlist; once the player is prepared it also sets the range,
	 * clock, total time and title, and starts progressUpdater if playback is running.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean seekBarEnabled = false;
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBarEnabled = true;
			}
			seekBar.setEnabled(seekBarEnabled);
			if (seekBarEnabled) {
				if (audioService.isPrepared()) {
					// Progress, seekTo and the clock text all use the same units as this duration.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						String currentTrackTitle = audioService.getNowPlayingText();
						setTrackTitle(currentTrackTitle);
					}
					int audioPosition = audioService.getCurrentPosition();
					if (audioPosition != -1) {
						seekBar.setProgress(audioPosition);
						setCurrentTimeText(TimeFormatter.format(audioPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int audioDuration = audioService.getDuration();
					// A duration of -1 shows as "0:00".
					if (audioDuration != -1) {
						setTotalTimeText(TimeFormatter.format(audioDuration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Replaces any earlier listener on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags act here. When the service is on another playlist, the
						// clock follows the thumb but no seek is sent.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		// Each entry's group id names the action and its item id carries the track position;
		// onContextItemSelected decodes both. The track info entry is added only when the row has
		// an item.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is hidden on devices that report no phone radio.
			if (ringtoneMenuEnabled && isPhoneEnabled()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean isPhoneEnabled() {
		// When no TelephonyManager is available the device is treated as a phone.
		boolean phoneEnabled = true;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				phoneEnabled = false;
			}
		}
		return phoneEnabled;
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists only from API 23; earlier versions have no runtime
		// check, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Saves the request so onActivityResult can resume it, then explains the need. OK opens the
	 * system write-settings screen for this package with request code 50; Cancel, any other button
	 * or dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int requestCode) {
		pendingRequestType = requestType;
		pendingRequestCode = requestCode;
		String permissionRationale = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lanrenex.deen"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestCode = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingRequestCode = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestCode = -1;
					}
				}
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 returns from the write-settings screen. The result code is not used; permission
		// is read again through canWriteSettings, and the saved request resumes, which may next
		// ask for storage permission.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingRequestCode != -1) {
						setAsSoundWithPermission(pendingRequestType, pendingRequestCode);
					}
				} else {
					pendingRequestType = -1;
					pendingRequestCode = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Sends the manager a playlist built without adding tracks, carrying only the id, current
	 * modes and class name, together with the resource arrays to expand it from.
	 * SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file. Progress shows
	 * until the EXPANDED broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.lanrenex.deen.Audio319147.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio319147_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same id as the playlist built directly in onCreate.
		builder.id = "Audio319147/playlist_800247_633959_319147";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio319147_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319147_track_files);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319147_track_titles);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319147_track_descriptions);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319147_track_types);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME",
				"Audio319147_playlist.json");
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Asks the manager to read the saved JSON file, with a maximum age in milliseconds (86400000
	 * is 24 hours). The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.lanrenex.deen.Audio319147.PlaylistManager.action.LOAD", null,
				this, Audio319147_PlaylistManager.class);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME",
				"Audio319147_playlist.json");
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also drops any deferred request, so a menu created later does not show progress again.
		startProgressWhenReady = false;
	}

	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu is not created yet; apply once it is
			startProgressWhenReady = true;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319147_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int colorToUse) {
		int linearLayoutColor;
		// -1 means no swatch color: the controls bar keeps its background, but the color theme is
		// still applied.
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				linearLayoutColor = toolbarColor;
				controlLayout.setBackgroundColor(linearLayoutColor);
			}
		}
		applyColorTheme(colorToUse);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancels a running info lookup, stops the blinking clock and drops the service reference; the
	 * binding itself was released in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		if (blinkHelper != null) {
			blinkHelper.stop();
		}
		audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so setupPlaylistAdapter can scroll back to the same row.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from a stop: an EXPANDED status expands again, a SAVED status reloads the
		// file with the 24-hour limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus playlistStatus = Audio319147_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys must match those read in onCreate, including the "LastBad7Html" spelling.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the key
		// is absent and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoDialogView != null) {
			View view = trackInfoDialogView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio319147_activity_title);
		// Inflates the playback controls into the stub. NO_ID leaves the inflated root with the id
		// from its own layout, which onToolbarSwatchReady later looks up as R.id.music_controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// On a first creation the fields are null, so the buttons are looked up here and click
		// handling is routed to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Later code uses recyclerView without null checks, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppColors.getThemeId(this);
		}
		boolean showTrackInfo = false;
		// Restores the dialog, title, refresh and expandability state written in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable
					("GettingTrackInfo");
			// A saved lookup item counts as well; this flag only chooses the maximum age passed to
			// loadPlaylist below.
			showTrackInfo = showTrackInfo || trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(
					"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
					"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
					"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
					"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(
					"StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
					"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// If the manager is not already loading, expandability is decided from the track type and
		// file arrays.
		if (!Audio319147_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio319147_track_types, R.array.Audio319147_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Passes 0 instead of the 24-hour limit when track info is being restored.
				loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L :
						0L);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays, and
				// the adapter is set at once without waiting for a broadcast.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio319147/playlist_800247_633959_319147";
				builder = builder.addTracks(this, R.array.Audio319147_track_files,
						R.array.Audio319147_track_titles, R.array.Audio319147_track_descriptions,
						R.array.Audio319147_track_types);
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = (this.getClass().getName());
				playlist = builder.build();
				setupPlaylistAdapter();
			}
		} else {
			// While a load is in progress, the playlist arrives later through
			// PlaylistManagerReceiver once onStart has registered it. On a fresh start the flags
			// are computed here; a restored bundle already holds them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio319147_track_types, R.array.Audio319147_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Keeps the progress indicator up when the load under way is an expansion.
			if (Audio319147_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 resolves colors from the toolbar theme; onToolbarSwatchReady may apply them again
		// later.
		applyColorTheme(-1);
	}

	@Override
	public void onClick(View view) {
		String shareText;
		String shuffleText;
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play goes to the playlist's current index (0 when there is no playlist) from the
				// start of the track. Nothing happens before the service connects.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist, it performs the skip. Otherwise only the
				// local selection moves and the list is redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					// MANUAL tells the playlist the step came from the user rather than from a
					// track ending.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleText);
				} else {
					shuffleText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, shuffleText);
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. shareText here holds the
				// toast text for the new mode.
				switch (repeatMode) {
					case OFF:
						shareText = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, shareText);
						break;
					case ONE_TRACK:
						shareText = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, shareText);
						break;
					case ALL_TRACKS:
						shareText = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, shareText);
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		// The item id is the track position set in onCreateContextMenu; -1 is passed to the
		// superclass.
		int trackIndex = menuItem.getItemId();
		AudioItem audioItem;
		if (trackIndex != -1) {
			switch (menuItem.getGroupId()) {
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String shareText = getNowPlayingText(audioItem);
								// The text is empty when the item has neither a title nor a URL,
								// and the app name then fills in.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
										shareText);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Stores the item and opens progress dialog 3; onPrepareDialog for dialog 3 starts
				// the lookup from trackInfoItem.
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.source.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Group 11 downloads the track with autoplay; when the cache service is not bound,
				// an intent starts it with the URI and the autoplay flag instead.
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Group 12 does the same without autoplay.
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Group 13 cancels a download only when the cache service is bound; unlike groups
				// 11, 12 and 19 there is no intent fallback.
				case 13:
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case 14:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Groups 16 and 17 pause or stop only when the chosen row is the service's current
				// track in this same playlist; any other row is ignored.
				case 16:
					boolean isPlayingThisItem = false;
					if (audioService != null && playlist != null) {
						isPlayingThisItem = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (isPlayingThisItem) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					boolean isIndexPlayingCurrent = false;
					if (audioService != null && playlist != null) {
						isIndexPlayingCurrent = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (isIndexPlayingCurrent) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				// Group 18 resets progress. For the playing track it also seeks to 0; for any
				// track it clears the stored progress when the cache service is bound. The list is
				// redrawn so the row shows the reset.
				case 18:
					boolean needReset = false;
					if (audioService != null && playlist != null) {
						needReset = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex);
						if (needReset) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							needReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							needReset = true;
						}
						if (needReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem.url);
							} else {
								Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
				// write-settings access the request goes straight to the storage-permission step;
				// otherwise that access is requested first.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				default:
					// Unknown groups return the superclass result directly and skip the handled
					// flag.
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share action always sits in the toolbar with its own icon.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action stays only for expandable playlists, and a progress display deferred
		// by showRefreshItem is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Uses the superclass overload that takes the inflater and a flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		String shareText = null;
		Intent shareIntent = null;
		switch (menuItem.getItemId()) {
			// This entry always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				shareText = "";
				// Before the player is prepared, the share text describes the playlist's selected
				// item; an index of -1 leaves it empty.
				if (audioService == null || !audioService.isPrepared()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = getNowPlayingText(playlist.getCurrentItem());
					}
				} else {
					// Once prepared, the service's title is wrapped in listening_to unless it is
					// empty or equals no_track, and the URL is added when the item allows it. For
					// example, title "Song" gives listening_to("Song"), a space and the URL; an
					// empty title gives the URL alone.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.url;
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
				}
				shareIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						shareText);
				startActivity(shareIntent);
				break;
			// Saves the scroll row and track first, then rebuilds the playlist through the
			// manager.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			// The mode changes without a toast, and handled stays false, so the superclass also
			// receives the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_single:
				// Repeat entries apply only when a playlist exists; otherwise the superclass gets
				// them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the player type on every start, overriding the field's initial value.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once; onServiceConnected finishes the setup, so until then the seek bar stays
		// disabled.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.lanrenex.deen.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE",
					0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so the next start registers it again.
		if (audioServiceReceiver == null) {
			intentFilter = new IntentFilter(
					"com.lanrenex.deen.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanrenex.deen.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanrenex.deen.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanrenex.deen.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			intentFilter = new IntentFilter(
					"com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction(
					"com.lanrenex.deen.SetRingtoneService.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			intentFilter = new IntentFilter(
					"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Writes an expandable playlist back unless a save is already in progress.
		if (playlistExpandable && !Audio319147_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Also unbinds a bind that is still in flight; both flags reset so the next onStart binds
		// again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Drops view references that may be stale on return, and hides the refresh progress.
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		// Checks the submenu entry that matches the stored shuffle mode and the stored repeat
		// mode; an unknown repeat mode checks off.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the pending type (1 to 3) passed to requestPermissions, and the
		// position comes from pendingRequestCode. Type 3 maps to sound type 4. A denial does
		// nothing, and the pending request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingRequestCode, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingRequestCode, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetSoundService(pendingRequestCode, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingRequestCode = -1;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
				// widgets.
				trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			case 3:
				// Cancelling dialog 3 stops the lookup and removes the dialog, so the next
				// showDialog(3) builds it again and onPrepareDialog starts a fresh lookup.
				ProgressDialog progressDialog = new ProgressDialog(this);
				String progressMsg = getString(R.string.getting_track_info);
				progressDialog.setMessage(progressMsg);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			// Dialog 2 fills only while showingTrackInfo is set; its text comes from the trackInfo
			// fields written by showTrackInfo or restored in onCreate.
			if (!showingTrackInfo || trackInfoDialogView == null) {
				return;
			}
			TextView titleTextView = (TextView) trackInfoDialogView.
					findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				} else {
					String noTitle = getString(R.string.track_has_no_title);
					titleTextView.setText(noTitle);
				}
			}
			View artistHeadingView = trackInfoDialogView.findViewById(
					R.id.artist_heading);
			View artistLineView = trackInfoDialogView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoDialogView.
					findViewById(R.id.artist_text);
			// Each optional section's heading, rule and text appear together only when the value
			// is non-empty, and are GONE otherwise. showTrackInfo sets artist, album and year to
			// empty, so its results hide those three.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeadingView = trackInfoDialogView.findViewById(
					R.id.album_heading);
			View albumLineView = trackInfoDialogView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoDialogView.
					findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeadingView = trackInfoDialogView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoDialogView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeadingView = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoDialogView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeadingView = trackInfoDialogView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoDialogView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The saved offset is applied in a posted runnable so it runs after the dialog
					// has laid out its content; the scroll position is restored only when there is
					// a description.
					final ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (dialogId == 3) {
			// Dialog 3 starts a lookup for trackInfoItem; with no item, the dialog is removed and
			// an error toast is shown.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					// Streams whose status page already failed are shown without server info
					if (hasNewErrorHtml(audioItem.url)) {
						trackInfoItem = audioItem;
						// Stream lookup. Its restart callback stores the returned text in
						// lastBadHtml and shows dialog 3 again, so the prepare step reruns with
						// that value; errors remove the dialog and post a toast.
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Callback() {
							@Override
							public final void removeDialogAndRestart(String html) {
								removeDialog(3);
								lastBadHtml = html;
								showDialog(3);
							}

							@Override
							public final void showError(String html) {
								removeDialog(3);
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											Toast.makeText(Audio319147.this,
													R.string.error_could_not_get_selected_item,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}

							@Override
							public final void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
								// Uses the captured audioItem rather than the callback's item
								// argument.
								Audio319147.this.showTrackInfo(audioItem, shoutcastInfo);
							}
						});
						// The task is kept so that cancelling the progress dialog or onDestroy can
						// stop it.
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = audioItem;
					UrlInfoTask.Callback callback = new UrlInfoTask.Callback() {
						@Override
						public final void removeDialogAndRestart(String html) {
							removeDialog(3);
							lastBadHtml = html;
							showDialog(3);
						}

						@Override
						public final void showError(final AudioItem item) {
							removeDialog(3);
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Toast.makeText(Audio319147.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}

						@Override
						public final void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
							Audio319147.this.showTrackInfo(audioItem, shoutcastInfo);
						}
					};
					// Asset tracks are read through a file descriptor and other tracks through
					// their URL, both with the same callback.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						trackInfoTask = assetInfoTask;
						try {
							String trackPath = audioItem.url;
							// A playlist folder prefixes the asset path: folder "audio" and url
							// "a.mp3" give "audio/a.mp3"; a null or empty folder uses "a.mp3" as
							// is.
							String folder = (playlist != null ? playlist.folder : null);
							if (folder != null && !"".equals(folder)) {
								trackPath = folder + "/" + audioItem.url;
							}
							AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd(trackPath);
							assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										Toast.makeText(Audio319147.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
						trackInfoTask = urlInfoTask;
						urlInfoTask.execute(new String[]{audioItem.url});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						Toast.makeText(Audio319147.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Clears the lookup references at once, then does all dialog work on the handler's thread:
	 * dialog 3 is replaced by dialog 2 holding the fetched details.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String lineSep = System.getProperty("line.separator");
					// Compares by reference with ShoutcastInfo.empty(); only other objects produce
					// the server details.
					if (info != null && info != ShoutcastInfo.empty()) {
						String metaText = info.getSongTitle();
						// A non-empty song title goes under the item title after a blank line, as
						// in "Station", two line separators, then "Song".
						if (metaText.length() > 0) {
							trackInfoTitle = item.title + lineSep +
									lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						String onlineStatus = "";
						// Any non-zero status is reported as online.
						if (info.status != 0) {
							onlineStatus = getString(R.string.metadata_status_online);
						} else {
							onlineStatus = getString(R.string.metadata_status_offline);
						}
						String listeners = getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners,
								info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						// Five lines: status, current and unique listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast = onlineStatus + lineSep +
								listeners + lineSep +
								peakListeners + lineSep +
								maxListeners + lineSep +
								bitrate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewErrorHtml(item.url);
				}
			});
		}
	}

	private boolean hasNewErrorHtml(String html) {
		// True only for a non-null string that differs from lastBadHtml; null gives false.
		boolean newError = false;
		if (html != null && !html.equals(lastBadHtml)) {
			newError = true;
		}
		return newError;
	}

	private void setAsSoundWithPermission(int type, int position) {
		// Records the request first, so either permission callback can resume it.
		pendingRequestType = type;
		pendingRequestCode = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system advises a rationale, explain first, and OK then requests the
			// permission with the type as request code. Without a rationale the permission is
			// requested directly with the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRationale = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(permissionRationale, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio319147.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingRequestCode = -1;
										break;
									default:
										pendingRequestType = -1;
										pendingRequestCode = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestCode = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Request types 1, 2, 3 map to ringtone types 1, 2, 4
			switch (type) {
				case 1:
					startSetSoundService(position, 1);
					break;
				case 2:
					startSetSoundService(position, 2);
					break;
				case 3:
					startSetSoundService(position, 4);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestCode = -1;
		}
	}

	/**
	 * One listener serves both buttons; callers switch on which to tell them apart.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void startSetSoundService(int position, int type) {
		AudioItem audioItem = null;
		String soundTypeName;
		// "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external storage,
		// the sound type is named in an error toast.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams cannot become sounds, and a ringtone (type 1) is refused on a
					// device without a phone; otherwise SetRingtoneService gets the item, the
					// playlist folder and the type.
					if (audioItem.source.isLiveStream()) {
						String soundType = getSoundTypeName(type);
						soundTypeName = getString(R.string.unable_to_set_live_stream, soundType);
						Toast.makeText(this, soundTypeName, Toast.LENGTH_LONG).show();
					} else if (!isPhoneEnabled() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = getSoundTypeName(type);
			soundTypeName = getString(R.string.unable_to_set_no_external_storage, soundType);
			Toast.makeText(this, soundTypeName, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		String soundTypeName;
		// Accepts only 1, 2 and 4 and throws for anything else; every caller here passes one of
		// these.
		switch (type) {
			case 4:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			case 2:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case 1:
				soundTypeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTypeName;
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so it can still be saved and restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Appends the album, artist and year that are present, in that order. Title "Intro" with
	 * artist "Band" gives "Intro (Band)"; adding album "Live" gives "Intro (Live, Band)". URL
	 * items then add a space and the uri. With no title the uri is used. A non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				// Counts the details present; with none, the bare title is used.
				int nextNum = 0;
				boolean hasAlbum =
						(audioItem.album != null &&
								audioItem.album.length() > 0);
				if (hasAlbum) {
					nextNum++;
				}
				boolean hasArtist =
						(audioItem.artist != null &&
								audioItem.artist.length() > 0);
				if (hasArtist) {
					nextNum++;
				}
				boolean hasYear =
						(audioItem.year != null &&
								audioItem.year.length() > 0);
				if (hasYear) {
					nextNum++;
				}
				String recordingDetails = "";
				if (nextNum > 0) {
					recordingDetails = trackTitle + " (";
					if (hasAlbum) {
						recordingDetails += audioItem.album;
						if (hasArtist) {
							recordingDetails += ", " +
									audioItem.artist;
						}
						if (hasYear) {
							recordingDetails += ", " +
									audioItem.year;
						}
					} else if (hasArtist) {
						recordingDetails += audioItem.artist;
						if (hasYear) {
							recordingDetails += ", " +
									audioItem.year;
						}
					} else if (hasYear) {
						recordingDetails += audioItem.year;
					}
					recordingDetails += ")";
					trackTitle = recordingDetails;
				}
				if (audioItem.shouldShareUrl()) {
					recordingDetails = trackTitle;
					if (recordingDetails.length() > 0) {
						recordingDetails += " ";
					}
					recordingDetails += audioItem.url;
					trackTitle = recordingDetails;
				}
			} else {
				String contentID = audioItem.url;
				if (contentID != null && contentID.length() > 0) {
					trackTitle = audioItem.url;
				} else {
					trackTitle = "";
				}
			}
		}
		// An empty result stays empty, so callers can substitute their own fallback.
		return trackTitle.length() == 0 ? "" : getString(R.string.listening_to, trackTitle);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows, and play hides, only while playing this same playlist; in every
		// other case exactly the reverse applies.
		boolean showPlayPause = false;
		if (playing && isPlayingCurrentPlaylist()) {
			showPlayPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlayPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlayPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// The service instance comes from the binder's serviceReference, and the connection is
			// marked bound before the controls refresh.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			// Restarts the flashing clock when the service is paused on this playlist.
			if (isPlayingCurrentPlaylist() && playbackState == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceRating = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives the local playlist.
				if (serviceRating == null || serviceRating.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(serviceRating)) {
					playlist = serviceRating;
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceRating);
					}
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// Indicators are refreshed from the stored modes once the service is available.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
			// On connecting, the cache service loads this screen's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.loadCache("Audio319147_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}

	};

	private boolean isPlayingCurrentPlaylist() {
		boolean isMatching = false;
		if (audioService != null && playlist != null) {
			// True only when both a service and a playlist exist and the service's playlist
			// isSameAs the local one.
			isMatching = playlist.isSameAs(audioService.getPlaylist());
		}
		return isMatching;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lanrenex.deen.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrentPlaylist = false;
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist.
			isCurrentPlaylist = isPlayingCurrentPlaylist();
			if (isCurrentPlaylist) {
				if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
					String intentState = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
					int type = intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE",
							0);
					// The state extra holds an AudioService.PlaybackState name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(intentState);
					switch (playbackState) {
						// Paused keeps the position and flashes the clock; Playing restarts the
						// seek bar updates and makes the clock steady.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Stopped resets the bar and clock, makes the clock steady, and blanks the
						// title unless it already shows no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Preparing shows the new title, switches to the pause button and resets
						// the position while the track loads.
						case Preparing:
							if (audioService != null) {
								String trackTitle = audioService.getNowPlayingText();
								setTrackTitle(trackTitle);
							}
							updatePlayPauseButtons(true);
							if (blinkHelper != null && currentTimeView != null) {
								blinkHelper.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}
					// Redrawn after every state change so the rows show the current state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
					// Ignored while seekBar is null, which is the case after onStop until
					// updateSeekBar runs again.
					if (seekBar != null) {
						int position = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra(
							"com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
					String title = null;
					// An empty text shows no_track. While stopped, a real title is blanked
					// instead, unless the title already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						title = getString(R.string.no_track);
					} else {
						title = nowPlayingText;
						if (audioService != null) {
							AudioService.PlaybackState intentState =
									audioService.getPlaybackState();
							if (intentState == AudioService.PlaybackState.
									Stopped && statusText != null &&
									!statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTrackTitle(title);
				} else if ("com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.lanrenex.deen.broadcast.ERROR".equals(action)) {
					String errorMsg = intent.getStringExtra(
							"com.lanrenex.deen.extra.ERROR_MESSAGE");
					if (errorMsg != null) {
						setTrackTitle(errorMsg);
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isCurrentPlaylist = false;
			String action = intent.getAction();
			// Decided before the local playlist is replaced: true when the service has no playlist
			// or holds one matching the old local one.
			if ("com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist))) {
					isCurrentPlaylist = true;
				}
				// The modes in preferences override those saved with the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist readPlaylist = Audio319147_PlaylistManager.getLoadedPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist, now with the stored modes, is saved back through the
					// manager.
					savePlaylist();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState mediaPlaybackState =
								audioService.getPlaybackState();
						if (mediaPlaybackState == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist))) {
					isCurrentPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist readPlaylist = Audio319147_PlaylistManager.getLoadedPlaylist();
				if (readPlaylist != null) {
					playlist = readPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshItem();
			} else if ("com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lanrenex.deen.Audio319147.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING acts, by
				// hiding the refresh progress.
				String playlistStatus = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	// Hands a freshly loaded playlist to the service, keeping the playing track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new playlist nothing happens. When the service has no playlist,
		// the new one is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceRating = audioService.getPlaylist();
			if (serviceRating != null) {
				Playlist.isDebugEnabled();
				// The callers assign the new playlist to the field first, so this compares the
				// service playlist with the new one.
				if (!serviceRating.isEqualTo(playlist)) {
					// A different playlist in the service is left alone, and the new one is not
					// handed over.
					if (!serviceRating.isSameAs(newPlaylist)) {
						return;
					}
					// If the service's index no longer points at its playing item, that item is
					// searched for in the new list, first as an item and then by URL. For example,
					// an item at index 3 that moved to 5 is found at 5.
					int playlistIndex = serviceRating.getCurrentIndex();
					if (playlistIndex == -1 ||
							!AudioItem.areSame(serviceRating.getItem(playlistIndex),
									audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playlistIndex = newPlaylist.indexOf(playingItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOf(playingItem.url);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own selection.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void setupPlaylistAdapter() {
		if (recyclerView != null) {
			// The adapter is created once and afterwards only given the new playlist, which keeps
			// the RecyclerView's adapter instance.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this,
						playlist, R.layout.audio_list_row_audio319147));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			// Scrolls back to the row saved by savePlaybackPosition, or to the top.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending refresh starts track 0 only if the service is stopped, or paused on
			// another playlist; the flag clears once a playlist and a service are present.
			if (pendingRefresh) {
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist =
							playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}
					pendingRefresh = false;
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		// Uses a named preferences file, not the activity's own preferences used for the scroll
		// row.
		SharedPreferences prefs = getSharedPreferences(
				"com.lanrenex.deen.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for an unknown name rather than returning
			// null, so the fallback order below applies only when no preferences object is
			// returned.
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		if (playlist != null) {
			// The local playlist is shuffled whenever SHUFFLE is chosen; turning shuffle off only
			// changes the mode field.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only if its order differs from the local one, or
			// there is no local playlist, which skips a second shuffle when both already share an
			// order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.lanrenex.deen.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by name and committed synchronously, so getShuffleMode reads the new
				// value right away.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SHUFFLE only recolors the icon with primaryColor; SEQUENTIAL and any other mode
			// restore the icon and use the accent color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast is reused, so quick changes replace the text shown instead of queuing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.lanrenex.deen.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// Same parsing and fallback order as getShuffleMode, under the REPEAT_MODE key.
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		SharedPreferences prefs;
		if (audioService != null) {
			// The service receives the mode through its setter, while the local playlist's field
			// is set directly.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
			// primaryColor; OFF and any other mode show the plain icon in the accent color.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

}
