/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * controls playback through a bound AudioService; download requests go to AudioCacheService.
 * Loading, expanding and saving the playlist are sent as intents to Audio319146_PlaylistManager.
 * PlaylistManagerReceiver handles that manager's broadcasts: it installs the new playlist and
 * passes it to the service. Playback changes arrive through AudioServiceReceiver broadcasts and
 * through progressUpdater, which polls the service once a second while it plays. Shuffle and
 * repeat modes are kept in shared preferences and applied to both the activity's playlist and the
 * service's playlist.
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

public class Audio319146 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnContextMenuListener {
	/**
	 * Both are created in onCreate. The adapter is attached later by refreshPlaylistAdapter, once
	 * a playlist exists, so getAdapter() can return null before then.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when showRefreshAction runs before the options menu has supplied refreshMenuItem.
	 * onCreateOptionsMenu then shows the progress action. Saved and restored with the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists, which are loaded from and saved to a JSON file by the playlist manager.
	 */
	private boolean needRefreshAction;

	private boolean retainingInstance;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When true, the playlist comes from the manager's JSON file instead of being built straight
	 * from resource arrays. onStop then saves it and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	private CacheDialogHelper listAdapterHolder;
	private CacheStatusTask cacheStatusTask;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Playlist playlist;
	/**
	 * True only between onServiceConnected and onStop or a disconnect. audioService may still hold
	 * an old reference while this is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection callback arrives. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	private PlayerType streamType = PlayerType.STREAM;
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on every blink tick, so the elapsed-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Hold a sound request while asynchronous dialogs, the permission prompt and the system
	 * settings screen run. The value -1 in both means no request is pending; every exit path
	 * resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Both start as the same placeholder until applyThemeColors works out the real colors from the
	 * toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * When true, playback starts at track 0 once both a playlist and the service are available.
	 * onServiceConnected and refreshPlaylistAdapter each clear it after acting.
	 */
	private boolean refreshPending;
	private int displayRotation = -1;
	/**
	 * The last text passed to setTrackTitle. It is kept even when no title view exists, so it
	 * survives recreation through the instance state.
	 */
	private String statusText;
	private int toolbarColor;
	/**
	 * A single Toast, created on first use and reused by showToast for every message.
	 */
	private Toast toast = null;

	private static AndromoActivity.AndromoHelper andromoHelper =
			new AndromoActivity.AndromoHelper();
	/**
	 * Links the activity to AudioService. On connect it reconciles the activity's playlist with
	 * the one the service holds, then refreshes the seek bar and the mode indicators.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries only a reference to the service, so the cast and get() assume the
			// service was bound through ServiceBinder.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService =
					(AudioService)binder.serviceReference.get();

			serviceBound = true;
			// Runs after audioService and serviceBound are set, because updateSeekBarState only
			// enables the bar when the service is playing this playlist.
			updateSeekBarState();

			AudioService.PlaybackState state = audioService.getPlaybackState();
			// Restarts the blink when the activity rebinds to a paused service, so the paused
			// state is shown the same way as when the Paused broadcast arrives.
			if (isPlayingCurrentPlaylist() && state == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives the activity's copy
				// without autoplay and with resumePosition reset to 0.
				if ((p == null) || (p.size() == 0)) {
					// Playlist was lost by service, so restore it
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// Adopting the service's instance puts both references on one object. Later
					// shuffle or index changes then reach the service without another setPlaylist
					// call.
					if (playlist.isSameAs(p)) {
						// Service holds a matching playlist, so use its instance
						playlist = p;

						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}

				// Runs only inside the playlist-and-service branch, so the pending start waits
				// until both exist.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// The indicators show the saved preference values, not the service's modes. Until
			// setPlaylistMode or setRepeatMode runs, the two can differ.
			Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here. audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};
	/**
	 * On connect it stores the cache service and asks it to queue the cache data file. A
	 * disconnect clears the flag and listAdapterHolder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService =
					(AudioCacheService)binder.serviceReference.get();

			cacheServiceBound = true;

			cacheService.queueCache("Audio319146_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			listAdapterHolder = null;
		}
	};
	private boolean cacheServiceBound;
	/**
	 * Each tick flips currentTimeView between visible and invisible. It is started on Paused and
	 * stopped on Stopped, Preparing and Playing. Those paths set the view back to VISIBLE so it is
	 * never left hidden.
	 */
	private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service for the current position, and reschedules itself 1000 ms later only while
	 * the service reports it is playing. A pause or stop therefore ends the loop without explicit
	 * removal.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0:00 instead of being
					// formatted.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Starts at -1 and is filled once in onCreate from AppColors.getThemeId. Share texts use it to
	 * look up the app name when a track has nothing to show.
	 */
	int defaultSourceId = -1;
	/**
	 * True while the track-info dialog (id 2) should be visible. It is saved across recreation,
	 * and the OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The URL of the last live stream whose metadata fetch returned nothing. isNewErrorHtml
	 * compares against it so the same stream is not fetched again. It is saved and restored with
	 * the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose details are being fetched. When it is non-null during saving, onCreate forces
	 * a fresh playlist load (max age 0) after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Example: title "T", album "A" and year "Y" give "T (A, Y)". Missing parts are skipped along
	 * with their commas, and for a web URL the URI is added after a space. Without a title, the
	 * URI alone is used, or "" if there is none. A non-empty result passes through the listening_to
	 * string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				nowPlaying = title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum =
						((album != null) && (album.length() > 0));
				boolean hasArtist =
						((artist != null) && (artist.length() > 0));
				boolean hasYear =
						((year != null) && (year.length() > 0));
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying +=
									", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// The title branch always leaves nowPlaying non-empty, so a shared URL is always
				// preceded by a space here.
				if (audioItem.shouldShareUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += audioItem.url;
				}
			}
			else {
				// Without a title, the URL is the whole text; a null or empty URL leaves the
				// result empty.
				String st = audioItem.url;
				if ((st == null) || (st.length() <= 0)) {
					st = "";
				}
				else {
					st = audioItem.url;
				}

				nowPlaying = st;
			}
		}

		if (nowPlaying.length() > 0)
			nowPlaying = getString(R.string.listening_to,nowPlaying);

		return nowPlaying;
	}

	/**
	 * Stores the request pair before checking permission, because the rationale dialog and
	 * onRequestPermissionsResult can only read them after asynchronous callbacks. Request codes 1,
	 * 2 and 3 become sound types 1, 2 and 4, which getSoundTypeName names as ringtone,
	 * notification sound and alarm sound.
	 */
	private void requestStoragePermissionForSound(int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = item;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shown when the user has already refused once. OK requests the permission with
				// the stored code; Cancel, another button or dismissal clears the pending pair.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio319146.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Example: the alarm context entry uses request code 3, which becomes type 4 here.
				// That is the same mapping onRequestPermissionsResult applies after a grant.
				case 1:
					setAsSound(item, 1);
					break;
				case 2:
					setAsSound(item, 2);
					break;
				case 3:
					setAsSound(item, 4);
					break;
				default:
					break;
			}

