/*
 * Shows an audio playlist with transport buttons, a seek bar and shuffle and repeat toggles, while
 * playback itself runs in AudioService, driven by start-service intents and reported back through
 * broadcasts. The playlist is either built straight from resource arrays or, when expandable,
 * loaded or expanded by Audio319153_PlaylistManager. That manager answers with broadcasts to
 * PlaylistManagerReceiver and hands the list over through its static current-playlist slot.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters. Shuffle and repeat modes persist in shared preferences, and the long-press menu
 * carries the action in the group id and the track index in the item id.
 */
package com.lanrenex.deen;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Registers itself as click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so clicks from both the controls and the track rows land in this class.
 */
public class Audio319153 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnContextMenuListener {

	private static boolean isFirstRun = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    /**
     * -1 until onCreate fills it from AppColors.getThemeId; both share actions pass it to
     * AppColors.getAppName for the fallback text.
     */
    int hostId = -1;
	/**
	 * Last primary color other than -1 from onToolbarSwatchReady, painted behind the music
	 * controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound choice that
	 * is waiting on a permission step; -1 in either means nothing is pending. They survive the
	 * trip to the system write-settings screen and back through onActivityResult, and every denial
	 * or cancel path resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM; // default to streaming player

	private Playlist playlist;
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection callback arrives; onStop clears it along with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * On connect, reconciles the activity's playlist with whatever the service already holds and
	 * refreshes the controls from the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) {
			// The service instance is taken out of the binder's reference; audioService keeps this
			// value after a disconnect and is only cleared in onDestroy.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			// updateSeekBar only enables and fills the seek bar when audioService is set, so it is
			// repeated here once the connection exists.
			updateSeekBar();

			// A service paused on this playlist resumes the blinking time display after rebinding.
			if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Validate the current playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks gets this activity's playlist without autoplay. If the
				// service already holds a list that isSameAs ours, the activity adopts the
				// service's instance instead, so the current index and playback state follow the
				// service, and the adapter is pointed at it. A different non-empty service
				// playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Sync our playlist to newly-created service
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Sync our player to newly-loaded service
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);

					// Update the UI
					PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
					// The adapter is only created by setupTrackList, so it is still null while the
					// playlist is loading from the manager.
					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}
				if (needsScrollReset) {
					playTrack(0);
					needsScrollReset = false;
				}
			}

			// Update the UI
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its value.
			serviceBound = false;
		}
	};

	/**
	 * When audioCacheService is null, cache actions in onContextItemSelected fall back to
	 * start-service intents aimed at AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder service ) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			// Once connected, the cache service loads its state from this activity's own cache
			// file name.
			cacheBound = true;

			// Initialize
			audioCacheService.loadCache("Audio319153_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Any pending CacheDialogHelper is dropped together with the connection.
			pendingBinding = null;
		}
	};
	private CacheDialogHelper pendingBinding;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Expandable playlist
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Whether the track arrays need the playlist manager, as decided by Playlist.isExpandable;
	 * kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; when true, the next connection or setupTrackList starts track 0 and
	 * clears it again.
	 */
	private boolean needsScrollReset;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Null until onCreateOptionsMenu runs with needRefreshAction set, and null again whenever
	 * refresh is removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-progress request made while refreshMenuItem was null; onCreateOptionsMenu
	 * honours it once the item exists, and hideRefreshAction clears it.
	 */
	private boolean startProgressWhenReady;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 should be on screen; the dialog's OK and cancel handlers clear it, and
     * it is saved so the info can be shown again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of dialog 2's scroll view, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for dialog 2, filled by the lookup callbacks or fillTrackInfo and written to and read
     * from the instance state under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info dialog 3 must fetch; cleared when a lookup finishes or is cancelled, and
     * saved as a parcelable so the lookup survives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Whichever lookup task is running (stream, asset or URL), kept so the progress dialog's
     * cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose lookup returned no stream info; isHtmlChanged compares
     * against it so the same URL is not fetched again. Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one.
	 */
	private Toast toast = null;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it.
	 */
	private String statusText;

	/**
	 * Start value only: applyThemeColor replaces themeColor when a toolbar theme resolves, and it
	 * always rewrites accentColor.
	 */
	private int themeColor = -536870913;
	private int accentColor = -536870913;

    /**
     * These start true and are not reassigned in this class; they gate the long-press entries and
     * the toolbar share action.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

	/**
	 * Visibility the blinker applies on its next tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Makes the current-time text blink while paused. It is started on the Paused state and when
	 * reconnecting to a paused service, and stopped, with the text forced visible, on Preparing,
	 * Playing and Stopped and in onDestroy.
	 */
	private BlinkTask blinker = new BlinkTask(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Bound to the looper of the thread that constructs the activity; lookup results post their
	 * dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * True for a non-null URL other than lastBadHtml. With lastBadHtml null, "a" gives true; once
	 * lastBadHtml is "a", "a" gives false; a null URL always gives false.
	 */
	private boolean isHtmlChanged(String html) {
	    return html != null && !html.equals(lastBadHtml);
    }

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);

