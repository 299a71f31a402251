/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService and per-track downloads through a bound AudioCacheService. onStart
 * binds both services and registers four broadcast receivers, and onStop unbinds and unregisters
 * them, so service callbacks and broadcasts reach the activity only between those two calls. The
 * playlist is either built at once from resource arrays in onCreate or, when expandable, loaded,
 * expanded and saved by Audio319145_PlaylistManager, whose broadcasts replace the playlist field
 * and pass it on to the service. Shuffle and repeat modes persist in a shared preferences file and
 * are copied onto both the activity's and the service's playlist. The row context menu leads to
 * ringtone setting through a chain of permission steps, to sharing, to cache downloads and to a
 * track info dialog filled by background tasks.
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
 * The adapter built in refreshAdapter receives this activity as both its click listener and its
 * context menu listener, so taps and long presses on rows come back here as playlist positions;
 * View.OnClickListener covers the transport and mode buttons wired in onCreate.
 */
public class Audio319145 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Holds -1 until onCreate resolves it through AppColors.getThemeId; the share paths pass it to
     * AppColors.getAppName when a track gives no text of its own.
     */
    int themeId = -1;

    private static boolean sDefaultFlag = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached for the "material" key.
     */
    private static AndromoActivity.AndromoHelper sParentChecker = new AndromoActivity.AndromoHelper();
    /**
     * Together with pendingRequestType this remembers a ringtone request while permission dialogs,
     * the system settings screen and the permission result callback run; -1 in either field means
     * nothing is pending, and the chain's handlers reset both to -1 when the request ends or is
     * abandoned.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the chosen row: onContextItemSelected
     * passes the position as the type argument, and setRingtoneOfType later reads it back as its
     * position parameter.
     */
    private int pendingRequestType = -1;

    /**
     * The list shown in the rows. onServiceConnected may swap it for the service's own instance
     * when both describe the same playlist, and the playlist manager broadcasts replace it with a
     * newly loaded or expanded one.
     */
    private Playlist playlist;

    /**
     * These flags gate the ringtone, notification, alarm and share context menu entries and the
     * share toolbar action; nothing in this class sets them to false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cached lookup of R.id.track_title filled by setTrackTitle. onStop and playTrack set it back
     * to null, and updateSeekBar treats null as the sign that the title still has to be written
     * from the service's now-playing text.
     */
    private TextView trackTitleView;

    /**
     * URL of the last live stream whose query returned no information; isDifferentFromLastHtml
     * compares against it so that stream is not queried again, and it survives recreation through
     * the saved instance state.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView on save and reapplied by a
     * posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate uses it to decide whether the playlist load skips the one-day age
     * limit.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_INFO is shown, because
     * onPrepareDialog reads it to choose and start the task, and it is cleared once a result or a
     * failure arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background lookup now running, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Inflated content of the track info dialog, created in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    private int toolbarColor;

    /**
     * Created with the activity on the main thread, so Runnables posted to it by the info
     * listeners run on the UI thread where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate and set up with a fixed size and a vertical LinearLayoutManager; many
     * handlers call getAdapter on it without a null check, so the layout must provide
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu, or null when the menu has not been created yet or
     * the refresh entry was removed; showRefreshAction and hideRefreshAction expand or collapse
     * its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Text fields of the track info dialog. The info listeners and showTrackInfo fill them,
     * onPrepareDialog copies them into the views and hides each section whose text is null or
     * empty, and onSaveInstanceState keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored with the instance state and compared with the no_track string by the playback
     * receiver.
     */
    private String statusText;

    /**
     * True when the track arrays need expansion by the playlist manager instead of being built at
     * once; decided by Playlist.isExpandable in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh entry; set together with playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * When true, the next service connection or adapter refresh starts track 0; onCreate sets it
     * to false and both consumers clear it after use.
     */
    private boolean awaitingReload;

    /**
     * Bundle keys for the title text and refresh state, written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle keys for the track info dialog, including the item whose lookup was still running
     * when the state was saved.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_AUDIO_ITEM_BEING_QUERIED = "GettingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are a
     * separate numbering from the context menu groups below, so equal values do not clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;
    /**
     * Group ids of the row context menu. Each entry is added with its action as the group id and
     * the row position as the item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Preference keys. The first two live in the shared "com.lanrenex.deen.AudioActivity"
     * preferences file read by getShuffleMode and getRepeatMode; the last lives in this activity's
     * private preferences, where savePlaybackState stores the first visible row.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * The cache service seen through CacheDialogHelper, handed to the adapter by refreshAdapter;
     * null while the cache service is not connected.
     */
    private CacheDialogHelper cacheHandle;

    /**
     * Request codes for the three sound types; they serve both as runtime permission request codes
     * and as the pending request value that onActivityResult replays.
     */
    private final static int REQUEST_CODE_SET_RINGTONE = 1;
    private final static int REQUEST_CODE_SET_NOTIFICATION = 2;
    private final static int REQUEST_CODE_SET_ALARM = 3;

    /**
     * Cached views of the player bar. seekBar is fetched again by updateSeekBar and set to null in
     * onStop, and the time views are looked up lazily by setCurrentTime and setTotalTime.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting tint values that applyThemeColors replaces in onCreate and again when the toolbar
     * swatch arrives; accentColor marks active controls and modes, defaultColor inactive ones.
     */
    private int accentColor = 0xDFFFFFFF;
    private int defaultColor = 0xDFFFFFFF;

    /**
     * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * serviceBound is set when the connection reports in, serviceBinding as soon as bindService is
     * called; onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Bound cache service and its state. cacheBound guards binding and unbinding, and
     * cacheSyncTask is the reconciliation run started on each connection and cancelled in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Gives "audio_event", the lower-cased activity type plus the suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319145_activity_title);
    }

    /**
     * Receives playback broadcasts from AudioService; registered in onStart only while this field
     * is null, and unregistered and cleared in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On connection the service instance is stored, the seek bar and the blinking paused clock are
     * brought up to date, and the two playlists are reconciled: if the service already holds the
     * same playlist with items, the activity adopts the service's instance so both work on one
     * current index; if the service holds none or an empty one, it receives the activity's
     * playlist.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be the ServiceBinder handed out by AudioService; its
            // reference yields the running service object.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused track of this playlist gets the blinking current time right away, since the
            // Paused broadcast would start it only on the next state change.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Clearing the resume position and turning auto play off here means the
                        // reconnection itself requests no playback.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter may not exist yet while the playlist is loading;
                        // refreshAdapter then creates it later from the adopted playlist held in
                        // the field.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A reload that asked to start playing begins at the first track once the service
                // is available.
                if (awaitingReload) {
                    playTrack(0);
                    awaitingReload = false;
                }
            }

            // The indicators are redrawn from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service loads its state file, is handed to the rows as their cache
     * helper, and a new CacheSyncTask starts to bring the stored states in line with the player;
     * onStop cancels that task and unbinds.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Queues the state file named after this activity before the rows are refreshed and
            // read it.
            cacheService.queueCache("Audio319145_cache.dat");
            // The rows show the cache's states, kept in step with the player by the sync task.
            cacheHandle = cacheService;
            refreshAdapter();
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio319145.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Background pass over the playlist that reconciles each cached entry with the player: stale
     * cached entries are removed, queued ones start downloading when auto download is on, and the
     * current item's state is set from the audio service. It returns whether anything changed, and
     * onPostExecute then redraws the rows. The activity reference is assigned after construction
     * and before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319145 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changesMade = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change during the pass takes effect on
                // the next connection.
                boolean checkFilesExist = CacheSettings.shouldVerifyFiles();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays another playlist no row is current; currentItem is
                    // then AudioItem.empty(), and the play state block below is skipped because
                    // playingPlaylist is false.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each item, so cancellation from onStop stops
                    // it between items.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Entries marked cached are dropped. With file verification
                                // on, they are kept only while their cached file exists, and a
                                // null or empty URL counts as missing.
                                if (cacheItem.cached) {
                                    boolean delete = true;
                                    if (checkFilesExist) {
                                        delete = !(activity.cacheService != null && url != null
                                                && url.length() > 0 && (new File(activity.cacheService.getPath(url)).exists()));
                                    }
                                    if (delete) {
                                        activity.cacheService.removeItem(url, false);
                                        changesMade = true;
                                    }
                                }

                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto download on, a QUEUED entry for a cacheable, non-live
                                // item starts downloading without autoplay; live streams stay
                                // queued.
                                if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url, false, false /*autoPlay*/);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // If isn't the current playing item then mark as stopped
                                    boolean cont = true;
                                    if (playingPlaylist && isCurrentItem) {
                                        cont = false;
                                    }
                                    if (cont) {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }

                            // Worked case: the service plays this playlist and reports playing
                            // while streaming, so the current row becomes STREAMING; playing from
                            // a file gives PLAYING, paused gives PAUSED, and a stopped service
                            // leaves the row's state as it is.
                            if (playingPlaylist) {
                                // Check currently playing item, just in case service died somehow
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                            changesMade = true;
                                        } else {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                            changesMade = true;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                            changesMade = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cleanup of cached entries runs, because
                    // no play state can be confirmed.
                    int itemCount = activity.playlist.size();
                    // Same cleanup rule as in the branch above, without any state changes.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean delete = true;
                                    if (checkFilesExist) {
                                        delete = !(activity.cacheService != null && url != null
                                                && url.length() > 0 && (new File(activity.cacheService.getPath(url)).exists()));
                                    }
                                    if (delete) {
                                        activity.cacheService.removeItem(url, false);
                                        changesMade = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast the raw result back to Boolean.
            return new Boolean(changesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changesMade = (Boolean) result;
            // A cancelled run or one without changes leaves the rows alone; the rows read their
            // states from the cache, so only a redraw is needed.
            if (!isCancelled() && changesMade) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row without a position, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            Audio319145.getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries carry the action in their group id and the row position in their item id, which
     * onContextItemSelected decodes. Nothing is added for an invalid position; a null item still
     * gets the sound and share entries under a generic header, but no track info or cache entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check
            // repeated in setRingtoneOfType.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // A remote track can be downloaded into the cache, its download cancelled, and its
            // file deleted again.
            if (item != null && item.isCacheable() && cacheService != null) {
                // States are checked in order: a running download offers only cancelling, a cached
                // file only deleting, and anything else both download entries.
                if (cacheService.getState(item.url) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheService.isCached(item.url)) {
                    menu.add(CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                } else {
                    menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The share entry is forced into the toolbar or removed; the refresh entry is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started here
     * through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode each time the menu opens:
        // SEQUENTIAL checks "off" and any other shuffle mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem subItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                MenuItem subItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // An unknown repeat mode falls back to checking the "off" entry.
                switch (repeatMode) {
                    case OFF:
                        subItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        subItem = sub.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        subItem = sub.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        subItem = sub.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each handled entry sets handled so the superclass sees only the rest; the shuffle entries
     * leave it false, so after being applied they are passed on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is stored first so the list can return to it once the
                // expanded playlist is shown.
                savePlaybackState();
                expandPlaylist();
                Audio319145.getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Playback commands go to the service as started intents using the action
                    // names the service itself provides.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.share: {
                String title = "";
                // Without a prepared service the share text comes from the playlist's current
                // item, if any. Otherwise it is the now-playing text wrapped in listening_to,
                // skipped when it equals no_track, followed by a space and the URL when the
                // current item allows sharing it.
                if (audioService == null || !(audioService.isPrepared())) {
                    // Not currently playing a track
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item1 = playlist.getCurrentItem();
                            title = buildTrackTitle(item1);
                        }
                    }
                } else {
                    String curTitle = audioService.getNowPlayingText();
                    if (curTitle != null && curTitle.length() > 0 && !curTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, curTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.shouldShareUrl()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += item1.url;
                        }
                    }
                }

                // Falls back to a listening_to text naming the app when no track text was found.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
                }

                // Create the text message with a string
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
            }
            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Steps run in order: the control bar stub is inflated, buttons and list are wired, the theme
     * is resolved, saved dialog and refresh state is restored, and then the playlist is built or
     * its load requested before ads, display rotation and colors are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio319145_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            stubControls.setInflatedId(View.NO_ID);
            View inflatedView = stubControls.inflate();
            if (inflatedView == null) {
                stubControls.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by updatePlayPauseButtons; each control that is found
        // gets this activity as its click listener.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppColors.getThemeId(this);
        }

        // A restored dialog or a lookup that was still running marks track info as pending, which
        // later makes the playlist load drop the age limit.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_AUDIO_ITEM_BEING_QUERIED);
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status text is shown at once so the title bar does not come up empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        awaitingReload = false;
        // When no load is running, an expandable playlist is requested from the manager and
        // arrives by broadcast, with a limit of 86400000 ms, that is 24 × 60 × 60 × 1000 or one
        // day, lowered to 0 when track info is showing or pending; a fixed playlist is built here
        // from the four resource arrays and shown at once.
        if (!Audio319145_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319145_track_types,
                    R.array.Audio319145_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // The expander is keyed by the same id as in expandPlaylist, and the stored
                // shuffle and repeat modes are applied before the build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio319145/playlist_800247_633959_319145";
                Playlist.PlaylistExpander tracks = expander.addTracks(Audio319145.this/*context*/, R.array.Audio319145_track_files,
                        R.array.Audio319145_track_titles, R.array.Audio319145_track_descriptions,
                        R.array.Audio319145_track_types);
                tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = Audio319145.this.getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // A load is already running; without saved state the flags are recomputed from the
            // track arrays, and the spinner is shown if the manager is still expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio319145.this,
                        R.array.Audio319145_track_types, R.array.Audio319145_track_files);
            }
            if (Audio319145_PlaylistManager.isExpanding(Audio319145.this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(Audio319145.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    private int displayRotation = -1;

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint; SHUFFLE only
     * changes the tint to the accent and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the repeat icon inactive; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the repeat icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible. The activity starts the
     * task when playback of this playlist is paused and stops it on Preparing, Stopped and
     * Playing, making the view visible again each time.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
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
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so true
     * is returned there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second step of the ringtone chain, reached once writing system settings is allowed. With
     * external storage permission granted it sets the sound at once and clears the pending
     * request; otherwise it shows a rationale dialog or asks directly, and
     * onRequestPermissionsResult continues with the stored values under the same request code.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again if they accept
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog answers later, so the stored pendingRequestCode is
                                // used as the request code rather than the method argument.
                                ActivityCompat.requestPermissions(Audio319145.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // If successful then continue on in onRequestPermissionsResult().
            }
        } else {
            // requestCode picks the sound type, while the type argument carries the row position
            // through to setRingtoneOfType.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtoneOfType(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtoneOfType(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setRingtoneOfType(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending ringtone setting
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * First step of the ringtone chain when writing system settings is not yet allowed: the
     * request is stored and the user is asked to open the system screen, which returns through
     * onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRequestType = ringtoneType;

        //Build the dialog and set up the button click handlers
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //User clicked Ok so set up the intent
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings screen for this app.
                        intent.setData(Uri.parse("package:com.lanrenex.deen"));
                        //Fire the intent with a request code
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    /**
     * The same click handler serves both buttons and tells them apart by its which argument;
     * backing out of the dialog calls the cancel handler, which also clears the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Coming back from the write-settings screen: if permission is now granted, the stored request
     * goes on to the storage check; otherwise it is dropped. Other request codes go only to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Final step of the storage permission request, where pendingRequestType holds the row
     * position. A denied or empty result sets nothing, and the pending request is cleared on every
     * path, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * The item id is the row position set in onCreateContextMenu and the group id the action.
     * Worked case: choosing the alarm entry on row 3 gives group 3 and id 3; with settings
     * writable this calls checkPermissionAndSetRingtone(3, 3), and with storage granted
     * setRingtoneOfType(3, TYPE_ALARM). Unknown groups return the superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int position = menuItem.getItemId();
        if (position != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_CODE_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_CODE_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    // The row's item gives the share text through buildTrackTitle, falling back to
                    // an app-name text; a missing playlist or item shows a toast and no intent is
                    // sent.
                    if (shareEnabled) {
                        String title = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                title = buildTrackTitle(item);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppColors.getAppName(this, themeId));
                                }
                                // Create the text message with a string
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    // Only the item is recorded here; showing the progress dialog makes
                    // onPrepareDialog start the lookup for it.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.source.isLiveStream();
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    // A bound cache service is told directly; otherwise a started intent with the
                    // DOWNLOAD action carries the URL and the autoplay flag.
                    // AudioCacheServiceReceiver starts the track when a cache broadcast carries
                    // its URL with the autoplay flag set.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.url, false, true /*autoPlay*/);
                            } else {
                                // Start downloading the file
                                Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", item.url);
                                intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", true /*autoPlay*/);
                                startService(intent);
                            }
                            Audio319145.getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item.url, false, false /*autoPlay*/);
                                // This break leaves the switch, so the intent below is built only
                                // when the cache service is not bound.
                                break;
                            }
                            // Start downloading the file
                            Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", item.url);
                            intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false /*autoPlay*/);
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    Audio319145.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_STREAM:
                    playTrack(position);
                    Audio319145.getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop apply only when the row is the service's current track of
                    // this same playlist; otherwise the entry does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the service's current track the player seeks to 0 and the stored progress is
                // reset; for any other row only the stored progress is reset, which needs the
                // bound cache service. The rows are redrawn whenever something was reset.
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean updateUI;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            updateUI = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            updateUI = true;
                        } else {
                            updateUI = false;
                        }
                        if (updateUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service, or else as a DELETE intent carrying
                // the URL; the break after deleteItem skips the intent.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.url);
                                break;
                            }
                            Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                    break;
                // Unknown groups return here, so handled is set only for the groups listed above.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs before every display of a managed dialog. For the track info dialog it copies the
     * stored text fields into the reused view, showing each heading, line and text only when its
     * value is non-empty; for the progress dialog it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A missing or empty title is shown as the track_has_no_title text instead
                        // of a blank line.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post so it runs after the
                            // dialog's layout has measured the description.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView1 = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView1.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_INFO: {
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams are queried for their Shoutcast status
                    if (item.source.isLiveStream()) {
                        String url = item.url;
                        // A live stream is queried through StreamInfoTask unless its URL equals
                        // lastBadHtml, the last one that gave no information; in that case the
                        // dialog is shown at once with empty stream info.
                        if (isDifferentFromLastHtml(url)) {
                            pendingTrackInfoItem = item;
                            StreamInfoListener streamInfoListener = new StreamInfoListener(this, item);
                            StreamInfoTask task = new StreamInfoTask(streamInfoListener);
                            currentTask = task;
                            task.execute(new String[]{url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        InfoLoadListener listener = new InfoLoadListener(this, item);
                        // Assets are opened through the app's AssetManager with a non-empty
                        // playlist folder put in front, so folder "tracks" and url "a.mp3" open
                        // "tracks/a.mp3". An IOException clears the task and posts ErrorRunnable,
                        // which shows the basic info without tag data.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String url = item.url;
                                String assetPackage = (playlist != null ? playlist.folder : null);
                                if (assetPackage != null && !"".equals(assetPackage)) {
                                    url = assetPackage + "/" + url;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is read from its URL by UrlInfoTask.
                            UrlInfoTask task = new UrlInfoTask(listener);
                            currentTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item recorded, the progress dialog is closed and an error toast
                    // shown, posted so it runs after this preparation returns.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them. The track
     * info view is inflated here and kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK and cancel clear showingTrackInfo so the dialog is not reopened
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // When a lookup is running, cancelling the progress dialog cancels it and removes
                // the dialog, so the next request builds and prepares a new one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * Bindings and receivers are released in onStop; here the lookup and the blinking clock are
     * stopped and the service reference dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written to preferences each time the activity
        // leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Coming back to an expandable playlist: an EXPANDED manager status triggers a new expansion,
     * a SAVED status a reload with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio319145_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            outState.putParcelable(KEY_AUDIO_ITEM_BEING_QUERIED, item);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless a bind is done or in progress, registers each receiver only
     * while its field is null, and binds the cache service. On a first start the service is not
     * connected yet when updateSeekBar runs at the end, so the bar stays disabled until
     * onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lanrenex.deen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Create intent receiver for service messages
            IntentFilter intentFilter = new IntentFilter("com.lanrenex.deen.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanrenex.deen.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanrenex.deen.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanrenex.deen.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (!cacheBound) {
            bindService(new Intent("com.lanrenex.deen.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            // Cache broadcasts for finished, already present, changed and deleted downloads, each
            // of which redraws the rows.
            IntentFilter intentFilter = new IntentFilter("com.lanrenex.deen.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrenex.deen.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.lanrenex.deen.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.lanrenex.deen.AudioCache.broadcast.DELETED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            // Create intent receiver for ringtone service messages
            IntentFilter intentFilter = new IntentFilter("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanrenex.deen.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Create intent receiver for playlist manager messages
            IntentFilter intentFilter = new IntentFilter("com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving one.
        if (playlistExpandable && !Audio319145_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also needed when only the bind call was made and the connection has not
        // reported in yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next lookups fetch them again, and the refresh spinner
        // is collapsed, which also clears progressWhenReady.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.prev:
                    // Previous and next go to the service only when it plays this playlist;
                    // otherwise the playlist's current index moves locally and the rows are
                    // redrawn, without starting playback.
                    boolean audioServiceReady = isPlayingPlaylist();
                    if (audioServiceReady) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.play: {
                    // The activity's playlist is handed to the service first, then the play intent
                    // names the playlist's current index as the track, or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", index);
                        intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Audio319145.getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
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
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Tapping the shuffle indicator toggles between sequential and shuffled order
                    // and shows a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                    // with a toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * A themeColor of -1 takes the accent from the control color of the toolbar theme, if that
     * attribute resolves; any other value is used directly. The inactive color is derived from the
     * same theme and the accent, or equals the accent when the attribute is missing. Transport
     * buttons and time texts get the accent, the two mode indicators the inactive color.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            accentColor = themeColor;
        }
        defaultColor = accentColor;
        int toolbarThemeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            defaultColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView curTimeView = (TextView) findViewById(R.id.time_current);
        if (curTimeView != null) {
            curTimeView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        // A toolbar color of -1 leaves the control bar background unchanged; the theme color is
        // passed on in every case, and -1 there means the accent comes from the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The manager is given a playlist holding only the id and the modes as its current playlist,
     * then an EXPAND request naming the four resource arrays and the save file, with saving after
     * expansion turned on. The finished list comes back as a PLAYLIST_EXPANDED broadcast, and the
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrenex.deen.Audio319145.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio319145_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this/*context*/);
        expander.id = "Audio319145/playlist_800247_633959_319145";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio319145_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319145_track_files);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319145_track_titles);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319145_track_descriptions);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319145_track_types);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319145_playlist.json");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Applies the mode to the service, to the shown playlist and to the indicator, stores its name
     * in the shared preferences, and shows the toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is, together with the playlist's
     * playback state name and current index; nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name wins and OFF is its default; the playlist, then the service, then OFF are
     * used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", 0);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * The chosen mode is set on both the activity's and the service's playlist. Shuffling
     * reshuffles the activity's list, and the service's list only when its order differs from the
     * activity's, so a service list that already has that order is not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean resetPlaylist = true;
                if (playlist != null) {
                    if (audioServicePlaylist.hasSameOrder(playlist)) {
                        resetPlaylist = false;
                    }
                }
                if (resetPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity", 0);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter on first use and afterwards only gives it the current playlist; the
     * cache helper is set on it each time so rows see a cache service that connected later. The
     * list then scrolls to the row saved by savePlaybackState.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this/*context*/, this, this, playlist, R.layout.audio_list_row_audio319145);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            ((PlaylistAdapter) recyclerView.getAdapter()).cache = cacheHandle;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // A pending reload starts track 0 only when the service is stopped, or paused on a
            // different playlist; the flag is cleared either way.
            if (awaitingReload && playlist != null && audioService != null) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
                awaitingReload = false;
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when the service already plays the same playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist; a service holding no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist equals the activity's, the current index is left as
                // it is; when it is a different playlist altogether, the method returns without
                // handing anything over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item, so a service at index 4 with a matching item puts index 4 on the new
                    // list; otherwise the item is looked up in the new list by value and then by
                    // URL, and an index the new list rejects as invalid leaves its index
                    // untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the rows show the right play state for
                // the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing and the seek bar
     * exists, so pausing or stopping ends the updates.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when playing is true and the service plays this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean audioServiceReady = false;
        if (playing && isPlayingPlaylist()) {
            audioServiceReady = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioServiceReady) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioServiceReady) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the seek bar again and enables it only when the service plays this playlist. For a
     * prepared track it sets the maximum to the duration, the progress and both time texts, and
     * starts the one-second updater while playing; a track that is not prepared shows position 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags move playback, and only when the service plays this playlist;
                // the current time text follows the drag in any case while a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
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
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion; maxAge is passed in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lanrenex.deen.Audio319145.PlaylistManager.action.LOAD", null, Audio319145.this, Audio319145_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319145_playlist.json");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is passed through the manager's static current playlist before the SAVE request
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanrenex.deen.Audio319145.PlaylistManager.action.SAVE", null, Audio319145.this, Audio319145_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319145_playlist.json");
        Audio319145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu is not built yet, the request is remembered in progressWhenReady and carried out
     * by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the menu item exists and drops any deferred spinner request in
     * either case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts of SetRingtoneService.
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

    /**
     * Handles the manager's broadcasts. A loaded or expanded playlist replaces the shown one with
     * the stored modes applied, is reconciled with the service and redrawn, and after a load it is
     * saved again; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingPlaylist = false;
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as playing it, so it receives the new list below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319145_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // After a load the seek bar is refreshed and a paused track of this playlist
                    // gets the blinking clock.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist arrived, so the track arrays are expanded afresh.
                expandPlaylist();
            } else if ("com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playingPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319145_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner is collapsed after an expansion even when the manager returned no
                // playlist.
                hideRefreshAction();
            } else if (!"com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanrenex.deen.Audio319145.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes the
                // screen, by stopping the spinner.
                String msg = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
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
     * A track downloaded to be played is played; every cache change redraws the rows' states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * The URL in the broadcast is matched against the playlist; a match with the autoplay flag
         * set starts that track, and the rows are redrawn for every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int index = playlist != null ? playlist.indexOf(intent.getStringExtra("com.lanrenex.deen.extra.FROM_URI")) : -1;
            if (index != -1 && intent.getBooleanExtra("com.lanrenex.deen.extra.AUTOPLAY", false)) {
                playTrack(index);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Playback broadcasts are ignored unless the service plays this playlist. State changes reset
     * or refresh the player bar and redraw the rows; position, now-playing text and error
     * broadcasts update the seek bar and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
                    intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    // The state extra is a PlaybackState name. Preparing resets position and time
                    // and shows the pause button, Stopped resets them and shows play, Playing
                    // reloads the seek bar, and Paused starts the blinking clock.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, a title other than the no_track text is cleared to an empty
                            // string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                String curTrack = "";
                                setTrackTitle(curTrack);
                            }
                            break;
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a real text arriving while the service is
                    // stopped and a title other than no_track is already shown is replaced by an
                    // empty string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.lanrenex.deen.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Sets the playlist's current index first and reads the track through the adapter; only when
     * both a track and a service exist is the playlist handed to the service and started at that
     * index. trackTitleView is cleared so updateSeekBar writes the new title, and if the service
     * is not bound the same intent is used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /** Shows the track info dialog with the title, album, artist and year read from a file or URL. */
    final class InfoLoadListener implements TrackInfoTask.Listener {
        /**
         * Receives tag data read by AssetInfoTask or UrlInfoTask; the dialog work is posted to the
         * activity's handler so it runs on the UI thread.
         */
        private final Audio319145 activity;
        private final AudioItem item;

        InfoLoadListener(Audio319145 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
            activity.currentTask = null;
            activity.pendingTrackInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(DIALOG_GETTING_INFO);
                        // An empty or missing tag title falls back to the item title; the stream
                        // field is cleared and the description comes from the playlist item.
                        activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        activity.trackInfoAlbum = album;
                        activity.trackInfoArtist = artist;
                        activity.trackInfoYear = year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /** Shows the Shoutcast status of a live stream once it has been queried. */
    final class StreamInfoListener implements StreamInfoTask.Listener {
        /**
         * Called with the result of the stream query started in onPrepareDialog.
         */
        private final Audio319145 activity;
        private final AudioItem item;

        StreamInfoListener(Audio319145 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(ShoutcastInfo info) {
            // A null result, or the instance returned by ShoutcastInfo.empty(), marks the stream
            // so it is not queried again; the dialog is shown either way.
            if (info == null || info == ShoutcastInfo.empty()) {
                // Remember the stream so that it is not queried again
                activity.lastBadHtml = item.url;
            }
            activity.showTrackInfo(item, info);
        }
    }

    /** Falls back to the basic track info when the track could not be read. */
    final class ErrorRunnable implements Runnable {
        /**
         * Posted when an asset cannot be opened; shows the basic item info with no stream data.
         */
        private final Audio319145 activity;
        private final AudioItem item;

        ErrorRunnable(Audio319145 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, null);
        }
    }

    /** Closes the progress dialog when there is no track to query. */
    final class NoItemRunnable implements Runnable {
        /**
         * Posted when no item was recorded for the lookup.
         */
        private final Audio319145 activity;

        NoItemRunnable(Audio319145 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null URL gives false, so it is never queried and the dialog shows empty stream info; any
     * other URL counts as different unless it equals lastBadHtml, so a stream whose last query
     * gave nothing returns false.
     */
    private boolean isDifferentFromLastHtml(String item) {
        boolean different = false;
        if (item != null) {
            different = !(item.equals(lastBadHtml));
        }
        return different;
    }

    /**
     * Clears the lookup state at once and posts the dialog work to the UI thread. Without stream
     * info the title is the item title; with it, a non-empty song title is added after two line
     * separators, and a five-line block lists status, current and unique listeners, peak
     * listeners, maximum listeners and bitrate. Artist, album and year are cleared.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            final AudioItem trackItem = item;
            final ShoutcastInfo info = shoutcastInfo;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Display any other Shoutcast info too
                        StringBuffer sb = new StringBuffer();
                        String state = "";
                        // A non-zero status is shown as online, zero as offline.
                        if (info.status != 0) {
                            state = getString(R.string.metadata_status_online);
                        } else {
                            state = getString(R.string.metadata_status_offline);
                        }
                        sb.append(state).append(newLine);
                        state = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        sb.append(state).append(newLine);
                        state = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        sb.append(state).append(newLine);
                        state = getString(R.string.metadata_max_listeners, info.maxListeners);
                        sb.append(state).append(newLine);
                        state = getString(R.string.metadata_bitrate, info.bitrate);
                        sb.append(state);
                        trackInfoShoutcast = sb.toString();
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state keeps the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up on first use; onStop leaves this one cached, unlike the title view and the
     * seek bar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Phase of the blinking clock: a run shows the view when true and hides it when false, then
     * flips the value.
     */
    private boolean blinkVisible = false;

    /**
     * A device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean supported = false;
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            supported = true;
        }
        return supported;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and for ringtones a phone device; each failure shows its own toast. Notification and
     * alarm sounds may be set without telephony. On success SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtoneOfType(int position, int type) {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(Audio319145.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean cancel = false;
                        if (!isPhoneDevice()) {
                            switch (type) {
                                case RingtoneManager.TYPE_RINGTONE:
                                    cancel = true;
                                    Toast.makeText(Audio319145.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                    break;
                            }
                        }
                        if (!cancel) {
                            Intent intent = new Intent(Audio319145.this, SetRingtoneService.class);
                            intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio319145.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio319145.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio319145.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the ringtone chain are named; any other type
     * throws IllegalArgumentException.
     */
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
     * Null and empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True only when a service is bound and it holds the same playlist as the activity; the
     * transport buttons, the seek bar and the playback receiver rely on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;
        playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present. For example, title "Song",
     * artist "Band", album "Live" gives "Song (Band, Live)". The URL is appended when the item
     * allows sharing it, and a non-empty result is wrapped in the listening_to text.
     */
    private String buildTrackTitle(AudioItem item) {
        // Worked case: title "Song" with only album "Live" gives "Song (Live)", and with none of
        // artist, album or year it gives just "Song".
        String title = "";
        if (item != null) {
            // An item without a title is shared by URL alone, and one with neither gives an empty
            // text.
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = item.title + " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                } else {
                    title = item.title;
                }
                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                title = item.url;
            }
        }

        // Callers test for the empty string to put their own app-name text in its place.
        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }
}