			// Cleared after the direct path as well, so a stale pair cannot be replayed by
			// onActivityResult.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, with maxAge in milliseconds.
	 * onCreate passes 0 while track info is involved and 86400000 (24 hours) otherwise.
	 * PlaylistManagerReceiver handles the LOADED and NOT_LOADED outcomes; NOT_LOADED falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylistFromFile(long maxAge) {
		Intent mediaIntent = new Intent("com.lanrenex.deen.Audio319146.PlaylistManager.action.LOAD",
				null, this,
				Audio319146_PlaylistManager.class);
		mediaIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME",
				"Audio319146_playlist.json");
		mediaIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(mediaIntent);
	}

	/**
	 * Fills the track-info fields for a stream and swaps the progress dialog (id 3) for the info
	 * dialog (id 2). The task reference is cleared at once; the dialog work is posted to the
	 * handler so it runs on the handler's thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String crlf = System.getProperty("line.separator");

					// Example: a stream titled "Radio" whose metadata song title is "Song" gets
					// the title "Radio", two line separators, then "Song". An empty song title
					// keeps just the stream title.
					if ((info != null) &&
							(info != ShoutcastInfo.empty())) {
						String infoName = info.getSongTitle();
						if (infoName.length() > 0) {
							trackInfoTitle = audioItem.title +
									crlf + crlf + info.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}

						// A non-zero status reads as online. Listener counts and bitrate follow,
						// one per line.
						trackInfoShoutcast = (info.status != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)) +
								crlf +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Streams have no artist, album or year, so those sections are blanked and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// Remembers a live stream that gave no metadata, so the next info request for
					// it goes straight to the empty dialog without another network fetch.
					if ((info == null || info == ShoutcastInfo.empty()) && audioItem.source.isLiveStream() && isNewErrorHtml(audioItem.url))
						lastBadHtml = audioItem.url;
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the current drawable with the active color. SEQUENTIAL (and any other
	 * mode) resets the drawable and uses the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode m) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (m) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the
	 * indicator, persists the mode and optionally shows a toast. Shuffling the activity's copy
	 * first lets the service's copy skip a second shuffle when it already has that order.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode m, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = m;

			if (m == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = m;

			if (m == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// Skips reshuffling when the service's playlist already matches the freshly
					// shuffled order. When both references point to one instance, it is therefore
					// not shuffled twice.
					if (!p.hasSameOrder(playlist)) {
						p.shuffle();
					}
				}
				else {
					p.shuffle();
				}
			}
		}

		updateShuffleIndicator(m);

		SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				// Saved under PLAYLIST_MODE with a synchronous commit. getSavedPlaylistMode reads
				// this key everywhere else.
				e.putString("PLAYLIST_MODE", m.name());
				e.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
	 * differ only in the active or inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode m) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (m) {
				case ONE_TRACK:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sends the mode to the service through its setter, sets it on the activity's playlist, then
	 * persists it under REPEAT_MODE for getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode m, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(m);
		}

		if (playlist != null) {
			playlist.repeatMode = m;
		}

		updateRepeatIndicator(m);

		SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("REPEAT_MODE", m.name());
				e.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Back or a tap
	 * outside goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);

		android.support.v7.app.AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * A playing state counts only when the service plays this activity's playlist; otherwise the
	 * play button shows. Exactly one of play and pause is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying) { isPlaying = isPlayingCurrentPlaylist(); }

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null URL counts as not new, so a live stream without a URL never starts a metadata fetch.
	 */
	private boolean isNewErrorHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then continues to the storage-permission step, or clears the pending pair
	 * if access is still missing.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int item) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = item;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lanrenex.deen"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its place. If the service holds
	 * a different list that is not the same as the loaded one, it returns without changing the
	 * service. Otherwise the current index carries over, the service's playback state is copied
	 * onto the loaded list, and the list is set with resumePosition 0.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// Callers assign the loaded list to playlist first, so this compares the service's
				// list with the loaded one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// The service's own index is kept when it still points at the item being
					// played. Otherwise the item is looked up in the loaded list, first as an item
					// and then by URL. Example: the service plays an item with no match as an item
					// that appears by URL at index 2, so the loaded list's current index becomes
					// 2.
					int i = servicePlaylist.getCurrentIndex();
					if ((i == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(i),
									audioService.getCurrentItem()))) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							i = loadedPlaylist.indexOf(audioItem);
							if (i == -1) {
								i = loadedPlaylist.indexOf(audioItem.url);
							}
						}
						else {
							i = -1;
						}
					}

					// An index of -1 or out of range leaves the loaded list's own current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(i)) {
						loadedPlaylist.setCurrentIndex(i);
					}
				}

				loadedPlaylist.playbackState =
						audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Null or empty text shows nothing. Otherwise the shared Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means the active color comes from the toolbar theme's control color; any other
	 * value is used as given. Without a toolbar theme, a -1 call keeps the previous active color.
	 * The inactive color is derived from the active one when a toolbar theme exists, otherwise it
	 * equals it.
	 */
	private void applyThemeColors(int withToolbar) {
		if (withToolbar == -1) {
			int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor =
						ThemeUtils.getControlColor(
								ThemeUtils.resolveTheme(this, themeId));
			}
		}
		else {
			activeColor = withToolbar;
		}

		inactiveColor = activeColor;

		int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId),
					activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start with the inactive tint. updateShuffleIndicator and
		// updateRepeatIndicator switch them to active when a mode is on.
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and a ringtone (type 1) only goes on a phone. Each failure shows
	 * its own long toast. On success SetRingtoneService is started with the item, the playlist
	 * folder and the type.
	 */
	private void setAsSound(int i, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selected = null;
				if (playlist.isValidIndex(i)) {
					selected = playlist.getItem(i);
				}

				if (selected != null) {
					if (selected.source.isLiveStream()) {
						// getSoundTypeName throws for types other than 1, 2 and 4, so callers must
						// pass only those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM",
								selected);
						intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the view once and caches it; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Negative positions are ignored. Any other row starts playback of that row through
	 * playTrackAt.
	 */
	@Override
	public void onItemClick(final int selectedPosition) {
		if (selectedPosition >= 0) {
			playTrackAt(selectedPosition);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Sets the activity's current index, hands the whole playlist to the service and starts its
	 * play action with TRACK_INDEX. The adapter lookup only confirms there is an item at that
	 * position. Without a bound service, it binds with the same play intent and the connection
	 * callback refreshes the UI.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(i);
		}

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			Intent intent =
					new Intent(audioService.getPlayAction(),
							null, this,
							audioService.getClass());
			intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", i);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBarState reload the title
			// from the service's now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBarState();
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String s = "Audio".toLowerCase() + "_event";

		return s;
	}

	/**
	 * Type numbers match those used by setAsSound: 4 alarm, 2 notification, 1 ringtone. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String s;

		switch (type) {
			case 4:
				s = getString(R.string.alarm_sound);
				break;
			case 2:
				s = getString(R.string.notification_sound);
				break;
			case 1:
				s = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return s;
	}

	/**
	 * statusText is recorded before the view lookup, so the text is kept for saving even when the
	 * layout has no title view.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Builds a playlist with the saved shuffle and repeat modes and hands it to the manager
	 * through its static setter. It then sends EXPAND with the resource arrays for files, titles,
	 * descriptions and types, asking for a save afterwards. The refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lanrenex.deen.Audio319146.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio319146_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.id =
				"Audio319146/playlist_800247_633959_319146";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode =
				getSavedPlaylistMode();
		expander.repeatMode =
				getSavedRepeatMode();
		expander.className = getClass().getName();

		Playlist p = expander.build();

		Audio319146_PlaylistManager.setLoadedPlaylist(p);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio319146_track_files);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio319146_track_titles);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio319146_track_descriptions);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio319146_track_types);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME",
				"Audio319146_playlist.json");
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time, otherwise swaps its playlist. It then scrolls to the row
	 * saved under listIndex. A pending refresh starts track 0 only if the service is stopped, or
	 * paused on a different list; a playing service is left alone.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this,
						this, this,
						playlist,
						R.layout.audio_list_row_audio319146));
			}
			else {
				PlaylistAdapter adapter =
						(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (refreshPending) {
				if (playlist != null) {
					if (audioService != null) {
						Playlist p = audioService.getPlaylist();
						boolean sameList = playlist.isSameAs(p);
						if (audioService.isStopped()) {
							playTrackAt(0);
						}
						else if (audioService.isPaused() && !sameList) {
							playTrackAt(0);
						}

						// Cleared only when the service exists, so onServiceConnected can still
						// act on the pending start if the service is not bound yet.
						refreshPending = false;
					}
				}
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as the default, so a missing key gives OFF. An unknown stored
	 * name makes valueOf throw. The playlist, service and OFF fallbacks apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode =
					Playlist.RepeatMode.valueOf(
							prefs.getString("REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getSavedPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			playlistMode =
					Playlist.ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, to the activity's own
	 * preferences. It also saves the playlist's playback state and current index. These are a
	 * different file from the shared AudioActivity preferences used for modes.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor e = prefs.edit();
				if (e != null) {
					e.putInt("listIndex", index);

					if (playlist != null) {
						e.putString("playerState", playlist.playbackState.name());
						e.putInt("currentTrack", playlist.getCurrentIndex());
					}

					e.commit();
				}
			}
		}
	}

	/**
	 * True only when the service and playlist both exist and the service's list is the same as
	 * this one. Most UI updates check this, so playback started from another list does not change
	 * this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return ((audioService != null) &&
				(playlist != null) &&
				(playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Before API 23 (M) this permission cannot be revoked at run time, so it is treated as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean b;

		TelephonyManager
				telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			b = true;
		}
		else {
			int phoneType =
					telephonyManager.getPhoneType();

			b = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return b;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets the flag so
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar each time because onStop clears it. The bar is enabled only while the
	 * service plays this playlist. When prepared, it sets max to the duration, shows position and
	 * total time, and starts progressUpdater if playing. Otherwise it shows position 0.
	 */
	private void updateSeekBarState() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					pos = audioService.getDuration();
					if (pos != -1) {
						setTotalTimeText(TimeFormatter.format(pos));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Drags from the user seek the service
				// only while this playlist is playing, but the time label always follows the
				// thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {

								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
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
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter and sends SAVE for the
	 * same JSON file that loadPlaylistFromFile reads.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.lanrenex.deen.Audio319146.PlaylistManager.action.SAVE",
						null, this,
						Audio319146_PlaylistManager.class);
		intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME",
				"Audio319146_playlist.json");
		Audio319146_PlaylistManager.setLoadedPlaylist(
				playlist);

		startService(intent);
	}

	/**
	 * Each menu item's id is the row position and its group id selects the action that
	 * onContextItemSelected runs. The groups are 6 for info, 1 for ringtone (phones only), 2 for
	 * notification, 3 for alarm and 4 for share. An invalid position adds no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int selectedPosition) {
		if ((playlist != null) && (playlist.isValidIndex(selectedPosition))) {
			AudioItem item = playlist.getItem(selectedPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, selectedPosition, 0,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((showRingtoneOption) && (hasTelephony())) {
				menu.add(1, selectedPosition, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(2, selectedPosition, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, selectedPosition, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(4, selectedPosition, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio319146_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If access is now allowed and a
	 * request is pending, it continues to the storage-permission step with the stored pair;
	 * otherwise the pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) &&
						(pendingRingtoneType != -1)) {
					requestStoragePermissionForSound(pendingRequestCode,
							pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play hands the playlist to the service and plays its current
	 * index, or 0 without a playlist. Pause and stop only send service actions. Previous and next
	 * go through the service when it plays this list; otherwise they only move the activity's
	 * current index and redraw the list, without sound.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent =
							new Intent(audioService.getPlayAction(),
									null, this,
									audioService.getClass());
					intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getPauseAction(),
									null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent =
							new Intent(audioService.getPreviousAction(),
									null, this,
									audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent =
							new Intent(audioService.getNextAction(),
									null, this,
									audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, starting from the saved preference rather
				// than the playlist's field.
				Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the saved
				// preference.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
	 * The item id is the row position set in onCreateContextMenu; -1 goes to the base class.
	 * Groups 1 to 3 set sounds after the write-settings and storage checks. Group 4 shares. Group
	 * 6 opens the progress dialog whose preparation starts the info fetch. Groups 11 to 19 handle
	 * downloads, playback and cache entries. Unknown groups return the base class result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled;
		int selected = menuItem.getItemId();
		if (selected != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					// For each sound group, write-settings access is checked before storage, so
					// the storage prompt only appears once settings can be written.
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(1, selected);
						} else {
							requestWriteSettingsPermission(1, selected);
						}
					}
					break;
				case 2:
					if (showNotificationOption) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(2, selected);
						} else {
							requestWriteSettingsPermission(2, selected);
						}
					}
					break;
				case 3:
					if (showAlarmOption) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(3, selected);
						} else {
							requestWriteSettingsPermission(3, selected);
						}
					}
					break;
				case 4:
					if (showShareOption) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem item = playlist.getItem(selected);
							if (item != null) {
								String nowPlaying =
										getNowPlayingText(item);
								// An item that yields no text is shared as "listening to" plus the
								// app name.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											AppColors.getAppName(this, defaultSourceId));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(selected);
						if (item != null) {
							item.source.isLiveStream();

							trackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selected);
						if (audioItem != null) {
							String uri = audioItem.url;

							// Only cacheable items that are not live streams are downloaded. Group
							// 11 asks for autoplay, while group 12 downloads without it. Without a
							// cache service instance, the request goes as a DOWNLOAD intent.
							if ((audioItem.isCacheable()) &&
									(!audioItem.source.isLiveStream())) {
								if (cacheService != null) {
									cacheService.startDownload(uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.lanrenex.deen.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.lanrenex.deen.extra.FROM_URI", uri);
									intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selected);
						if (audioItem != null) {
							String uri = audioItem.url;

							if ((audioItem.isCacheable()) &&
									(!audioItem.source.isLiveStream())) {
								if (cacheService != null) {
									cacheService.startDownload(uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.lanrenex.deen.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.lanrenex.deen.extra.FROM_URI", uri);
									intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem item = playlist.getItem(selected);
							if (item != null) {
								cacheService.cancelDownload(item.url);
							}
						}
					}
					break;
				case 14:
					playTrackAt(selected);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(selected);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null) {
						boolean play = false;
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(selected)) {
									play = true;
								}
							}
						}

						// Pause (16) and stop (17) act only when the row is the current track of
						// the list the service is playing. Other rows are ignored.
						if (play) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null) {
						boolean stop = false;
						if (playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(selected)) {
									stop = true;
								}
							}
						}

						if (stop) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean removed = false;
							// For the current track of the playing list, the service also seeks to
							// 0. Both branches reset the cached progress for the row's URI, and
							// the list redraws only if something changed.
							if (playlist.isSameAs(audioService.getPlaylist())
									&& playlist.isCurrentIndex(selected)) {
								removed = true;
								audioService.resumePosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);

								if (cacheService != null) {
									String uri = playlist.getUri(selected);
									cacheService.setItemProgress(uri, 0);
								}
							} else if (cacheService != null) {
								String uri = playlist.getUri(selected);
								cacheService.setItemProgress(uri, 0);
								removed = true;
							}

							if (removed) {
								RecyclerView.Adapter adapter =
										recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selected);
						if (audioItem != null) {
							String uri = audioItem.url;

							// Deletes the cached file directly when the cache service instance is
							// set, otherwise sends a DELETE intent with the URI.
							if (cacheService != null) {
								cacheService.deleteItem(uri);
							} else {
								Intent intent = new Intent(
										"com.lanrenex.deen.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.lanrenex.deen.extra.FROM_URI", uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Inflates the music controls, wires the buttons and sets up the list, then restores saved
	 * state. It then chooses where the playlist comes from: a manager load for expandable lists, a
	 * direct build from resource arrays otherwise, or waiting for an ongoing manager load. Theme
	 * colors are applied last, after the views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio319146_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 keeps the layout's own ids, so the later findViewById calls for
			// play, pause and the other controls still find them.
			viewStub.setInflatedId(-1);
			View controlView = viewStub.inflate();
			if (controlView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView =
				(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultSourceId == -1) {
			defaultSourceId = AppColors.getThemeId(this);
		}

		boolean needsTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the track-info fields saved by onSaveInstanceState, using the same keys, so
			// dialog 2 can be rebuilt.
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =
					savedInstanceState.getString("LastBad7Html");

			// A saved item means a metadata fetch was still running, so the playlist load below
			// uses max age 0.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needsTrackInfo = true;
			}

			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// Skipped while the manager is already loading, so a recreated activity waits for that
		// broadcast instead of starting a second load.
		if (!Audio319146_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Audio319146_track_types,
							R.array.Audio319146_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFromFile((showingTrackInfo ||
						(needsTrackInfo)) ? 0 : 86400000L);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.id =
						"Audio319146/playlist_800247_633959_319146";
				Playlist.PlaylistExpander built =
						expander.addTracks(this,
								R.array.Audio319146_track_files,
								R.array.Audio319146_track_titles,
								R.array.Audio319146_track_descriptions,
								R.array.Audio319146_track_types);
				// This direct build gets the saved modes, just like the lists built by
				// expandPlaylist.
				built.updateMode = Playlist.UpdateMode.AUTOMATIC;
				built.shuffleMode =
						getSavedPlaylistMode();
				built.repeatMode =
						getSavedRepeatMode();
				built.className = getClass().getName();

				playlist = built.build();

				refreshPlaylistAdapter();
			}
		}
		else {
			// After recreation the flags come from the saved state. Only a fresh start recomputes
			// expandability here.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio319146_track_types,
								R.array.Audio319146_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio319146_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout =
				(LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager =
				(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info through one inflated trackInfoView that onPrepareDialog fills;
	 * closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling
	 * it cancels the task and removes the dialog, so the next showDialog(3) builds and prepares it
	 * afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				LayoutInflater inflater =
						LayoutInflater.from(this);
				trackInfoView =
						inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this);

				dialog = builder.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				final ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * The share item is shown as an action or removed. The refresh item is kept only when
	 * needRefreshAction is set, and its progress is shown if requested before the menu existed.
	 * Otherwise refreshMenuItem is cleared so show and hide do nothing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

		return handled;
	}

	/**
	 * Cancels any metadata task, stops the blink and drops the service reference. Unbinding and
	 * unregistering receivers already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		audioService = null;
	}

	/**
	 * Refresh saves the scroll position and re-expands the playlist. The repeat entries act only
	 * when a playlist exists. Stop is marked handled even without a service. Unhandled items go to
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		final int itemId = menuItem.getItemId();
		switch (itemId) {
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String nowPlaying = "";
				// Prefers the service's now-playing text while the service is prepared, whatever
				// list it plays, skipping the no_track placeholder. A shareable URL is appended.
				// Without a prepared service, the playlist's current item goes through
				// getNowPlayingText; with neither, the app name is used.
				if ((audioService != null) && (audioService.isPrepared())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							(!title.equals(getString(R.string.no_track)))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentTrack = audioService.getCurrentItem();
					if ((currentTrack != null) && (currentTrack.shouldShareUrl())) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += currentTrack.url;
					}
				}
				else if (playlist != null) {
					int i = playlist.getCurrentIndex();
					if (i != -1) {
						nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, defaultSourceId));
				}

				Intent intent =
						new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}

		handled = (handled) ? handled : super.onOptionsItemSelected(menuItem);

		return handled;
	}

	/**
	 * Saves the list position and current track whenever the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackPosition();

		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section shows its heading, divider and text only when its field is
	 * non-empty, and hides all three otherwise. For dialog 3, it starts the fetch for
	 * trackInfoItem. Live streams use StreamInfoTask unless the URL already gave no data, assets
	 * use AssetInfoTask, and others use UrlInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View v =
						trackInfoView.findViewById(R.id.artist_heading);
				View vv =
						trackInfoView.findViewById(R.id.artist_line);
				TextView infoText =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoArtist);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (vv != null) {
						vv.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				vv = trackInfoView.findViewById(R.id.album_line);
				infoText =
						(TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoAlbum);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (vv != null) {
						vv.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				vv = trackInfoView.findViewById(R.id.year_line);
				infoText =
						(TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoYear);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (vv != null) {
						vv.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				vv = trackInfoView.findViewById(R.id.shoutcast_line);
				infoText =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoShoutcast);
						infoText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (vv != null) {
						vv.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				vv = trackInfoView.findViewById(R.id.description_line);
				infoText =
						(TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}

					if (vv != null) {
						vv.setVisibility(View.VISIBLE);
					}

					if (infoText != null) {
						infoText.setText(trackInfoDescription);
						infoText.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so the scroll runs after the description is laid out;
							// scrolling before that could not reach the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}

					if (vv != null) {
						vv.setVisibility(View.GONE);
					}

					if (infoText != null) {
						infoText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// A live stream already known to give no metadata goes straight to showTrackInfo
				// with empty info, without a network call.
				if (audioItem.source.isLiveStream()) {
					if (isNewErrorHtml(audioItem.url)) {
						trackInfoItem = audioItem;
						StreamInfoTask task =
								new StreamInfoTask(
										new StreamInfoTask.TaskListener() {
											@Override
											public void onTaskCompleted(ShoutcastInfo info) {
												showTrackInfo(
														audioItem, info);
											}
											@Override
											public void onFailed() {
												if (handler != null) {
													handler.post(new Runnable() {
														@Override
														public void run() {
															showTrackInfo(
																	audioItem, ShoutcastInfo.empty());
														}
													});
												}
											}
											@Override
											public void onCanceled() {
												trackInfoTask = null;
												trackInfoItem = null;

												removeDialog(3);
											}
										});
						trackInfoTask = task;

						task.execute(audioItem.url);
					}
					else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else {
					trackInfoItem = audioItem;
					TrackInfoTask.TaskListener listener =
							new TrackInfoTask.TaskListener() {
								@Override
								public void onTaskCompleted(TrackMetadata trackInfo) {
									trackInfoTask = null;
									trackInfoItem = null;

									if (trackInfo != null) {
										trackInfoTitle =
												trackInfo.title;
										trackInfoArtist =
												trackInfo.artist;
										trackInfoAlbum =
												trackInfo.album;
										trackInfoYear =
												trackInfo.year;
										trackInfoDescription =
												trackInfo.description;
										trackInfoShoutcast = "";
									}

									removeDialog(3);
									showingTrackInfo = true;
									showDialog(2);
								}
								@Override
								public void onFailed() {
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												trackInfoTask = null;
												trackInfoItem = null;

												removeDialog(3);
												trackInfoTitle = null;
												trackInfoArtist = null;
												trackInfoAlbum = null;
												trackInfoYear = null;
												trackInfoDescription = null;
												trackInfoShoutcast = null;

												showingTrackInfo = true;
												showDialog(2);
											}
										});
									}
								}
								@Override
								public void onCanceled() {
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												trackInfoTask = null;
												trackInfoItem = null;

												removeDialog(3);
											}
										});
									}
								}
							};

					// Assets are opened relative to the playlist folder. Example: folder "audio"
					// and URL "a.mp3" open "audio/a.mp3", while a null or empty folder opens
					// "a.mp3". If opening fails, the same empty dialog as a failed fetch is shown.
					if (audioItem.isAsset()) {
						AssetInfoTask task =
								new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String assetPath = audioItem.url;
							String assetFolder =
									(playlist != null ? playlist.folder : null);
							if (assetFolder != null) {
								if (!"".equals(assetFolder)) {
									assetPath = assetFolder +
											"/" + assetPath;
								}
							}

							AssetFileDescriptor assetDescriptor = getAssets().openFd(assetPath);

							task.execute(assetDescriptor);
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = null;
										trackInfoArtist = null;
										trackInfoAlbum = null;
										trackInfoYear = null;
										trackInfoDescription = null;
										trackInfoShoutcast = null;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						UrlInfoTask urlInfoTask =
								new UrlInfoTask(listener);
						trackInfoTask = urlInfoTask;

						urlInfoTask.execute(audioItem.url);
					}
				}
			}
			else {
				// Nothing to fetch, so the progress dialog is removed on the next handler turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is prepared. An unknown repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId =
						(getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Codes 1, 2 and 3 map to sound types 1, 2 and 4 using the stored row index. An empty result
	 * array means the request was cancelled. The pending pair is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 1);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For expandable lists, the manager's stored status decides what happens: EXPANDED re-expands
	 * and SAVED reloads the file if it is under 24 hours old. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onRestart();

			PlaylistStatus playlistStatus =
					Audio319146_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The flag is set here when the activity is recreated for a configuration change; onPause
	 * resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is read live from its
	 * scroll view only while the info dialog is showing; otherwise no offset is written and
	 * onCreate's default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Binds to AudioService with the START action unless already bound or binding. It registers
	 * the service, ringtone and playlist-manager receivers only if not already registered. onStop
	 * unregisters and clears them, so each start registers a fresh set.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent playerIntent =
					new Intent("com.lanrenex.deen.audio.action.START",
							null, this,
							AudioService.class);
			playerIntent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.lanrenex.deen.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanrenex.deen.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanrenex.deen.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanrenex.deen.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lanrenex.deen.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBarState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. It cancels the cache
	 * status task, unbinds the service and unregisters all three receivers. Cached views are
	 * dropped so the next start looks them up again, and the refresh progress is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio319146_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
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

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged. The body text color then becomes
	 * the active color, and -1 there makes applyThemeColors use the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRGB, int bodyTextColor) {
		if (swatchRGB != -1) {
			toolbarColor = swatchRGB;

			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this activity's playlist. STATE_CHANGED
	 * updates buttons, time, blink and title for the new state and redraws the list.
	 * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
					intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// A stop clears the title unless it already shows the no_track text.
							if ((statusText != null) &&
									(!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBarState();
							updatePlayPauseButtons(true);
							if ((blinkTimer != null) && (currentTimeView != null)) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
				}
				else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText =
							intent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, any other text is
					// blanked unless the title already shows no_track.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							AudioService.PlaybackState s =
									audioService.getPlaybackState();

							if ((s != null) && (s == AudioService.PlaybackState.Stopped)) {
								if ((statusText != null) &&
										(!statusText.equals(getString(R.string.no_track)))) {
									nowPlayingText = "";
								}
							}
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.lanrenex.deen.broadcast.ERROR".equals(action)) {
					String errorText =
							intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.lanrenex.deen.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Installs playlists delivered by the manager. LOADED and EXPANDED both apply the saved modes,
	 * pass the list to applyLoadedPlaylist, refresh the list and indicators, and give the list to
	 * the service when it matched. LOADED also saves the list, while EXPANDED hides the refresh
	 * progress. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service's list with
				// the old activity list. A service with no list also counts as matching.
				boolean playingMatches =
						((audioService != null) && ((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode =
						getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getSavedPlaylistMode();

				Playlist p = Audio319146_PlaylistManager.getLoadedPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					Playlist.ShuffleMode shuffleMode1 = getSavedPlaylistMode();
					updateShuffleIndicator(shuffleMode1);
					Playlist.RepeatMode repeatMode1 = getSavedRepeatMode();
					updateRepeatIndicator(repeatMode1);

					savePlaylist();

					if (playingMatches) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updateSeekBarState();
					if ((audioService != null) && (isPlayingCurrentPlaylist())) {
						AudioService.PlaybackState state =
								audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingMatches =
						((audioService != null) && ((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().isSameAs(playlist))));

				Playlist.RepeatMode repeatMode =
						getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode =
						getSavedPlaylistMode();

				Playlist p = Audio319146_PlaylistManager.getLoadedPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					Playlist.ShuffleMode shuffleMode1 = getSavedPlaylistMode();
					updateShuffleIndicator(shuffleMode1);
					Playlist.RepeatMode repeatMode1 = getSavedRepeatMode();
					updateRepeatIndicator(repeatMode1);

					if (playingMatches) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if ("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.lanrenex.deen.Audio319146.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName =
						intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING hides the refresh progress. An unknown status name makes
				// valueOf throw.
				if (statusName != null) {
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings cache entries into line with the files on disk and with playback. owner must be set
	 * before execute, since doInBackground reads through it unchecked. The result is true when any
	 * entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio319146 owner;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean done = false;

			if ((owner.playlist != null) &&
					(owner.cacheService != null)) {
				boolean storageAvailable =
						CacheSettings.isStorageWritable();
				boolean cacheAllAudio =
						CacheSettings.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean playing =
							owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in, and the
					// playing branches below check playing before using it.
					AudioItem currentItem = (playing) ?
							owner.audioService.getCurrentItem() : AudioItem.empty();

					int n =
							owner.playlist.size();
					for (int i = 0; i < n; ++i) {
						// Checked before each item, so cancelling in onStop stops the loop between
						// items.
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentItem =
									audioItem.isSameAs(currentItem);

							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem =
										owner.cacheService.getItem(uri);

								if (cacheItem.cached) {
									boolean exists = false;

									if (storageAvailable) {
										if (owner.cacheService != null) {
											if (uri != null) {
												if (uri.length() > 0) {
													String path = owner.cacheService.getPath(uri);
													File file = new File(path);
													exists = file.exists();
												}
											}
										}
									}

									// A downloaded entry whose file can't be reached is no longer downloaded
									if (!exists) {
										done = true;
										owner.cacheService.setItemFlag(uri, false);
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries for cacheable items that
								// are not live streams start downloading, without autoplay.
								if ((cacheAllAudio) && (state == CacheItem.CacheState.QUEUED)) {
									if ((audioItem.isCacheable()) && (!audioItem.source.isLiveStream())) {
										owner.cacheService.startDownload(audioItem.url, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) ||
										(state == CacheItem.CacheState.STREAMING)) {
									// An entry marked playing or streaming is set to STOPPED
									// unless it is the current item of the list the service plays.
									if (playing) {
										if (!isCurrentItem) {
											done = true;
											owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
										}
									}
									else {
										done = true;
										owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									}
								}
							}

							// The current item's entry then takes the service's state: STREAMING
							// or PLAYING while playing, or PAUSED. A stopped service leaves the
							// entry as it is.
							if (playing) {
								if (isCurrentItem) {
									if (owner.audioService.isPlaying()) {
										if (owner.audioService.isStreaming()) {
											done = true;
											owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
										}
										else {
											done = true;
											owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
										}
									}
									else if (owner.audioService.isPaused()) {
										done = true;
										owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									}
								}
							}
						}
					}
				}
				else {
					// Without a bound service, only the missing-file check runs.
					int n = owner.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;

							if (owner.cacheService.hasItem(uri)) {
								CacheItem cacheItem =
										owner.cacheService.getItem(uri);

								if (cacheItem.cached) {
									boolean exists = false;

									if (storageAvailable) {
										if (owner.cacheService != null) {
											if (uri != null) {
												if (uri.length() > 0) {
													String path = owner.cacheService.getPath(uri);
													File file = new File(path);
													exists = file.exists();
												}
											}
										}
									}

									if (!exists) {
										done = true;
										owner.cacheService.setItemFlag(uri, false);
									}
								}
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
					AudioCacheService service =
							this.owner.cacheService;
				}
			}

			return new Boolean(done);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean done = (Boolean) result;
			if (!isCancelled()) {
				if ((done) && (this.owner.recyclerView != null)) {
					RecyclerView.Adapter adapter =
							this.owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

}
