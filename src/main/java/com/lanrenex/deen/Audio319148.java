/*
 * Shows one audio playlist, plays it through a bound AudioService and mirrors playback state in a
 * control bar, a seek bar and a RecyclerView list. onCreate either builds the playlist from
 * resource arrays at once or asks the Audio319148_PlaylistManager service to load or expand it;
 * that service answers with broadcasts to PlaylistManagerReceiver, which hands the result to the
 * AudioService. onStart binds playerConnection and registers the three receivers, and onStop
 * unbinds and unregisters them, so every service callback and broadcast arrives between those two
 * calls. AudioServiceReceiver turns the service's state, position and text broadcasts into button,
 * seek bar and title updates, while user actions go back to the service as intents. Shuffle and
 * repeat modes live in the shared preferences file "com.lanrenex.deen.AudioActivity", and the row
 * context menu drives the track info dialogs, the ringtone permission chain, sharing and cache
 * actions.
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

public class Audio319148 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Dialog ids for the managed-dialog API: onCreateDialog builds each dialog once and
     * onPrepareDialog refills it on every showDialog, so the two ids must stay distinct from each
     * other and from ids that the superclass handles.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean initialized = true;
    /**
     * Shared helper that isParentReachable asks whether the parent activity can be reached, using
     * the "material" key.
     */
    private static AndromoActivity.AndromoHelper parentChecker = new AndromoActivity.AndromoHelper();

    /**
     * -1 means not resolved yet; onCreate replaces it with AppColors.getThemeId, and both share
     * paths pass it to AppColors.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a primary colour other than -1,
     * and then used as the control bar background.
     */
    private int toolbarColor;

    /**
     * Overwritten from PodcastPreferences each time onStart runs, so the initial STREAM value only
     * holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of stacking a second one.
     */
    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it; the receiver also compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Item whose details the waiting dialog is fetching. Context menu group 6 sets it,
     * onPrepareDialog reads it to start a task, and showTrackInfo, the cancel listener and
     * onDestroy clear it; it is parcelled on save so the waiting dialog restarts the fetch after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Background info task now running, kept so that cancelling the waiting dialog or destroying
     * the activity can cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream that yielded no stream info; isNewHtml compares against it so
     * the same stream is not queried again. It is written from a posted runnable and also saved in
     * the instance state.
     */
    volatile String lastHtml;
    /**
     * True while the track info dialog should be showing; the OK button and cancel clear it. When
     * it is true at recreation, onCreate loads the playlist with a zero max age instead of one
     * day.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are the track info dialog's contents; onPrepareDialog hides any section
     * whose string is null or empty, and all six survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset, so both depend on the dialog having been created first.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description, saved while the dialog shows and reapplied
     * by a posted scrollTo after the text is set.
     */
    int trackInfoScrollY;

    /**
     * Cancelled and cleared in onStop so that its background loop stops at the next isCancelled
     * check.
     */
    private CacheStateTask cacheTask;

    /**
     * playTrack, onClick and the receivers call getAdapter on this without a null check, so they
     * rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reference taken from the binder when playerConnection connects; it stays null before the
     * first connection and is reset to null in onDestroy, which is why nearly every use is
     * guarded.
     */
    private AudioService audioService;
    /**
     * serviceStarting is set whenever bindService is called and stays set until onStop; onStart
     * binds only when both flags are false, and onStop unbinds when either is true and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * The activity's own playlist; it may be swapped for the service's instance when both describe
     * the same list, so that index and state changes are shared.
     */
    private Playlist playlist;

    /**
     * Set and cleared by cacheConnection; cacheHolder is dropped when the cache service
     * disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheDialogHelper cacheHolder;

    /**
     * Gates for the context menu entries and the share toolbar item; all start true and nothing in
     * this class changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * A non-null receiver means it is registered; onStop unregisters it and sets it to null so
     * that the next onStart registers a fresh one.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * View lookups cached lazily by their setters. onStop forgets trackTitleView and seekBar, and
     * playTrack forgets trackTitleView, which makes the next updateSeekBar rewrite the title from
     * the service.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * When true, the next service connection or refreshAdapter plays track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Whether the track list needs expansion by the playlist manager; it is saved across
     * recreation and decides whether onRestart reloads and onStop saves through the manager.
     */
    private boolean playlistExpandable;

    /**
     * refreshNeeded keeps the refresh menu item in the menu; progressRunning records that the
     * refresh spinner was requested before the menu existed, so onCreateOptionsMenu can expand the
     * item once it is created.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean progressRunning;

    /**
     * Flipped on each blink tick; the runnable shows the time when it is true and hides it when it
     * is false.
     */
    private boolean blinkVisible = false;
    private int lastRotation = -1;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread; info task
     * callbacks post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Starting tints until applyThemeColors replaces both from the theme or the accent colour.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Connection that adopts or seeds the service's playlist once the service is bound; the
     * activity starts its binding in onStart and in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference holds the service; any
            // other binder type fails this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A list that was left paused resumes blinking the current time, matching what the
            // Paused broadcast does.
            if (isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs this one, the
                // activity adopts the service's instance so both share index and state; if it
                // holds a different list it is left alone, and only an empty or missing service
                // list receives this activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing the resume position and turning off autoplay makes the handover
                        // only select the list without starting playback.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the service was bound starts playback of the first
                // track here.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators are repainted from the saved preferences rather than from the
            // service.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder contract as the player connection; once bound, the cache service is told
            // to queue the cache file named for this activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueCache("Audio319148_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The helper depends on the connection, so it is dropped together with it.
            cacheHolder = null;
        }
    };

    /**
     * Blink ticks toggle the current time's visibility; start is called on Paused and stop,
     * followed by forcing the view visible, on every other state. Starting from blinkVisible
     * false, the first tick hides the time and the second shows it again.
     */
    private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share or now-playing text. For example, title "T", artist "A" and year "1999"
     * give "T (A, 1999)", and a URL item then gets " " and its URI appended. Without a title the
     * URI is used, and an empty string when there is none. A non-empty result passes through the
     * listening_to resource.
     */
    private String nowPlayingText(AudioItem item) {
        String text;
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The bracket joins the present fields in artist, album, year order with ", ". For
            // example, album "B" and year "1999" with no artist give "T (B, 1999)".
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum)
                        text += ", " + album;
                    if (hasYear)
                        text += ", " + year;
                } else if (hasAlbum) {
                    text += album;
                    if (hasYear)
                        text += ", " + year;
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }

            // shouldShareUrl adds the link even when a title exists, so a URL item shares both its
            // title and its address.
            if (item.shouldShareUrl()) {
                if (text.length() > 0)
                    text += " ";
                text += item.url;
            }
        } else {
            if (item != null && item.url != null && item.url.length() > 0) {
                text = item.url;
            } else {
                text = "";
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and row index carried across the
     * asynchronous permission dialogs and the settings screen result; -1 means nothing is pending,
     * and each path resets both once it ends.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestGroup = -1;
    /**
     * Second step of the ringtone chain: if storage write is already granted it sets the sound at
     * once, otherwise it asks for the permission, showing an explanation first when the platform
     * says one is needed.
     */
    private void requestStoragePermission(int type, int position) {
        permissionRequestCode = type;
        permissionRequestGroup = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The explanation dialog uses one listener for both buttons, so the button code
                // decides; only OK goes on to the system request, and any other button or a cancel
                // drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Audio319148.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionRequestGroup = -1;
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestGroup = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestGroup = -1;
                        }
                    });
            }
            else
            {
                // The type doubles as the request code, so onRequestPermissionsResult maps codes 1
                // to 3 back to the ringtone type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Granted already: a type outside 1 to 3 sets nothing, but the pending state is still
            // cleared afterwards.
            switch (type)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestGroup = -1;
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * playback, returning Boolean true when any entry changed so that onPostExecute can redraw the
     * list. The activity field must be set before execute runs.
     */
    final class CacheStateTask extends AsyncTask {
        Audio319148 activity;

        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When file checks are off, isCached stays false and every entry with the cached
                // flag gets the flag cleared; when they are on, the flag is kept only if the file
                // at getPath still exists.
                boolean deleteCacheFilesWhenFinished = CacheSettings.shouldVerifyFiles();
                boolean downloadQueuedCacheItems = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // cachingItem is the service's current item only when the service plays this
                    // list, otherwise AudioItem.empty(), which isSameAs then compares against each
                    // row.
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem cachingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per row, so a cancel from onStop ends the loop at the next
                        // row instead of after the whole list.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.url;
                            boolean thisItemIsCurrent = item.isSameAs(cachingItem);
                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (deleteCacheFilesWhenFinished) {
                                        if (activity.audioCacheService != null && uriString != null && uriString.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(uriString));
                                            if (file.exists())
                                                isCached = true;
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(uriString, false);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading only when auto download is on
                                // and the item is cacheable and not a live stream.
                                if (downloadQueuedCacheItems && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // current item of the playing list is reset to STOPPED.
                                    if (!playingThisPlaylist || !thisItemIsCurrent) {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // the entry unchanged.
                            if (playingThisPlaylist && thisItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uriString, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached flags are checked, and no
                    // playback states are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.url;
                            if (activity.audioCacheService.hasItem(uriString)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (deleteCacheFilesWhenFinished) {
                                        if (activity.audioCacheService != null && uriString != null && uriString.length() > 0) {
                                            File file = new File(activity.audioCacheService.getPath(uriString));
                                            if (file.exists())
                                                isCached = true;
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(uriString, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A result that arrives after cancellation is ignored, so a stopped activity's list is
            // not redrawn.
            if (!isCancelled()) {
                boolean cacheChanged = ((Boolean)result).booleanValue();
                if (cacheChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's result broadcasts between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanrenex.deen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Player broadcasts are applied only while the service plays this activity's playlist;
     * otherwise the early return ignores all of them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive())
                return;

            if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
                intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, because Enum.valueOf accepts
                // nothing else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped resets the bar and time, shows the play button, stops blinking with
                    // the time left visible, and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // any position arrives, and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Every state change redraws the list so that the row markers follow the service.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null)
                    rvAdapter.notifyDataSetChanged();
            } else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Positions use the same unit as the service duration that updateSeekBar sets
                    // as the bar maximum, so they are passed through unchanged.
                    int seekPosition = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title currently shows
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lanrenex.deen.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and is synced into the service; not-loaded triggers expansion; expansion errors stop
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check must run before the field is replaced, because it compares the
                // service's list with the previous activity list: if the service has none, or is
                // playing that previous list, the new one is handed over below.
                boolean playPlaylist = false;
                if (audioService != null) {
                    Playlist compare = audioService.getPlaylist();
                    if (compare == null || compare.isSameAs(playlist))
                        playPlaylist = true;
                }

                // The preference modes override whatever modes the file or the manager stored in
                // the list.
                Playlist.RepeatMode mode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio319148_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The freshly loaded list is written back through the manager, together with
                    // the modes applied above.
                    savePlaylist();

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was found on disk, so the list is rebuilt from resources; the
                // answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without the save, because expandPlaylist
                // asks the manager to save after expanding; the spinner is hidden whether or not a
                // list arrived.
                boolean playPlaylist = false;
                if (audioService != null) {
                    Playlist compare = audioService.getPlaylist();
                    if (compare == null || compare.isSameAs(playlist))
                        playPlaylist = true;
                }

                Playlist.RepeatMode mode = loadRepeatMode();
                Playlist.ShuffleMode playlistMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio319148_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING has a
                // reaction, which stops the refresh spinner.
                String statusString = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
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

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Callers assign the loaded list to the playlist field first, so isEqualTo compares the
        // service's list with the new list; when equal, no index mapping is done and only the
        // playback state is copied.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!currentServicePlaylist.isEqualTo(playlist)) {
                    // A different list in the service that is not the same playlist as the loaded
                    // one belongs to something else, so the method returns without touching the
                    // service.
                    if (!currentServicePlaylist.isSameAs(loadedPlaylist))
                        return;
                    int playingIndex = currentServicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URL. For example, with index -1 and a current item found at 2 in the
                    // new list, the new list selects 2.
                    if (playingIndex == -1 || !AudioItem.areSame(currentServicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem servicePlaylistCurrentSong = audioService.getCurrentItem();
                        if (servicePlaylistCurrentSong != null) {
                            playingIndex = loadedPlaylist.indexOf(servicePlaylistCurrentSong);
                            if (playingIndex == -1) {
                                playingIndex = loadedPlaylist.indexOf(servicePlaylistCurrentSong.url);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the new list's own
                    // selection untouched.
                    if (loadedPlaylist.isValidIndex(playingIndex)) {
                        loadedPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // Copying the service's state lets the rows show the service's playback state
                // immediately.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list yet, so a first load is handed over
            // directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing how old the file may be in
     * milliseconds; onCreate passes 0 while track info is pending and one day otherwise. The reply
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long cacheExpiryMilliseconds) {
        Intent msgIntent = new Intent("com.lanrenex.deen.Audio319148.PlaylistManager.action.LOAD", null, this,
                Audio319148_PlaylistManager.class);
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319148_playlist.json");
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpiryMilliseconds);
        startService(msgIntent);
    }

    /**
     * Info task callbacks call this; it clears the task and pending item at once, then posts the
     * dialog swap to the UI thread, filling the fields that onPrepareDialog reads.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String delim = System.getProperty("line.separator");
                        // A song title from the stream is appended after a blank line, so item
                        // title "T" and song "S" give "T", an empty line, then "S".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + delim + delim + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines: online or offline status from info.status, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + delim +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those dialog sections
                    // stay hidden for fetched info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A live stream that returned no info has its URL remembered, so the next
                    // request for it skips the network and shows the basic dialog directly.
                    if ((info == null || info == ShoutcastInfo.empty()) && item.source.isLiveStream() && isNewHtml(item.url))
                        lastHtml = item.url;
                }
            });
        }
    }

    /**
     * Applies the mode to the activity list and to the service's list and saves it. The service
     * list is shuffled only when hasSameOrder says its order differs from the activity's, so a
     * list that already matches is not reshuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean matched = false;
                if (playlist != null)
                    matched = servicePlaylist.hasSameOrder(playlist);
                if (!matched)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE in the shared "com.lanrenex.deen.AudioActivity"
        // file. loadShuffleMode reads it back from there. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null and so stays silent, while the indicator button passes a
        // message that is shown as a toast.
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * SHUFFLE only retints the current drawable with the active colour, and any other mode
     * restores the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Only ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the normal icon and differs
     * from OFF only by its active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its own setter rather than through a playlist, then the
     * activity list is updated and the mode is stored under REPEAT_MODE, where loadRepeatMode
     * reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * OK and Cancel share one click listener, so callers switch on the button code; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing and this activity's list is the active one; for
        // example, while the service plays a different list, the play button stays visible.
        playing = playing && isPlaybackActive();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view lookup, so it survives even when the layout has no
        // title view.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * A null URL counts as not new; any other value is new unless it equals the remembered
     * lastHtml.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            if (!html.equals(lastHtml))
                result = true;
        }
        return result;
    }

    private void showTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Selects the row, reads the item through the adapter, hands the playlist to the service and
     * sends the play action with TRACK_INDEX. Nothing happens when the adapter has no item at that
     * row or no service is bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
        AudioItem servicePlaylistItem = null;
        if (rvAdapter != null)
            servicePlaylistItem = (AudioItem)((PlaylistAdapter)rvAdapter).getItem(index);
        if (servicePlaylistItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text from the service again.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the activity is not yet bound, so
            // the connection callback can sync state once the service is up.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony when the type is a phone ringtone. Each failure shows a long toast; on
     * success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int selectedIndex, int ringtoneType) {
        boolean isExternalStorageAvailable = "mounted".equals(Environment.getExternalStorageState());
        if (isExternalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex))
                    item = playlist.getItem(selectedIndex);

                if (item != null) {
                    if (item.source.isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(msgIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch has no primary colour, so the control bar keeps its background; the
        // accent is passed on even when it is -1, and then applyThemeColors falls back to the
        // theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    /**
     * The active colour comes from the accent, or from the toolbar theme's control colour when the
     * accent is -1. The inactive colour is derived from the theme and the active colour, or equals
     * the active colour when no toolbar theme attribute resolves. Controls, texts and the two
     * indicators are then tinted.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int resId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
                activeColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, resId));
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int resId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resId), activeColor);

        ImageView button;
        button = (ImageView)findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        button = (ImageView)findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private boolean isPlaybackActive() {
        // The central test for whether this activity owns playback: a bound service whose list is
        // the same playlist as the activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        Intent msgIntent = new Intent("com.lanrenex.deen.Audio319148.PlaylistManager.action.SAVE", null,
                this, Audio319148_PlaylistManager.class);
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319148_playlist.json");
        // The intent carries only the file name, so the list is handed over through the manager's
        // static current playlist, which must be set before the service starts.
        Audio319148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", Context.MODE_PRIVATE);
        // A missing preference reads as OFF; the stored name must match a RepeatMode constant for
        // valueOf to accept it.
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", Context.MODE_PRIVATE);
        // A missing preference reads as SEQUENTIAL; the stored name must match a ShuffleMode
        // constant.
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored, with -1 (no row fully visible) stored as 0;
            // refreshAdapter scrolls back to it. This uses the activity's own preferences, not the
            // shared mode file.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * First step of the ringtone chain where writing system settings is not yet allowed: OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        permissionRequestGroup = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lanrenex.deen"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionRequestGroup = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionRequestGroup = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestGroup = -1;
                }
            });
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Seeds the manager's static current playlist with an empty expander list carrying the id and
     * the saved modes, then sends the resource array ids so the manager builds the tracks and
     * saves the result; the reply is PLAYLIST_EXPANDED or ERROR. The refresh spinner starts at
     * once.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.lanrenex.deen.Audio319148.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio319148_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319148/playlist_800247_633959_319148";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio319148_PlaylistManager.setCurrentPlaylist(expander.build());
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319148_track_files);
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319148_track_titles);
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319148_track_descriptions);
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319148_track_types);
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319148_playlist.json");
        msgIntent.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        showRefreshAction();
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created the first time and reused afterwards, so existing row views
            // are kept when the list is replaced.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio319148));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the scroll row saved by savePlaylistPosition, with 0 when none was
                // saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isPlayingCurrentSong = playlist.isSameAs(audioService.getPlaylist());
                // A pending refresh starts track 0 only when the service is stopped, or paused on
                // another list, so playback of this list is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentSong))
                    playTrack(0);
                pendingPlaylistRefresh = false;
            }
        }
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE turns
        // it off, which hides the ringtone menu entry and blocks setting a phone ringtone.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;
        return hasTelephony;
    }

    private void showRefreshAction() {
        // Without a menu item yet, progressRunning records the request so onCreateOptionsMenu can
        // expand the item once it exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    /**
     * Refreshes the bar and the elapsed time, then reposts itself every 1000 ms while the service
     * is playing; the chain ends on the first tick that finds it not playing. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, because onStop forgets it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                // Until the service is prepared, only the progress is reset; the maximum, times
                // and title wait for a later call.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the cached view has been forgotten, as
                    // after playTrack or onStop.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        showTotalTimeText(TimeFormatter.format(duration));
                    else
                        showTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this list is the active one;
                        // progress set by code and by broadcasts is ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive())
                                    audioService.seekTo(progress);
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

    @Override
    protected String getActivityTitleForAnalytics() {
        String analyticsString = getString(R.string.Audio319148_activity_title);
        return analyticsString;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String analyticsString = "Audio";
        return analyticsString;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
        // Delegates to the shared helper with the "material" key.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio319148_activity_title);
        // The controls stub is inflated with NO_ID, so the inflated root keeps the id from its own
        // layout; if inflation returns nothing, the stub is hidden.
        ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlViewStub != null) {
            controlViewStub.setLayoutResource(R.layout.music_controls);
            controlViewStub.setInflatedId(View.NO_ID);
            View inflated = controlViewStub.inflate();
            if (inflated == null) {
                controlViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is kept as it is.
        if (accentColor == -1)
            accentColor = AppColors.getThemeId(this);

        boolean showWaiting = false;
        // Restores the dialog, title and spinner state written by onSaveInstanceState; a parcelled
        // pending item means the waiting dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showWaiting = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressRunning= savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        // When the manager is idle, an expandable list is loaded from its file, while a fixed list
        // is built synchronously from resources and shown at once.
        if (!Audio319148_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319148_track_types,
                    R.array.Audio319148_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long dayLength = 86400000;   // milliseconds in one day.
                long expiry = 0;
                // A zero max age while the info dialog is showing or waiting.
                if (!showingTrackInfo && !showWaiting)
                    expiry = dayLength;
                startPlaylistLoad(expiry);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio319148/playlist_800247_633959_319148";
                expander = expander.addTracks(this, R.array.Audio319148_track_files, R.array.Audio319148_track_titles, R.array.Audio319148_track_descriptions, R.array.Audio319148_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // When the manager is busy, its broadcast delivers the list after onStart registers
            // the receiver; on a fresh start the expandable flags are recomputed, and a running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio319148_track_types,
                        R.array.Audio319148_track_files);
            }
            if (Audio319148_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys then control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 makes the colours come from the theme until the toolbar swatch supplies an
        // accent.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id, so the contents are filled in onPrepareDialog;
     * removeDialog discards an instance so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal;
        switch (id) {
            case DIALOG_TRACK_INFO : {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                retVal = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                retVal = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the waiting dialog cancels the running fetch and removes the dialog;
                // without a task nothing further happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                    }
                });
                break;
            }
            default: {
                retVal = super.onCreateDialog(id);
                break;
            }
        }

        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned as a toolbar action; otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and is stored so that
        // showRefreshAction and hideRefreshAction can expand and collapse its action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The visible row is saved before expansion so refreshAdapter can scroll back to
                // it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the now-playing text plus, for shareable items, the
                // URL; otherwise the playlist's current item is formatted through nowPlayingText,
                // and empty text falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item1.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = nowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Runs on every pause so the list scroll row is saved before the activity can be killed.
        savePlaylistPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section is shown only when its string is non-empty, and hidden together with
            // its heading and divider otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; setting it earlier would scroll against the old text height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Picks the fetcher: a new live stream URL uses StreamInfoTask, a live URL already
            // known to return no info shows the basic dialog at once, an asset uses AssetInfoTask
            // and any other URL uses UrlInfoTask; each reports back through showTrackInfo.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask newTask = new StreamInfoTask(callback);
                        infoTask = newTask;
                        newTask.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                        @Override
                        public void onStreamInfo(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String audioUri = item.url;
                            // Asset paths are joined with the playlist folder, for example folder
                            // "audio" and url "a.mp3" give "audio/a.mp3"; with no folder the URL
                            // is used alone.
                            String fullUri = (playlist != null ? playlist.folder : null);
                            if (fullUri != null && !"".equals(fullUri))
                                fullUri = fullUri + "/" + audioUri;
                            else
                                fullUri = audioUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullUri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio319148.this.removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Nothing is pending, as after a cancel during recreation, so the waiting dialog
                // is removed in a posted runnable, after the current prepare pass returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                Playlist.ShuffleMode mode = loadShuffleMode();
                int shuffleModeId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleModeId = R.id.shuffle_mode_off;
                MenuItem item = shuffleModeSubMenu.findItem(shuffleModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                // The checked repeat entry comes from the saved preference, not from the service.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(repeatModeId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists only: an EXPANDED status expands again, and a SAVED status reloads
        // the file with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Audio319148_PlaylistManager.getStatus(Audio319148.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is underway; onPause clears the mark.
        retainingConfig = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows; otherwise the previous value
        // is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // These keys must match the ones onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action; the service is created through BIND_AUTO_CREATE, and the
        // connection callback finishes the setup.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.lanrenex.deen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The filters list every action that the matching receiver tests, so an action added to a
        // receiver must also be added to its filter here.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrenex.deen.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrenex.deen.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrenex.deen.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                this.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrenex.deen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrenex.deen.Audio319148.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio319148_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, which is why serviceStarting is
        // checked too.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are forgotten so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId())  {
                case R.id.play:
                    // Play hands the playlist to the service and starts it at the playlist's
                    // current index, or at 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(this.playlist);
                        audioService.resumePosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null)
                            trackIndex = playlist.getCurrentIndex();
                        intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // With this list active, previous and next go to the service; otherwise only
                    // the local selection moves and the list redraws, with no playback.
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaybackActive()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The toggle reads the saved mode, not the playlist, so it stays consistent
                    // with the indicator.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast naming the new mode.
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
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int row) {
        // The group id encodes the action and the item id encodes the row, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone (only with telephony), 2
        // notification, 3 alarm, 4 share. Invalid rows get no menu.
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem item = playlist.getItem(row);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, row, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
                menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, row, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(int row) {
        // Negative rows are ignored; any other row starts playing through playTrack.
        if (row >= 0) {
            playTrack(row);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; if
            // writing is now allowed and a request is pending, the chain continues with the
            // storage permission, otherwise the pending request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestGroup != -1)
                        requestStoragePermission(permissionRequestCode, permissionRequestGroup);
                } else {
                    permissionRequestCode = -1;
                    permissionRequestGroup = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        // Below API level 23 there is no runtime check, so writing settings counts as allowed.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 map back to the ringtone types and set the sound only when the first result
        // is granted; the pending state is cleared on every path, including codes passed to the
        // superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestGroup, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestGroup, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestGroup, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestGroup = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handler = false;
        // The item id is the row index set in onCreateContextMenu, and -1 goes straight to the
        // superclass.
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 start the permission chain, going to the settings step first when
                // writing settings is not allowed yet.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    handler = true;
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    handler = true;
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            requestStoragePermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    handler = true;
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                // The row's details are formatted through nowPlayingText, with the
                                // app name as the fallback share text.
                                String shareText = nowPlayingText(item);
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppColors.getAppName(Audio319148.this, accentColor));
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    handler = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            boolean isLive = item.source.isLiveStream();
                            if (isLive) {
                                // Both branches store the item and open the waiting dialog;
                                // onPrepareDialog then chooses the fetcher.
                                pendingItem = item;
                                showDialog(DIALOG_GET_TRACK_INFO);
                            } else {
                                pendingItem = item;
                                showDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                    handler = true;
                    break;
                }
                // Groups 11 and 12 download a cacheable, non-live item, 11 asking for autoplay and
                // 12 not; without a bound cache service the request goes to AudioCacheService as
                // an intent.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isCacheable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanrenex.deen.extra.FROM_URI", item.url);
                                    intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handler = true;
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.isCacheable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lanrenex.deen.extra.FROM_URI", item.url);
                                    intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handler = true;
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    handler = true;
                    break;
                }
                // Groups 14 and 15 both just play the row.
                case 14: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handler = true;
                    break;
                }
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handler = true;
                    break;
                }
                // Groups 16 and 17 pause or stop only when the row is the current item of the list
                // the service is playing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentSong = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isPlayingCurrentSong) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handler = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentSong = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isPlayingCurrentSong) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handler = true;
                    break;
                }
                case 18: {
                    // Restart: for the row now playing, seek to 0 and reset its stored cache
                    // progress; for any other row, only reset the stored progress. The list
                    // redraws when something changed.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingCurrentSong = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (isPlayingCurrentSong) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handler = true;
                    break;
                }
                // Group 19 deletes the row's cached file, directly through the bound cache service
                // or by a DELETE intent when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item.url);
                            } else {
                                Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", item.url);
                                this.startService(intent);
                            }
                        }
                    }
                    handler = true;
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handler = super.onContextItemSelected(menuItem);
        }
        return handler;
    }

}
