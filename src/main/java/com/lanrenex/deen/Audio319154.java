/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and mirrors the service's state in the play/pause buttons, seek bar, time
 * labels and shuffle/repeat indicators. The playlist is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by Audio319154_PlaylistManager, which reports
 * back by broadcast to PlaylistManagerReceiver; AudioServiceReceiver handles the playback
 * broadcasts. onStart binds the player service and registers the receivers, and onStop undoes
 * both, so service broadcasts reach the screen only between those calls. Shuffle and repeat modes
 * live in the shared preferences file com.lanrenex.deen.AudioActivity and are reapplied to each
 * playlist the activity adopts. The row context menu sets ringtones through a write-settings and
 * storage permission chain, shares a track, or fetches track details into a dialog.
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.ViewGroup;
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * context-menu listener, so row taps arrive in onItemClick and row menus are built in
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio319154 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    private static final String EVENT_CATEGORY_NAME = "Audio";
    private static final String EVENT_NAME_SUFFIX = "_event";
    /**
     * Ids for the managed dialogs. onCreateDialog switches on the same values written as the
     * literals 2 and 3, so changing one here means changing it there too.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three codes are the permission request codes, the context menu group ids added in
     * onCreateContextMenu and the cases of onRequestPermissionsResult. requestRingtonePermission
     * maps them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE_FILE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_FILE_PERMISSION = 2;
    private static final int REQUEST_ALARM_FILE_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult resumes the ringtone flow only for this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static boolean sLoggingEnabled = true;
    /**
     * Shared by every instance; isParentReachable passes it this activity and the string material.
     */
    private static AndromoActivity.AndromoHelper sParentChecker = new AndromoActivity.AndromoHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private Audio319154.AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Audio319154.SetRingtoneReceiver ringtoneReceiver;
    private Audio319154.PlaylistManagerReceiver playlistReceiver;
    private Audio319154.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of DIALOG_TRACK_INFO. showTrackInfo fills them, onPrepareDialog copies them into
     * trackInfoView, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value tells onPrepareDialog for
     * DIALOG_GETTING_TRACK_INFO to start a lookup; showTrackInfo and the cancel paths clear it,
     * and it is saved as GettingTrackInfo so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL, or the string passed to setBad7Html, for which a lookup gave no info.
     * isNewBadHtml compares against it so the same URL is shown with empty info instead of being
     * queried again. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastErrorHtml;
    /**
     * True when Playlist.isExpandable reports the track arrays as expandable. It decides between
     * loading from file and building in place, and gates the save in onStop and the refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are ready;
     * onServiceConnected and setupPlaylistAdapter consume and reset it. onCreate always sets it
     * false.
     */
    private boolean pendingAutoplay;
    private boolean stateRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * sees it and expands the item once it is found.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the refresh menu item is kept; false makes onCreateOptionsMenu remove it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. It is saved so a recreated activity
     * knows, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheDialogHelper playlistSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors.getThemeId, and the share
     * fallbacks pass it to AppColors.getAppName.
     */
    int themeId;
    /**
     * Context-menu group (1, 2 or 3) and playlist position held while the permission dialogs and
     * the settings screen are in progress; the position is kept in pendingRingtoneType. -1 in
     * either means nothing is pending, and every exit path of the flow resets both.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Tint colors for the controls; both keep this initial value unless applyThemeColors assigns
     * them. primaryColor marks active controls and secondaryColor inactive shuffle and repeat
     * indicators.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceConnected follows the player ServiceConnection callbacks; serviceBindRequested
     * records that bindService was called and not yet undone. onStart binds only when both are
     * false and onStop unbinds when either is true, so each bind is matched by one unbind.
     */
    private boolean serviceConnected;
    private boolean serviceBindRequested;
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    /**
     * Toggled on each blinker tick: when true the tick shows the current time, when false it hides
     * it.
     */
    private boolean blinkOn;
    /**
     * Created on the thread that constructs the activity; showTrackInfo and the asset-failure path
     * post their dialog work to it.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int screenRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTask blinker;
    private Runnable progressUpdater;

    public Audio319154() {
        this.themeId = -1;
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceConnected = false;
        this.serviceBindRequested = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.screenRotation = -1;

        // Player service connection. On connect it takes the service, refreshes the seek bar,
        // resumes blinking when this playlist is paused, reconciles the two playlists and applies
        // a pending autoplay, then redraws the shuffle and repeat indicators from the saved modes.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder must be a ServiceBinder or the cast throws; the service is read from
                // its serviceReference.
                audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
                serviceConnected = true;
                updateSeekBar();
                // A paused service on this playlist means the current time should blink, matching
                // what the Paused broadcast does.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist receives this activity's playlist with
                    // resume position 0 and autoplay off, so nothing starts playing until a track
                    // is chosen.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds the same playlist, the activity adopts
                        // the service's instance and points the adapter at it, so the current
                        // index and playback state shown in rows come from the service. A
                        // different playlist in the service is left untouched.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Autoplay needs a playlist; with playlist null the flag survives here until
                    // setupPlaylistAdapter handles it.
                    if (pendingAutoplay) {
                        playTrackAt(0);
                        pendingAutoplay = false;
                    }
                }
                // The indicators follow the saved preferences, not the modes the service reports.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its reference, and the next onStart
                // binds again when serviceBindRequested is also false.
                serviceConnected = false;
            }
        };

        // Cache service connection: on connect it keeps the service and asks it to queue
        // Audio319154_cache.dat; on disconnect it clears cacheBound and playlistSource.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
                cacheBound = true;
                cacheService.queueCache("Audio319154_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                playlistSource = null;
            }
        };
        // Blinks the current time while playback is paused
        this.blinker = new BlinkTask(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }

            }
        });
        // Polls the service once a second while it plays: each run copies the position into the
        // seek bar and current-time label, then reposts itself through seekBar.postDelayed. When
        // isPlaying turns false the chain ends, and updateSeekBar starts it again later. A
        // position of -1 is shown as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }

                    }
                }
            }
        };
    }

    /**
     * Builds the share line for an item. A title with details gives, for example, title "Intro",
     * artist "A", album "B" → "Intro (A, B)", and album "B" alone → "Intro (B)". An empty title
     * falls back to the URL alone and a null item to an empty string. Non-empty results are
     * wrapped by the listening_to resource.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Details join in the fixed order artist, album, year with comma-space
                    // separators, so artist A and year Y give Intro (A, Y).
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                // The URL follows the details after one space: title Intro, artist A and a
                // shareable URL u give Intro (A) u.
                if (item.shouldShareUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            }
        }

        return text.length() == 0 ? "" : this.getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow, after write-settings access. It stores the group code and
     * position, then, if external-storage write access is missing, either explains why through
     * showPermissionDialog or asks directly, and onRequestPermissionsResult finishes those paths.
     * With access already granted it sets the sound at once and clears the pending values.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        // checkSelfPermission returns 0 for PackageManager.PERMISSION_GRANTED, so any other value
        // means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the stored code, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio319154.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }

                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Maps the group code to a RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            // Any other code sets nothing but still clears the pending values below.
            switch (requestCode) {
                case REQUEST_RINGTONE_FILE_PERMISSION:
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_FILE_PERMISSION:
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_FILE_PERMISSION:
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load Audio319154_playlist.json, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The
     * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.lanrenex.deen.Audio319154.PlaylistManager.action.LOAD", null, this,
                Audio319154_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319154_playlist.json");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Last step of a track-info lookup, called from the info tasks' listeners and from
     * onPrepareDialog. It clears the task and pending item at once, then on the handler removes
     * the progress dialog, fills the trackInfo fields and shows DIALOG_TRACK_INFO. With Shoutcast
     * info the title gains the stream's song title after a blank line, and a status block lists
     * online state, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Emptiness is tested by comparing references with the value
                    // ShoutcastInfo.empty() returns; a null or empty info leaves only the item
                    // title and description.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status is shown as online and zero as offline.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + lineSeparator + getString(
                                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(
                                R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(
                                R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(
                                R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream that yielded no info has its URL remembered, so the next
                    // request for it skips the lookup; isNewBadHtml keeps the field from being
                    // rewritten with the same URL.
                    if ((info == null || info == ShoutcastInfo.empty()) && item.source.isLiveStream() && isNewBadHtml(item.url))
                        lastErrorHtml = item.url;
                }
            });
        }

    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's, redraws the
     * indicator, persists the mode under PLAYLIST_MODE and toasts a non-empty message. Switching
     * to SHUFFLE reorders the activity's playlist first; the service copy is then reshuffled only
     * when hasSameOrder says it does not already match, which avoids a second reorder when both
     * share one order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        // Every break out of this block skips the service reshuffle and falls through to the
        // indicator update and the preference write.
        label67:
        {
            if (audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    servicePlaylist.shuffleMode = mode;
                    // SEQUENTIAL only changes the mode field; the current order of either playlist
                    // is not undone here.
                    if (mode != Playlist.ShuffleMode.SHUFFLE) {
                        break label67;
                    }

                    boolean noPlaylist;
                    if (playlist == null) {
                        noPlaylist = true;
                    } else {
                        noPlaylist = false;
                    }

                    if (!noPlaylist && servicePlaylist.hasSameOrder(playlist)) {
                        break label67;
                    }

                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.lanrenex.deen.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so getSavedShuffleMode and onPrepareOptionsMenu
                // see the new value afterwards.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and use secondaryColor. Without the indicator view nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Resources resources = this.getResources();
                    Drawable sequentialIcon = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(sequentialIcon);
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Resources resources2 = this.getResources();
                    Drawable defaultIcon = resources2.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(defaultIcon);
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, redraws the indicator,
     * saves the mode under REPEAT_MODE and toasts a non-empty message. Unlike shuffle, the service
     * is told through setRepeatMode rather than by editing its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.lanrenex.deen.AudioActivity", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor and ALL_TRACKS the plain icon in primaryColor, so icon and tint together
     * distinguish the three states.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    Drawable offIcon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(offIcon);
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable oneTrackIcon = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(oneTrackIcon);
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable allTracksIcon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(allTracksIcon);
                    // The next setColorFilter replaces this filter, so ALL_TRACKS ends up tinted
                    // with primaryColor using SRC_IN.
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable defaultIcon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(defaultIcon);
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Derives the two control colors and tints the player controls. A color of -1 resolves
     * primaryColor from the toolbar_theme attribute's control color; any other value is used as
     * given. secondaryColor is the theme's inactive variant of primaryColor, or primaryColor
     * itself when that attribute resolves to 0. onCreate calls this with -1 and
     * onToolbarSwatchReady with the swatch foreground.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            this.primaryColor = color;
        }

        // Starting from primaryColor keeps secondaryColor defined even without a toolbar theme.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.primaryColor);
        }

        ImageView buttonPlay = (ImageView) this.findViewById(R.id.play);
        ImageView buttonPause;
        TextView view;
        ImageView buttonPrev;
        ImageView buttonNext;
        ImageView indicatorShuffle;
        ImageView indicatorRepeat;
        TextView view2;
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonPause = (ImageView) this.findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView) this.findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(this.primaryColor);
        }

        view2 = (TextView) this.findViewById(R.id.time_current);
        if (view2 != null) {
            view2.setTextColor(this.primaryColor);
        }

        buttonPrev = (ImageView) this.findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonNext = (ImageView) this.findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the inactive color here whatever the current mode;
        // updateShuffleIndicator and updateRepeatIndicator apply the mode-specific tint.
        indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv1 = (TextView) this.findViewById(R.id.time_total);
        if (tv1 != null) {
            tv1.setTextColor(this.primaryColor);
        }

    }

    /**
     * True for any non-null URL other than the one last recorded. Example: with lastErrorHtml
     * equal to u, isNewBadHtml(u) is false and the track info is shown with empty Shoutcast data
     * at once; a null URL also gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastErrorHtml);
    }

    /**
     * True only when the cache service is connected, the URL is non-empty and the file at the
     * cache service's path for it exists. CacheSyncTask uses it to decide whether a cached entry
     * is kept.
     */
    private boolean isCachedFileOnDisk(String url) {
        return this.cacheService != null && url != null && url.length() > 0
                && new File(this.cacheService.getPath(url)).exists();
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track. If
     * the service's playlist is neither equal to the activity's old one nor the same list as the
     * new one, the service is playing something else and is left alone. Otherwise the current
     * index is carried over, the playback state copied, and the new playlist replaces the
     * service's with resume position 0. A null service playlist is replaced directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item there matches
                    // getCurrentItem; otherwise the current item is looked up in the new playlist,
                    // first as an item and then by URL. Example: the service reports index -1
                    // while playing X and the reloaded list holds X at 2, so the new playlist's
                    // current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index as it was built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Builds a two-button alert; OK and Cancel share clickListener, which tells them apart by its
     * which argument, while back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog.Builder messageBuilder = builder.setMessage(message);
        android.support.v7.app.AlertDialog.Builder positiveBuilder = messageBuilder.setPositiveButton(android.R.string.ok, clickListener);
        android.support.v7.app.AlertDialog.Builder negativeBuilder = positiveBuilder.setNegativeButton(android.R.string.cancel, clickListener);
        negativeBuilder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service holds
     * this playlist, play in every other case. The views are looked up lazily and cached in the
     * fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * First step of the ringtone flow when the app may not change system settings. It stores the
     * group code and position and asks the user; OK opens the system write-settings screen for
     * this package, and onActivityResult continues with requestRingtonePermission if access was
     * granted. Cancel, back or any other button clear the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lanrenex.deen"));
                                Audio319154.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode stay silent
     * when called with a null message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Looks up the total-time label once and caches it; nothing happens while the view is missing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }

    }

    /**
     * ringtoneType is a ringtone, notification or alarm type, the only values getRingtoneTypeName
     * accepts; it throws for anything else. The checks run in this order: external storage
     * mounted, playlist present, valid position, non-live item, then telephony for a ringtone.
     * Each failure shows a long toast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                boolean validIndex = false;
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    validIndex = true;
                }

                if (validIndex) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (this.isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent;
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * True when a TelephonyManager exists and reports a phone type other than PHONE_TYPE_NONE, and
     * also when the lookup returns null. It gates both the ringtone menu entry and setting a
     * ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the ringtone, notification and alarm types are valid; anything else throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Expands the refresh item's action view to show work in progress. Before onCreateOptionsMenu
     * has found the item it only sets progressWhenActionReady, which that method replays.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenActionReady = false;
        } else {
            this.progressWhenActionReady = true;
        }

    }

    /**
     * Collapses the action view and drops any deferred request, so a later menu creation does not
     * show progress again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenActionReady = false;
    }

    /**
     * The playlist is handed over through a static setter on the manager before the service
     * starts, because the intent carries only the file name. The PLAYLIST_SAVED broadcast that
     * follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanrenex.deen.Audio319154.PlaylistManager.action.SAVE", null, this, Audio319154_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319154_playlist.json");
        Audio319154_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL's name. Enum.valueOf throws
     * IllegalArgumentException for a name that is not a constant and never returns null, so the
     * fallbacks below run only when getSharedPreferences returns null: the playlist's mode, then
     * the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.lanrenex.deen.AudioActivity", 0);
        if (preferences != null) {
            String key = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(key);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode, with REPEAT_MODE as the key and OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.lanrenex.deen.AudioActivity", 0);
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex in this activity's own preferences, using 0
     * when the layout manager returns -1 for no such row, plus the playlist's playback state name
     * and current index when a playlist exists. setupPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences sharedPref = this.getPreferences(0);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True only when the service is bound and its playlist isSameAs the activity's. The seek bar,
     * pause button, prev/next routing and every playback broadcast are gated on it, so a service
     * playing another list does not drive this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Makes track the current index, then, if the adapter yields a non-null item for it and a
     * service reference exists, gives the service this playlist with autoplay off and starts it
     * with the play action and TRACK_INDEX. recyclerView must already exist, which onCreate
     * ensures.
     */
    private void playTrackAt(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }

        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.resumePosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", track);
                this.startService(intent);
                // Dropping the cached title view makes updateSeekBar look it up and fill it from
                // getNowPlayingText again.
                this.trackTitleView = null;
                // audioService stays non-null after onServiceDisconnected, so a rebind happens
                // here when needed.
                if (!this.serviceConnected) {
                    this.serviceBindRequested = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }

        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases are treated as allowing the
     * write.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Attaches the current playlist to the list, creating the adapter on first use and otherwise
     * swapping the playlist into the existing one, then restores the saved scroll row. A pending
     * autoplay starts track 0 when the service is stopped, or paused on a different playlist. The
     * flag is cleared whenever playlist and service both exist, even if nothing played.
     */
    private void setupPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio319154));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences sharedPref = this.getPreferences(0);
            if (sharedPref != null) {
                int restoredIndex = sharedPref.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(restoredIndex);
                }
            }

            if (this.pendingAutoplay && this.playlist != null && this.audioService != null) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused and not the same
                // playlist. Example: paused on this playlist gives false || (true && false), so
                // nothing restarts.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrackAt(0);
                }

                this.pendingAutoplay = false;
            }

        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays. A builder
     * with only id, saved modes and class name goes through the static setter first; the intent
     * carries the array resource ids, the file to save to and SAVE_AFTER_EXPANDING. The progress
     * shown here is hidden by PLAYLIST_EXPANDED or by an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrenex.deen.Audio319154.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio319154_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319154/playlist_800247_633959_319154";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = this.getSavedShuffleMode();
        expander.repeatMode = this.getSavedRepeatMode();
        expander.className = this.getClass().getName();
        Audio319154_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319154_track_files);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319154_track_titles);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319154_track_descriptions);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319154_track_types);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319154_playlist.json");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * statusText keeps the last text even while the view is missing; it is saved as StatusText and
     * compared with the no_track string when playback stops.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Same lazy lookup as setTotalTimeText; the cached view is also the one the blinker toggles
     * and onStop makes visible again.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Re-finds the seek bar each call, since onStop clears the field, and enables it only while
     * the service holds this playlist. Once the service is prepared the bar takes the duration as
     * max and the current position, both time labels are filled (0:00 for -1), and progressUpdater
     * starts while playing; unprepared, the bar just resets to 0. A fresh listener then seeks the
     * service on user drags, and the play/pause buttons are updated.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled only when the cached view is null, as after playTrackAt
                    // or onStop cleared it, so text set later by broadcasts is not overwritten.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls report fromUser false and are ignored. A
                        // drag while the service plays another list moves the time label but does
                        // not seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }

        }
    }

    /**
     * Builds the event name from the category: Audio lowercased plus _event gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return Audio319154.EVENT_CATEGORY_NAME.toLowerCase() + EVENT_NAME_SUFFIX;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio319154_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY_NAME;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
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
     * A background of -1 leaves the controls bar color unchanged; the foreground goes to
     * applyThemeColors, where -1 likewise means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    /**
     * Sets up the screen in this order: toolbar title, player controls inflated from a ViewStub,
     * button listeners, the list, saved dialog and menu state, then the playlist. An expandable
     * playlist is loaded in the background unless the manager is already busy; otherwise it is
     * built from resource arrays at once. Ads, display rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio319154_activity_title);

        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which keeps the id declared in the inflated music_controls layout
            // instead of replacing it.
            controlsStub.setInflatedId(-1);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Rows have a fixed size, and the LinearLayoutManager is kept in a field for
        // savePlaybackState and the scroll restore.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppColors.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote. A saved pending item also counts as restoring
        // track info, since onPrepareDialog will restart its lookup.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Only a saved non-null status overwrites the title view.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingAutoplay = false;

        // While the manager is still working no new load starts. The expandable flag is computed
        // here only on a fresh start, because a recreated activity already read it from the
        // bundle, and progress is shown again if the manager is expanding.
        if (Audio319154_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio319154_track_types,
                        R.array.Audio319154_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio319154_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio319154_track_types,
                    R.array.Audio319154_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A fresh start accepts a saved file up to one day old; while the track-info
                // dialog is shown or being restored, 0 is passed instead.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylistFromFile(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four track arrays with the
                // saved modes and shown at once, without any manager broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio319154/playlist_800247_633959_319154";
                expander = expander.addTracks(this, R.array.Audio319154_track_files,
                        R.array.Audio319154_track_titles, R.array.Audio319154_track_descriptions,
                        R.array.Audio319154_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = this.getSavedShuffleMode();
                expander.repeatMode = this.getSavedRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.setupPlaylistAdapter();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        // window is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.screenRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 inflates audio_track_info into trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads for the scroll offset; OK or cancel clear showingTrackInfo so it
     * is not restored. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * lookup, drops the pending item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, (ViewGroup) null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                android.support.v7.app.AlertDialog.Builder viewBuilder = builder.setView(this.trackInfoView);
                dialog = viewBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling leaves the lookup fields as they are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any running info lookup with interruption and drops the service reference; the
     * unbind already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * The share item is pinned as an action with the share icon when showShareAction is set,
     * otherwise removed. The refresh item is kept only while needRefreshAction is true, and a
     * progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (this.showShareAction) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenActionReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share text comes from the service when it is prepared: its now-playing text wrapped in
     * listening_to unless it equals no_track, plus the item URL when shouldShareUrl allows.
     * Otherwise the playlist's current item goes through buildListeningText, and an empty result
     * falls back to listening_to with the app name. Shuffle choices report false so the superclass
     * also sees them; repeat choices report false only without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                Intent shareIntent;
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItemForShare = this.audioService.getCurrentItem();
                    if (currentItemForShare != null && currentItemForShare.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItemForShare.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppColors.getAppName(this, this.themeId));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This option only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Saves the scroll row first, then asks the manager to rebuild the playlist from
            // resources.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground;
     * stateRetained is reset here and set again by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.stateRetained = false;
    }

    /**
     * For DIALOG_TRACK_INFO it copies the trackInfo fields into the view; artist, album, year,
     * Shoutcast and description each have a heading, line and text shown only when the value is
     * non-empty. For DIALOG_GETTING_TRACK_INFO it starts the lookup for pendingTrackItem: live
     * streams use StreamInfoTask unless the URL failed before, assets use AssetInfoTask on a
     * descriptor from the asset manager, other items UrlInfoTask. Each path ends in showTrackInfo
     * or shows the dialog directly.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Nothing is filled while showingTrackInfo is false.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                View dialogView = trackInfoView;
                if (dialogView != null) {
                    TextView titleText = (TextView) dialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist Section
                    View artistHeading = dialogView.findViewById(R.id.artist_heading);
                    View artistLine = dialogView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    // Album Section
                    View albumHeading = dialogView.findViewById(R.id.album_heading);
                    View albumLine = dialogView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    // Year Section
                    View yearHeading = dialogView.findViewById(R.id.year_heading);
                    View yearLine = dialogView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    // Shoutcast Section
                    View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }


                    // Description Section
                    View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                    View descriptionLine = dialogView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position of the track info dialog
                            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll makes it run after the dialog has laid out
                                // the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            if (this.pendingTrackItem != null) {
                final AudioItem item = this.pendingTrackItem;

                // A live stream whose URL failed before skips the network lookup and shows the
                // dialog with empty Shoutcast info.
                if (item.source.isLiveStream()) {
                    if (this.isNewBadHtml(item.url)) {
                        this.pendingTrackItem = item;
                        final AudioItem streamItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public final void onStreamInfo(ShoutcastInfo info) {
                                showTrackInfo(streamItem, info);
                            }

                            @Override
                            public final void setBad7Html(String html) {
                                // A failed lookup records its string in lastErrorHtml and reports
                                // empty info, so the dialog still appears.
                                lastErrorHtml = html;
                                onStreamInfo(ShoutcastInfo.empty());
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    final AudioItem fileItem = item;
                    StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                        @Override
                        public final void onStreamInfo(ShoutcastInfo info) {
                            showTrackInfo(fileItem, info);
                        }

                        @Override
                        public final void setBad7Html(String html) {
                            lastErrorHtml = html;
                            onStreamInfo(ShoutcastInfo.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;

                        try {
                            String path = item.url;
                            String folder = (this.playlist != null ? this.playlist.folder : null);
                            // An asset in a playlist with a folder is opened at folder/url, so url
                            // track.mp3 in folder a opens a/track.mp3; an empty or null folder
                            // leaves url unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the fallback below.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences, so the menu
     * reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem checkedShuffleItem = null;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId;
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                checkedShuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                }

                MenuItem checkedRepeatItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedRepeatItem != null) {
                    checkedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Play gives the service this playlist and starts it at the current index, or 0 without a
     * playlist; pause and stop send the service's actions. Prev and next go to the service only
     * while it plays this playlist. The shuffle indicator toggles the saved mode and the repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play, and likewise pause and stop, need a service reference; before the first
                // onServiceConnected they do nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    // Without the service on this list, previous and next only move the playlist's
                    // current index, and the adapter redraw shows the new current row.
                    this.playlist.previous();
                    RecyclerView.Adapter itemAdapter = this.recyclerView.getAdapter();
                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter itemAdapter = this.recyclerView.getAdapter();
                    if (itemAdapter != null) {
                        itemAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Receives the playlist manager's broadcasts. LOADED and EXPANDED take the manager's current
     * playlist, apply the saved repeat and shuffle modes, sync the service, rebind the adapter and
     * redraw the indicators; LOADED also saves it and refreshes the seek bar and blinking.
     * NOT_LOADED falls back to expanding from resources. EXPANDED and an ERROR with
     * ERROR_EXPANDING hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // playlist: the service follows the reload only if it had no playlist or held this
                // screen's list.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio319154_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the loaded playlist back through the manager; the expanded branch
                    // skips this because the expand request already asked for a save.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();
                    // Blinking resumes when the reloaded list is the one the service holds in a
                    // paused state.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved file leads to a rebuild from the resource arrays.
                expandPlaylist();
            } else if ("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio319154_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a constant; a missing
                    // STATUS extra is ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
     * Builds the row menu only for a valid position. Each entry uses the position as its item id
     * and a group id naming the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only when isPhoneDevice() is true, matching the
            // check in setRingtoneFromItem.
            if (this.showRingtoneOption && this.isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and dispatches on the group id. Groups 1 to 3 start
     * the ringtone flow, at the write-settings step if access is missing, 4 shares, 6 fetches
     * track info, and 11 to 19 drive downloads, playback and cache entries for that row. Unknown
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            AudioItem selectedItem;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    if (this.showRingtoneOption) {
                        // Write-settings access is checked first; requestRingtonePermission then
                        // handles storage access, so both are in place before SetRingtoneService
                        // starts.
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.showShareOption) {
                        intent = null;
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = this.buildListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppColors.getAppName(this, this.themeId));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            // The pending item drives the lookup: showing
                            // DIALOG_GETTING_TRACK_INFO runs onPrepareDialog, which starts the
                            // matching info task.
                            this.pendingTrackItem = selectedItem;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        // Only cacheable, non-live items download. A connected cache service is
                        // called directly; otherwise a DOWNLOAD intent starts AudioCacheService
                        // with AUTOPLAY true.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selectedItem.url, false, true);
                            } else {
                                intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        // Same as group 11 but with autoplay off.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(selectedItem.url, false, false);
                                break;
                            }

                            intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if (this.playlist != null && this.cacheService != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the service holds this playlist and the row is
                // its current track; resume position goes to 0 and autoplay off first.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Rewinds a row: for the current track of this playlist the service seeks to 0 and
                // the cache's stored progress is zeroed; for other rows only the stored progress
                // is zeroed, which needs a cache service. Rows redraw only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            }

                            rewound = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // Deletion goes straight to a connected cache service, otherwise
                            // through a DELETE intent to AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(selectedItem.url);
                                break;
                            }

                            intent = new Intent("com.lanrenex.deen.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", selectedItem.url);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    // Returns directly so an unknown group is not reported as handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Return from the write-settings screen: if access is now granted and a request is pending,
     * the flow continues with the storage permission step; otherwise the pending values are
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults[0] == 0 is PackageManager.PERMISSION_GRANTED; an empty array, as when the
     * request is interrupted, sets nothing. The pending values are cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromItem(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Only an expandable playlist is refreshed on restart: EXPANDED status triggers a new
     * expansion and SAVED a reload that accepts a file up to one day old; any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio319154_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(86400000L);
            }
        }

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The pending item is saved only when non-null and the
     * dialog's scroll offset only while the track-info dialog is showing; otherwise onCreate reads
     * the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Save the scroll position of the track info dialog
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player service with the START action unless a bind is connected or in progress,
     * registers the three receivers, and refreshes the seek bar. PLAYER_TYPE 0 matches the value
     * the play button sends.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceConnected && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent startIntent = new Intent("com.lanrenex.deen.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only while the field is null; onStop unregisters
        // and nulls them, keeping each register paired with one unregister.
        if (this.serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.lanrenex.deen.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.lanrenex.deen.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.lanrenex.deen.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.lanrenex.deen.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new Audio319154.AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.registerReceiver(this.serviceReceiver, serviceFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lanrenex.deen.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio319154.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lanrenex.deen.Audio319154.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio319154.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Reverses onStart: an expandable playlist is saved unless the manager is already saving, the
     * player service is unbound, receivers are unregistered and blinking stops. The current time
     * is made visible because a stopped blinker may have left it hidden, and cached views are
     * dropped so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio319154_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds a connected or pending service and resets both flags, so the next onStart binds
        // again.
        if (this.serviceConnected || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceConnected = false;
            this.serviceBindRequested = false;
        }

        if (this.serviceReceiver != null) {
            this.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The blinker is restarted by onServiceConnected after the next bind if still paused.
        if (this.blinker != null) {
            this.blinker.stop();
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Listens for RINGTONE_SET and ERROR from SetRingtoneService; neither result changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lanrenex.deen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanrenex.deen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts only while the service holds this playlist. STATE_CHANGED updates
     * buttons, seek bar and blinking for Playing, Paused, Stopped and Preparing, then redraws the
     * rows; POSITION_CHANGED moves the bar and time label; NOW_PLAYING_TEXT_CHANGED and ERROR set
     * the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio319154.this.isPlayingThisPlaylist()) {
                if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
                    intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    // PlaybackState.valueOf throws when the STATE extra is missing or not a
                    // constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        case Playing:
                            // updateSeekBar restarts the once-a-second polling, which ended when
                            // playback last stopped.
                            Audio319154.this.updateSeekBar();
                            Audio319154.this.updatePlayPauseButtons(true);
                            if (Audio319154.this.blinker != null && Audio319154.this.currentTimeView != null) {
                                Audio319154.this.blinker.stop();
                                Audio319154.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio319154.this.updatePlayPauseButtons(false);
                            if (Audio319154.this.blinker != null) {
                                Audio319154.this.blinker.start();
                            }
                            break;
                        case Stopped:
                            if (Audio319154.this.seekBar == null) {
                                Audio319154.this.seekBar = (SeekBar) Audio319154.this.findViewById(R.id.seekbar);
                            }
                            if (Audio319154.this.seekBar != null) {
                                Audio319154.this.seekBar.setProgress(0);
                            }
                            Audio319154.this.setCurrentTimeText("0:00");
                            Audio319154.this.updatePlayPauseButtons(false);
                            if (Audio319154.this.blinker != null && Audio319154.this.currentTimeView != null) {
                                Audio319154.this.blinker.stop();
                                Audio319154.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows no_track.
                            if (Audio319154.this.statusText != null && !Audio319154.this.statusText.equals(Audio319154.this.getString(R.string.no_track))) {
                                Audio319154.this.setTrackTitleText("");
                            }
                            break;
                        case Preparing:
                            if (Audio319154.this.audioService != null) {
                                Audio319154.this.setTrackTitleText(Audio319154.this.audioService.getNowPlayingText());
                            }
                            Audio319154.this.updatePlayPauseButtons(true);
                            if (Audio319154.this.blinker != null && Audio319154.this.currentTimeView != null) {
                                Audio319154.this.blinker.stop();
                                Audio319154.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio319154.this.seekBar != null) {
                                Audio319154.this.seekBar.setProgress(0);
                            }
                            Audio319154.this.setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio319154.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio319154.this.seekBar != null) {
                        int position = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
                        Audio319154.this.seekBar.setProgress(position);
                        Audio319154.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        // While the service is stopped, non-empty text becomes an empty title
                        // unless the title already shows no_track; empty or missing text shows
                        // no_track.
                        if (Audio319154.this.audioService != null && Audio319154.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Audio319154.this.statusText != null && !Audio319154.this.statusText.equals(Audio319154.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio319154.this.getString(R.string.no_track);
                    }
                    Audio319154.this.setTrackTitleText(nowPlayingText);
                } else if ("com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lanrenex.deen.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio319154.this.setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the main thread; the activity
     * field must be set before execute. A row's cached entry is removed unless file verification
     * is on and the file exists; with auto-download on, QUEUED entries start downloading; PLAYING
     * or STREAMING entries that are not the current track become STOPPED; the current track gets
     * STREAMING, PLAYING or PAUSED from the service. The Boolean result says whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319154 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            // Without a playlist or cache service there is nothing to reconcile and the result is
            // false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.shouldVerifyFiles();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                int size;
                AudioItem item;
                String url;

                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, the current item is
                        // AudioItem.empty(), and the current-track updates below are skipped
                        // because playingThisPlaylist is false.
                        currentItem = AudioItem.empty();
                    }

                    size = this.activity.playlist.size();
                    changed = false;

                    // The loop checks isCancelled before each row, so onStop's cancel ends it
                    // between rows.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(url)) {
                                CacheItem cachedItem = this.activity.cacheService.getItem(url);
                                // A cached entry survives only when shouldVerifyFiles is true and
                                // the file exists on disk; with verification off, every cached
                                // entry for a playlist row is removed.
                                if (cachedItem.cached && !(keepCached && this.activity.isCachedFileOnDisk(url))) {
                                    this.activity.cacheService.removeItem(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cache cleanup runs; no item states are touched.
                    size = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).cached
                                    && !(keepCached && this.activity.isCachedFileOnDisk(url))) {
                                this.activity.cacheService.removeItem(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        /**
         * Rows are redrawn on the main thread only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