			// Fire the appropriate analytics event
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry encodes its action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 track info) and the playlist index in the item id, which onContextItemSelected decodes.
	 * Nothing is added for an invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final int index) {

		// Create context menu
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem thisItem = playlist.getItem(index);
			if (thisItem != null) {
				menu.setHeaderTitle(thisItem.title);
                // Track info is offered only when the index resolves to an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is only offered where hasPhoneService reports a phone radio.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the share line. Title "Song", artist "Ann", year "1999" and no album give "Song (Ann,
	 * 1999)", and a remote item then gets a space plus its URL. Without a title the URL alone is
	 * used. Any non-empty text is wrapped in R.string.listening_to; an empty result stays "" so
	 * callers can substitute the app name.
	 */
	private String describeItem(AudioItem item) {
		String title;
        if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the fields are comma-joined in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
						title += artist;
						if (hasAlbum) {
						    title += ", " + album;
                        }
						if (hasYear) {
						    title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
						if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

				if (item.isRemote()) {
					if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
				}
			} else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                } else {
					title = "";
				}
			}
		} else {
			title = "";
		}
		return title.length() == 0 ? "" : getString(R.string.listening_to, title);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319153_activity_title);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. On
	 * return the permission is checked again instead of reading resultCode: if granted and a
	 * choice is pending, the save resumes with the storage step; otherwise the pending choice is
	 * dropped.
	 */
	@Override
	protected void onActivityResult( int req, int resultCode, Intent data ) {
		switch (req) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
						saveWithPermission(pendingPermissionRequest, pendingItemIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		}

		// Don't forget to call superclass
		super.onActivityResult(req, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the whole playlist to the service and starts at its current index, while pause
	 * and stop only send their action. Prev and next go to the service when it is playing this
	 * playlist; otherwise they only move the selection in the local playlist and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				// Sync our player to service
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					// The action string and target class come from the service instance, so the
					// intent reaches the same service class that is bound.
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Falls back to index 0 when there is no playlist.
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					// Fire the appropriate analytics event
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				// Sync our player to service
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				// Sync our player to service
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					// Go to previous track in player
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					// Move the selected list item back
					if (playlist != null) {
						playlist.previous();

						// Refresh the list
						RecyclerView.Adapter a = trackList.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// Go to next track in player
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					// Advance the selected list item
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Refresh the list
						RecyclerView.Adapter a = trackList.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
				// naming the new state.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

    /**
     * The item id is the playlist index set by onCreateContextMenu, and -1 goes straight to the
     * superclass. Each handled group returns true even when a null playlist or item means nothing
     * happens, and unknown groups fall through to super. onCreateContextMenu in this class only
     * adds groups 1 to 4 and 6.
     */
    @Override
	public boolean onContextItemSelected( MenuItem item ) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// Groups 1 to 3 share one flow: with write-settings access the storage step runs
				// at once; otherwise the choice is parked and the user is asked to grant access.
				// The group number travels on as the request code.
				case 1: {
                    if (ringtoneMenuEnabled) {
                        // Set ringtone
                        if (canWriteSettings()) {
                            saveWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
					return true;
				}
				case 2: {
                    if (notificationMenuEnabled) {
                        // Set notification sound
                        if (canWriteSettings()) {
                            saveWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
					return true;
				}
				case 3: {
                    if (alarmMenuEnabled) {
                        // Set alarm sound
                        if (canWriteSettings()) {
                            saveWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
					return true;
				}
				case 4: {
                    if (shareMenuEnabled) {
                        // Share
                        Intent shareIntent = null;
                        // Without a playlist or an item a toast is shown and shareIntent stays
                        // null, so no chooser opens.
                        if (playlist != null) {
                            AudioItem theItem = playlist.getItem(index);
                            if (theItem != null) {
                                String shareText = describeItem(theItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, hostId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
					return true;
				}
                case 6: {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            currentItem.source.isLiveStream();
                            // Showing progress dialog 3 makes onPrepareDialog start the lookup for
                            // this item.
                            pendingTrackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 11: {
                    // Add to cache and play
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                // The third argument matches the AUTOPLAY extra that the fallback
                                // intent sends: true here, false for group 12.
                                audioCacheService.startDownload(cacheItem.url, false, true);
                            } else {
                                // Used when no cache service is connected; the service is started
                                // by intent with the same URL and autoplay choice.
                                Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Fire the appropriate analytics event
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case 12: {
                    // Add to cache
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancel caching
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs a connected cache service; there is no intent fallback.
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.url);
                        }
                    }
                    return true;
                }
                case 14: {
                    // Play the selected track
                    playTrack(index);

                    // Fire the appropriate analytics event
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 15: {
                    // Resume the selected track
                    playTrack(index);

                    // Fire the appropriate analytics event
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
					// Pause player
					if (audioService != null && playlist != null) {
						// Pause is sent only when the service plays this playlist and the chosen
						// index is its current one; any other row is ignored.
						if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
							// The selected item is not playing, so ignore the command
						} else {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					return true;
				}
				case 17: {
					// Stop player
					if (audioService != null && playlist != null) {
						if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
							// The selected item is not playing, so ignore the command
						} else {
							audioService.resumePosition = 0;
						    audioService.setAutoPlay(false);

							Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(serviceIntent);
						}
					}
					return true;
				}
				case 18: {
					// Stop playing and caching
					if (audioService != null && playlist != null) {
                        // processed records whether the list needs redrawing. For the playing row
                        // the service rewinds to 0 and the cached progress is zeroed; for any
                        // other row only the cached progress is zeroed, and only when a cache
                        // service is connected.
                        boolean processed = false;
						if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(index)) {
							// The selected item is not playing, so ignore the command
						} else {
						    processed = true;
                            audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
                            if (audioCacheService != null)  {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
						}
						if (!processed && audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            processed = true;
						}
                        if (processed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
					}
					return true;
				}
				case 19: {
					// Remove cached item
					if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            // Deletes through the connected cache service, or with a DELETE intent
                            // when none is connected.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(cacheItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.lanrenex.deen.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", cacheItem.url);
                                startService(intent);
                            }
                        }
                    }
					return true;
				}
				default: {
					break;
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319153_activity_title);

		// Inflate within a stub
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated into the stub before any of the button lookups below, which
		// would otherwise find nothing.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of giving it a new one.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each field is only looked up when null, so references cached earlier are reused.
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Create track list
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

        // Resolved once; -1 means not yet set.
        if (hostId == -1) {
            hostId = AppColors.getThemeId(this);
        }

		boolean hasPendingBinding = false;
        // Restores the state written by onSaveInstanceState; the key strings on both sides must
        // stay identical.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was under way or the info dialog was open; that forces a zero max
            // age on the playlist load below.
            hasPendingBinding = (pendingTrackInfoItem != null || showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back into the title view straight away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Initialize
		needsScrollReset = false;

		// If the playlist manager is not already loading or expanding, the playlist is requested
		// or built now. If it is busy, playlist stays null and the result arrives later through
		// PlaylistManagerReceiver; expandability is then recomputed only on a fresh start, and
		// refresh progress is shown while expanding.
		if (!Audio319153_PlaylistManager.isLoadingOrExpanding(this)) {
			// Get playlist expandability
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio319153_track_types, R.array.Audio319153_track_files);
			if (playlistExpandable) {
				// Ensure refresh action is shown
				needRefreshAction = true;

				// Load the playlist into memory
				long maxAge;
				// Normally a saved playlist up to 86,400,000 ms (24 hours) old is accepted; while
				// track info was open or being fetched the max age drops to 0.
				if (!showingTrackInfo && !hasPendingBinding) {
					maxAge = 86400000L;
				} else {
                    maxAge = 0;
                }
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second
				// leads to expandPlaylist.
				loadPlaylist(maxAge);
			} else {
                // Create playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id that expandPlaylist gives the expanded playlist.
                expander.id = "Audio319153/playlist_800247_633959_319153";
                // addTracks returns the expander to keep building on, so the result is reassigned.
                expander = expander.addTracks(this, R.array.Audio319153_track_files, R.array.Audio319153_track_titles, R.array.Audio319153_track_descriptions, R.array.Audio319153_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Modes come from preferences, so the new list starts with the saved shuffle and
                // repeat settings.
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();

                // Display the playlist in the list view
                setupTrackList();
            }
		} else {
			if (savedInstanceState == null) {
				// Get playlist expandability
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio319153_track_types, R.array.Audio319153_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The refresh item may not exist yet, in which case showRefreshAction only records the
			// request.
			if (Audio319153_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// In case we need streaming audio
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize orientation detection
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to resolve the color from the toolbar theme;
		// onToolbarSwatchReady later reapplies it with the swatch accent.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while that info
	 * is fetched; onPrepareDialog fills both.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
			case 2: {
			    // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			    // children.
			    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			    result = (new AlertDialog.Builder(this))
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                                    // Both OK and cancel clear showingTrackInfo so the dialog is
                                    // not restored after recreation.
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress cancels the running lookup, forgets the item and
						// discards the managed dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				result = progressDialog;
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}

		return result;
	}

	/**
	 * Keeps refreshMenuItem pointing at the live menu item so showRefreshAction and
	 * hideRefreshAction can expand or collapse its action view; a progress request made before the
	 * menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If remote playlist is expandable
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * After the superclass teardown, cancels any lookup, stops the blinker and drops the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Do cleanup
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
	}

	/**
	 * Share text is chosen in this order: the service's now-playing text (unless it is the
	 * no-track placeholder) plus the URL of a remote item, when the service is prepared; otherwise
	 * describeItem of the playlist's current item; and if still empty, the app name.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;
		String shareText;
		Intent shareIntent;
		switch (item.getItemId()) {
			case R.id.share: {
				shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}

					AudioItem currentTask = audioService.getCurrentItem();
					if (currentTask != null && currentTask.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentTask.url;
					}
				} else if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						shareText = describeItem(item1);
					}
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppColors.getAppName(this, hostId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
			}
			// Saves the list scroll position before asking the manager to rebuild the playlist.
			case R.id.refresh: {
				// Update the playlist
				savePosition();
				expandPlaylist();

				// Fire the appropriate analytics event
				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}
			case R.id.stop: {
				// Sync our player to service
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				result = true;
				break;
			}
			// Shuffle and repeat menu cases persist the mode without a toast; the shuffle cases
			// leave result false, so the superclass also sees the item.
			case R.id.shuffle_mode_on: {
				// Set shuffle mode to shuffle
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				// Set shuffle mode to sequential
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat changes need a playlist; without one nothing is saved.
			case R.id.repeat_mode_off: {
				// Turn repeat off
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				// Turn repeat for single tracks
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				// Turn continuous repeat on
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
			}
			default: {
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and current track every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save track-selection position across activation
		savePosition();

		retainingConfig = false;
	}

	/**
	 * For dialog 2 a missing title shows a placeholder. For dialog 3 it starts the lookup that
	 * will replace the progress dialog with dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field (artist, album, year, stream status, description) shows its
				// heading, rule and text only when non-empty and hides all three otherwise; a
				// missing view is skipped.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posted so the saved scroll is applied after the dialog content is laid
						// out.
						if (scroller != null) {
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams fetch stream info through StreamInfoTask, except the URL stored in
			// lastBadHtml, which opens straight away with empty info. Other items read their tags
			// with AssetInfoTask from the packaged asset or with UrlInfoTask from the URL.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// Stream
					if (isHtmlChanged(item.url)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.Listener shoutcastListener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
						// Stored so cancel and onDestroy can stop it.
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					// Local asset and URL
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							// Task state is cleared at once, and the dialog changes are posted
							// through handler.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									// Tag lookups have no stream status, so that field is blanked
									// and onPrepareDialog hides it.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(infoListener);
						trackInfoTask = assetTask;
						try {
							String path = item.url;
							String folder = (playlist != null ? playlist.folder : null);
							// With folder "music" and url "a.mp3" the asset is "music/a.mp3"; a
							// null or empty folder leaves "a.mp3".
							String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + path : path);
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still opens with the title
							// and description from the item alone.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										fillTrackInfo(Audio319153.this, item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(infoListener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.url});
					}
				}
			} else if (handler != null) {
				// Without an item, for example after the lookup was cancelled, the progress dialog
				// is simply removed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved modes each time the menu is shown; an
	 * unexpected repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Set the sound if the requested permission was granted
		switch (requestCode) {
			// Codes 1 to 3 come from saveWithPermission and map to the RingtoneManager type values
			// 1 (ringtone), 2 (notification) and 4 (alarm) that setAsSound and getSoundTypeName
			// expect.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending choice is cleared whatever the outcome, including codes handed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is resynchronised: a finished expansion leads to another
		// expandPlaylist call, and a saved file is reloaded with the 24-hour limit.
		if (playlistExpandable) {
			AdHelper.onRestart();

			// Load or expand the playlist, depending on the current status
			PlaylistStatus status = Audio319153_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Display the newly-expanded playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist into memory
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Don't forget to call superclass
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        // Don't forget to call superclass
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the reads in onCreate. The dialog scroll is only written while the info dialog is
	 * showing; otherwise onCreate reads the default 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);

        // Saving the item lets the next onCreate know a lookup was in progress.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // The scroll is read from the live view at save time.
                trackInfoScrollY = scroller.getScrollY();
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
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Binds once per start; serviceBindRequested blocks a second bind while the first
		// connection is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running.
			Intent serviceIntent = new Intent("com.lanrenex.deen.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// State, now-playing text, position, track and error broadcasts from the player, all
			// handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.lanrenex.deen.broadcast.STATE_CHANGED");
			filter.addAction("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrenex.deen.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrenex.deen.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrenex.deen.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Results of SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrenex.deen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, save, expand and error results from the playlist manager.
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When no service is set or it plays another list, this only disables the seek bar;
        // onServiceConnected repeats it after binding.
        updateSeekBar();
	}

	@Override
	protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio319153_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected.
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

		// Cleanup anything that we initialized in onStart
		trackTitleText = null;
		// Clearing these makes later code look the views up again: a null seekBar ends the
		// progressUpdater loop on its next tick, and a null trackTitleText makes updateSeekBar
		// rewrite the title from the service.
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A primary color of -1 leaves the controls background alone; the accent is always passed on
	 * to applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// Apply the swatch color to the music controls
		if (primaryColor != -1) {
			toolbarSwatchColor = primaryColor;
		    LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
        }

        // Apply theme-aware colors
        applyThemeColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Private methods
	private void applyThemeColor(int accentColor1) {
		// Remember the theme color
		if (accentColor1 == -1) {
            // An argument of -1 takes the control color of the toolbar theme, and if that
            // attribute resolves to 0 the previous themeColor stays. Any other value is used
            // directly.
            int themeResourceId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, themeResourceId));
            }
        } else {
		    themeColor = accentColor1;
        }

		// Update the controls
		accentColor = themeColor;

        // accentColor, used for the inactive shuffle and repeat icons, is derived from themeColor
        // through the toolbar theme, or equals themeColor when the attribute does not resolve.
        int accentThemeResourceId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (accentThemeResourceId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, accentThemeResourceId), themeColor);
        }

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(themeColor);
		}
	}

	/**
	 * Below API 23 there is no runtime grant for this, so writing system settings is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
	}

	private void expandPlaylist() {
		// Expand the playlist
		Intent expanderIntent = new Intent("com.lanrenex.deen.Audio319153.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319153_PlaylistManager.class);
        // The manager starts from an empty playlist carrying the id, modes and activity class, and
        // fills it from the resource arrays passed as extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319153/playlist_800247_633959_319153";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
		Audio319153_PlaylistManager.setCurrentPlaylist(expander.build());
		expanderIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319153_track_files);
		expanderIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319153_track_titles);
		expanderIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319153_track_descriptions);
		expanderIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319153_track_types);
		expanderIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319153_playlist.json");
		// Asks the manager to save the expanded list to the same JSON file that loadPlaylist
		// reads; the result arrives as PLAYLIST_EXPANDED or ERROR.
		expanderIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);

		// Show the refresh progress
		showRefreshAction();
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Collapses the progress action view and drops any deferred request to show it.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved JSON file, rejecting a copy older than maxAgeMillisecs.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Load the remote playlist
		Intent expanderIntent = new Intent("com.lanrenex.deen.Audio319153.PlaylistManager.action.LOAD", null, this, Audio319153_PlaylistManager.class);

		// Set the filename
		expanderIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319153_playlist.json");

		// Maximum age of a saved playlist that may be loaded
		expanderIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

		startService(expanderIntent);
	}

	/**
	 * Accepts only the RingtoneManager type values 1, 2 and 4; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String extraName;
        switch (soundType) {
			case 1: {
				extraName = getString(R.string.ringtone);
				break;
            }
			case 2: {
				extraName = getString(R.string.notification_sound);
				break;
			}
			case 4: {
				extraName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return extraName;
	}

	/**
	 * Reads the mode from the shared AudioActivity preferences file, defaulting to OFF. valueOf
	 * never yields null and throws on an unknown name, so the fallbacks below run only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
		Playlist.RepeatMode result = null;
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same scheme as loadRepeatMode, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
		Playlist.ShuffleMode result = null;
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Selects the index in the playlist, then plays only if the adapter returns an item there and
	 * the service is set. The whole playlist goes to the service without autoplay, and a play
	 * intent carrying the index starts it.
	 */
	private void playTrack(int index) {
		// Sync to service
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem audioTask = (listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null);
		if (audioTask != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Clearing the title view makes the next updateSeekBar rewrite the title from the
			// service.
			trackTitleText = null;
			// If the connection is gone, the play intent is reused to bind again; otherwise the
			// seek bar is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(
						serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Parks the choice, then asks for confirmation. OK opens the system screen for this package
	 * with request code 50, handled in onActivityResult; cancel or dismiss drops the choice.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener confirmed = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Request permission for this user
						Intent intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lanrenex.deen"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// User denied, so ignore command
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_NEUTRAL:
					default:
						// Canceled
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// User canceled, so ignore command
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), confirmed, canceled);
	}

	/**
	 * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE the permission is requested
	 * with the same request code, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult finishes the job. With it, the sound is set right away and the
	 * pending choice cleared.
	 */
	private void saveWithPermission(int requestCode, final int itemIndex) {
		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain to the user, then ask again for the permission
				DialogInterface.OnClickListener confirmed = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// pendingPermissionRequest is read when OK is pressed, so the code sent is
						// whatever is pending at that moment.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission for this user
								ActivityCompat.requestPermissions(Audio319153.this,
										new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// User denied, so ignore command
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							default:
								// Canceled
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener canceled = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// User canceled, so ignore command
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), confirmed, canceled);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				// The callback method gets the result of the request.
			}
		} else {
			// Request codes 1 to 3 map to the RingtoneManager ringtone, notification and alarm
			// types.
			switch (requestCode) {
				case 1: {
					// Set ringtone
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					// Set notification sound
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					// Set alarm sound
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Hands the playlist to the manager through its static slot, then starts the SAVE action on
	 * the same JSON file.
	 */
	private void savePlaylist() {
		// Save the playlist to file
		Intent manifestIntent =
				new Intent("com.lanrenex.deen.Audio319153.PlaylistManager.action.SAVE", null, this, Audio319153_PlaylistManager.class);
		manifestIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319153_playlist.json");
		Audio319153_PlaylistManager.setCurrentPlaylist(playlist);
		startService(manifestIntent);
	}

	private void savePosition() {
		if (trackLayoutManager != null) {
			// Stores the first fully visible row; -1, as for an empty list, is saved as 0.
			// setupTrackList scrolls back to it.
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				// Start at index zero
				index = 0;
			}
			// getPreferences is this activity's own file, separate from the shared mode
			// preferences.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					final String indexName = "listIndex";
					editor.putInt(indexName, index);

					if (playlist != null) {
						final String playerStateName = "playerState";
						editor.putString(playerStateName, playlist.playbackState.name());

						final String currentTrackName = "currentTrack";
						editor.putInt(currentTrackName, playlist.getCurrentIndex());
					}
					// commit writes synchronously.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, saves it under
	 * REPEAT_MODE, and toasts only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Optionally display toast message
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist gets the
	 * mode too but is reshuffled only when it does not have the same tracks as the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist list = (audioService != null ? audioService.getPlaylist() : null);
		if (list != null) {
			list.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !list.hasSameTracks(playlist))) {
				list.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Optionally display toast message
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Needs mounted external storage and a valid item. Live streams are refused, as is a ringtone
	 * on a device without phone service, each with a toast naming the sound type; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int itemIndex, int type) {
		// Set item as audio type
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// Set the sound in a service
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	/**
	 * Creates the adapter the first time and later only swaps in the new playlist, then scrolls to
	 * the row savePosition stored, or 0 if none.
	 */
	private void setupTrackList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319153);
				trackList.setAdapter(listAdapter);
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) trackList.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			// Restore last known position from shared area
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(index);
                }
            }
			// With needsScrollReset set, track 0 plays when the service is stopped, or paused on a
			// different playlist.
			if (needsScrollReset && playlist != null && audioService != null) {
				boolean isMatch = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
					playTrack(0);
				}
				needsScrollReset = false;
			}
		}
	}

	private void setTotalTime(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	private void setTrackTitle(String titleString) {
		statusText = titleString;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(titleString);
		}
	}

	/**
	 * OK and Cancel share one listener and are told apart by its which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onAction, DialogInterface.OnCancelListener onCancel) {
			(new AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onAction)
			.setNegativeButton(android.R.string.cancel, onAction)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	/**
	 * Writes dialog 2's fields straight into the activity. With null info or the empty()
	 * stream-info object (an identity comparison), only the item title is used and the stream
	 * field is blank. Otherwise a non-empty song title is appended after a blank line, and the
	 * stream field lists status, listeners, peak, maximum and bitrate on separate lines. Artist,
	 * album and year are always blanked.
	 */
	private static void fillTrackInfo(Audio319153 activity, AudioItem item, ShoutcastInfo shoutcast) {
	    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
			activity.trackInfoTitle = item.title;
			activity.trackInfoShoutcast = "";
        } else {
	        String separator = System.getProperty("line.separator");
			if (shoutcast.getSongTitle().length() > 0) {
				activity.trackInfoTitle = item.title + separator + separator +  shoutcast.getSongTitle();
			} else {
				activity.trackInfoTitle = item.title;
			}
			// Any status other than 0 reads as online.
			activity.trackInfoShoutcast = (shoutcast.status != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + separator +
			        activity.getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + separator +
                    activity.getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + separator +
                    activity.getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + separator +
                    activity.getString(R.string.metadata_bitrate, shoutcast.bitrate);
        }

        activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.description;
    }

	/**
	 * Clears the task state, then on the handler swaps the progress dialog for the info dialog. A
	 * live stream that produced no info has its URL recorded in lastBadHtml, so the next request
	 * for that URL skips the fetch.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
	    trackInfoTask = null;
	    pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
				    removeDialog(3);
	                fillTrackInfo(Audio319153.this, item, shoutcast);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					if ((shoutcast == null || shoutcast == ShoutcastInfo.empty()) && item.source.isLiveStream() && isHtmlChanged(item.url))
						lastBadHtml = item.url;
	            }
	        });
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise leaves
	 * startProgressWhenReady set for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Static, working on the given host. If the service's playlist differs from the host's and is
	 * not isSameAs newList, the service is left untouched. Otherwise the service's selection is
	 * carried into newList, its playback state copied, and newList handed to the service with
	 * resume position 0. A service without a playlist just receives newList.
	 */
	private static void syncPlaylist(Audio319153 host, Playlist newList) {
		if (host.audioService != null && newList != null) {
			Playlist servicePlaylist = host.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.isEqualTo(host.playlist)) {
				    if (servicePlaylist.isSameAs(newList)) {
                        // Find the selected track
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is kept unless it is -1 or its item is not the
                        // service's current item; then the current item is searched in newList,
                        // first as an item and then by its URL.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), host.audioService.getCurrentItem())) {
                            AudioItem selectedItem = host.audioService.getCurrentItem();
                            if (selectedItem != null) {
                                index = newList.indexOf(selectedItem);
                                if (index == -1) {
                                    // Try to resolve by URI
                                    index = newList.indexOf(selectedItem.url);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // Set the selected track in the new list
                        if (newList.isValidIndex(index)) {
                            // An index of -1 or out of range leaves newList's selection as it was.
                            newList.setCurrentIndex(index);
                        }
                    } else {
						return;
					}
				}

				// Sync the play status
                newList.playbackState = host.audioService.getPlaybackState();
			}

			// Update the music service
			host.audioService.setPlaylist(newList);
			host.audioService.resumePosition = 0;
		}
	}

    /**
     * Pause shows only when the argument is true and the service plays this playlist; every other
     * case shows play. Callers pass whether the service is playing or which state arrived.
     */
    private void updatePlayPauseButtons(boolean serviceOnly) {

		int vPlay, vPause;
		if (serviceOnly && isPlayingCurrentPlaylist()) {
			vPlay = View.GONE;
			vPause = View.VISIBLE;
		} else {
			vPlay = View.VISIBLE;
			vPause = View.GONE;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(vPlay);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(vPause);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Returns whether or not the host playlist is currently playing
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * OFF shows the plain repeat icon in accentColor, ONE_TRACK the repeat-one icon in themeColor,
	 * and ALL_TRACKS the plain icon in themeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Looks the seek bar up again each time and enables it only while the service plays this
	 * playlist. When prepared, max becomes the duration, progress and times are set (a -1 position
	 * shows 0:00), and while playing progressUpdater is scheduled one second later. User drags
	 * seek the service only while it still plays this playlist.
	 */
	private void updateSeekBar() {
		// Update the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleText == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the once-per-second refresh loop in progressUpdater.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in accentColor; SHUFFLE only retints the current icon with
	 * themeColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

    /**
     * Runs every 1000 ms while the service is playing and reposts itself; the loop ends once
     * playback stops or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	// Private classes
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Background pass that reconciles cache records with the playlist and the service. audio
		 * must be set before execute because doInBackground reads everything through it. The
		 * result says whether any record changed, and onPostExecute then redraws the list.
		 */
		Audio319153 audio;

		@Override
		protected Object doInBackground( Object... items ) {
			boolean isDirty = false;
			if (audio.playlist != null && audio.audioCacheService != null) {
				// verify and update are read from CacheSettings at the start of each pass.
				boolean verify = CacheSettings.shouldVerifyFiles();
				boolean update = CacheSettings.isAutoDownloadEnabled();
				// With a service, playing marks are corrected as well; without one only the cached
				// flags are checked.
				if (audio.audioService != null) {
					boolean isPlaying = audio.playlist.isSameAs(audio.audioService.getPlaylist());

					// When the service plays another playlist the placeholder AudioItem.empty() is
					// used, and isCurrent only matters together with isPlaying.
					AudioItem currentItem = (isPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty());
					int len = audio.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						// Get the item at this index
						AudioItem currentTask = audio.playlist.getItem(i);
						if (currentTask != null) {
							String localSourcePath = currentTask.url;
							CacheItem item;
							CacheItem.CacheState cacheState;
							boolean isCurrent = currentTask.isSameAs(currentItem);

							// Switch based on cached state
							if (audio.audioCacheService.hasItem(localSourcePath)) {
								item = audio.audioCacheService.getItem(localSourcePath);
								// True for a cached record when verification is off, or when it is
								// on and no file exists at the service's path for this URL.
								boolean resetCacheItem = item.cached && (!verify || !(audio.audioCacheService != null && localSourcePath != null && localSourcePath.length() > 0 && new File(audio.audioCacheService.getPath(localSourcePath)).exists()));
								if (resetCacheItem) {
									// Remove from the cache
									audio.audioCacheService.setItemFlag(localSourcePath, false);
									isDirty = true;
								}

								cacheState = item.state;

								// Queued records start downloading when auto download is on,
								// provided the item is cacheable and not live.
								if (update && cacheState == CacheItem.CacheState.QUEUED) {
									if (currentTask.isCacheable() && !currentTask.source.isLiveStream()) {
										audio.audioCacheService.startDownload(currentTask.url, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on anything but the service's
									// current item of this playlist is reset to STOPPED.
									if (!isPlaying || !isCurrent) {
										// Not currently playing, so reset playing to stopped
										audio.audioCacheService.setItemState(localSourcePath, CacheItem.CacheState.STOPPED);
										isDirty = true;
									}
								}
							}

							// The current item is then marked STREAMING or PLAYING while playing,
							// or PAUSED while paused.
							if (isPlaying && isCurrent) {
								// Reset playing and paused items in the cache
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.audioCacheService.setItemState(localSourcePath, CacheItem.CacheState.STREAMING);
										isDirty = true;
									} else {
										audio.audioCacheService.setItemState(localSourcePath, CacheItem.CacheState.PLAYING);
										isDirty = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.audioCacheService.setItemState(localSourcePath, CacheItem.CacheState.PAUSED);
									isDirty = true;
								}
							}
						}
					}
				} else {
					int len = audio.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						// Get the item at this index
						AudioItem currentTask = audio.playlist.getItem(i);
						if (currentTask != null) {
							// Check whether the cache item exists physically
							String localSourcePath = currentTask.url;
							if (audio.audioCacheService.hasItem(localSourcePath)) {
								CacheItem item = audio.audioCacheService.getItem(localSourcePath);
								boolean resetCacheItem = item.cached && (!verify || !(audio.audioCacheService != null && localSourcePath != null && localSourcePath.length() > 0 && new File(audio.audioCacheService.getPath(localSourcePath)).exists()));
								if (resetCacheItem) {
									// Remove from the cache
									audio.audioCacheService.setItemFlag(localSourcePath, false);
									isDirty = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(isDirty);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute( Object result ) {
			Boolean isDirty = (Boolean)result;
			// A cancelled task does not redraw.
			if (!isCancelled() && isDirty) {
				// Update the list
			    if (audio.trackList != null) {
                    RecyclerView.Adapter a = audio.trackList.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
        }
	}

	/**
	 * Broadcasts are only acted on while the service plays this playlist. State changes update
	 * title, buttons, blinker and seek bar and then redraw the list; position and text changes
	 * update their views; errors replace the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			// Validate that state belongs to our playlist
			if (!isPlayingCurrentPlaylist()) {
				// Ignore since the state doesn't match our playlist
			} else {
				if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
					intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or unknown.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								String nowPlaying = audioService.getNowPlayingText();
								setTrackTitle(nowPlaying);
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							// Update the seek bar
							updateSeekBar();

							updatePlayPauseButtons(true);

							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							break;
						// Paused keeps the last position on screen but makes it blink.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinker != null) {
								blinker.start();
							}

							break;
						case Stopped:
							// The seek bar may have been cleared by onStop, so it is looked up
							// again.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");

							updatePlayPauseButtons(false);

							if (blinker != null && currentTimeText != null) {
								blinker.stop();
								currentTimeText.setVisibility(View.VISIBLE);
							}
							// The title is cleared unless it already shows the no-track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Update the list items to reflect the new state
                    RecyclerView.Adapter a = trackList.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are skipped while seekBar is null.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String currentTitle = intent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; text arriving while stopped
                    // clears the title unless the placeholder is already shown.
                    if (currentTitle == null || currentTitle.length() == 0) {
                        currentTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        currentTitle = "";
                    }
                    setTrackTitle(currentTitle);
                } else if ("com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.lanrenex.deen.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			if ("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.lanrenex.deen.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Loaded and expanded results replace the activity playlist with the manager's current one
	 * while keeping the saved modes; a failed load falls back to expansion; an expansion error
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			// Switch based on the library action
			if ("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Look for a newer playlist that was just loaded
				boolean isMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// isMatch was computed before playlist is replaced, so it tells whether the
				// service held nothing or the previous list; only then is the new list handed to
				// the service below.
				Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode currentMode = loadShuffleMode();
				// The manager's static slot carries the loaded list; null leaves everything
				// unchanged.
				Playlist newPlaylist = Audio319153_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Got a new playlist, so update the items
					playlist = newPlaylist;
					// Saved preferences override the modes stored in the file.
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentMode;

					// Continue using the active track-list object but fix up the list-item items
					syncPlaylist(Audio319153.this, playlist);

					// Update the displayed list to reflect the change
					setupTrackList();

					// Update the repeat and shuffle modes
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// The loaded list, with the current modes, is written back to the file.
					savePlaylist();

					// Hand the new list to the service if it was playing the previous list
					if (isMatch) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Update to reflect new selected track
					updateSeekBar();
					// Restarts the blink when the service sits paused on this playlist.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Failed to load so try to expand the default playlist instead
				expandPlaylist();
			} else if ("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Look for a newer playlist that was just expanded
				boolean isMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// Same replacement as for a load, except that the list is not saved here, since
				// expandPlaylist already asked the manager to save after expanding, and the
				// refresh progress is hidden even when no list arrived.
				Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode currentMode = loadShuffleMode();
				Playlist newPlaylist = Audio319153_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Got a new playlist, so update the items
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentMode;

					// Continue using the active track-list object but fix up the list-item items
					syncPlaylist(Audio319153.this, playlist);

					// Update the displayed list to reflect the change
					setupTrackList();

					// Update the repeat and shuffle modes
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Hand the new list to the service if it was playing the previous list
					if (isMatch) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Stop the refresh animation
				hideRefreshAction();
			} else if ("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.lanrenex.deen.Audio319153.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws on an unknown STATUS string; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							// Hide the refresh icon
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
