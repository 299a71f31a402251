/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService, using direct calls on the service
 * object and start-service intents that carry its action strings. The playlist is either built
 * here from resource arrays or, when those arrays describe an expandable list, obtained through
 * Audio319152_PlaylistManager, which loads, expands and saves it in the background and answers
 * with broadcasts. onStart binds the service and registers the broadcast receivers, and onStop
 * undoes both, so every receiver and service call runs between those two points. Shuffle and
 * repeat modes persist in a named preferences file, the list scroll position and playback state in
 * the activity's own preferences, and the track info dialogs keep their content across recreation
 * through the instance state bundle.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import com.lanrenex.deen.Playlist.RepeatMode;
import com.lanrenex.deen.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item click and context menu
 * listener that PlaylistAdapter is given in refreshPlaylistList, so list rows call back into
 * onItemClick and onCreateContextMenu with their list position.
 */
public class Audio319152 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Keys into the activity's private preferences, all written by savePlaylistState. Of the
     * three, only LIST_INDEX_KEY is read back in this class, by refreshPlaylistList to restore the
     * scroll position.
     */
    private static final String STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Keys for the shuffle and repeat modes. These are stored in the preferences file opened by
     * getShuffleMode and getRepeatMode, not in the activity's own preferences, and hold the enum
     * constant names.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle key for statusText, which onCreate restores and shows in the title view before the
     * service reports anything.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the track info dialog's text fields and its scroll offset, written in
     * onSaveInstanceState and read back in onCreate so a reopened dialog shows the same content.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the refresh progress and menu flags and for whether the playlist comes from
     * the playlist manager; onCreate reads them back after recreation.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Bundle keys for whether the info dialog is showing, the last live stream URL that returned
     * no info, and the item whose info is still being fetched.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Separator used to build the 0:00 text shown when no position or duration is known.
     */
    private static final String TIME_SEP = ":";

    /**
     * Group ids for context menu entries. Every entry's item id is the list position, and
     * onContextItemSelected switches on the group. onCreateContextMenu adds only groups 6, 1, 2, 3
     * and 4, while onContextItemSelected also handles the remaining groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_ADD_TRACK_TO_CACHE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_THIS_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_THIS_TRACK = 16;
    private static final int MENU_GROUP_STOP_THIS_TRACK = 17;
    private static final int MENU_GROUP_RESTART_THIS_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    private static boolean sFirstLaunch = true;

    /**
     * Shared helper whose isReachable call decides whether the parent screen can be reached.
     */
    private static AndromoActivity.AndromoHelper themeHelper = new AndromoActivity.AndromoHelper();

    /**
     * Last text put into the track title view. setTrackTitle keeps it even when the view is
     * missing, the bundle saves it, and the stop handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Toolbar swatch color, applied to the control bar background when onToolbarSwatchReady gets a
     * color other than -1.
     */
    private int toolbarColor;

    /**
     * startProgressWhenReady records that the refresh progress was asked for before the options
     * menu existed; needRefreshAction decides whether the refresh item stays in the menu;
     * playlistExpandable says the playlist comes through the playlist manager rather than straight
     * from the resource arrays.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Refresh item found in onCreateOptionsMenu; null while the menu is not built or when the
     * refresh item was removed, in which case showRefreshAction only sets a flag.
     */
    private MenuItem refreshMenuItem;
    /**
     * When set, the first track is played once the service connects or the list is refreshed;
     * onCreate clears it and both places that act on it clear it afterwards.
     */
    private boolean pendingPlaylistRefresh;
    private boolean retainingInstance;

    /**
     * The list of tracks and its layout manager; the layout manager also supplies the first
     * visible row that savePlaylistState stores.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Theme id from AppColors, fetched once in onCreate while still -1, and passed to
     * AppColors.getAppName when the share text falls back to the app name.
     */
    int listenerType = -1;

    /**
     * The list shown by the adapter. When the service already holds the same tracks,
     * onServiceConnected replaces this with the service's own instance, so index and state changes
     * made by one side show on the other.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; it stays null until the first
     * connection, which is why each use checks it first.
     */
    private AudioService audioService;
    /**
     * Receiver for playback broadcasts; non-null exactly while it is registered between onStart
     * and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service reference set when cacheServiceConnection connects. While it is null,
     * downloads and deletes are sent as start-service intents instead of direct calls, and the
     * cache-only actions are skipped.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheDialogHelper cacheServiceLink;
    /**
     * Background task that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Control views, looked up lazily on first use. onStop drops seekBar and, together with
     * playTrack, the title view, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Receivers for playlist manager and set-ringtone broadcasts; registered in onStart only when
     * null and unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * One storage-permission request code per sound type, so onRequestPermissionsResult knows
     * which type to set; 50 is the request code of the system write settings screen handled in
     * onActivityResult.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    private static final int REQUEST_SYSTEM_SETTINGS_WRITE_PERMISSION = 50;
    /**
     * The request code and list position waiting on a permission answer, with -1 meaning nothing
     * pending. pendingRingtoneType holds a list position, not a RingtoneManager type; the type
     * comes from pendingRequestCode.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Single toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Colors for enabled and disabled control icons, recomputed by applyThemeColors and read by
     * the shuffle and repeat indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection;
     * serviceStartRequested is true from bindService until onStop, so onStart and playTrack do not
     * bind a second time while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Switches for the context menu entries and the toolbar share action; all start enabled and
     * nothing in this class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the blinking time label, flipped on every blink tick.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity object is built on the main thread, so runnables posted to it may
     * touch views and dialogs from the info tasks' callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; stays -1 if there is no default display.
     */
    private int displayRotation = -1;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set through the overridden setContentView, so the views looked up below
        // come from audio_main.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319152_activity_title);

        // The control bar is inflated from a stub. Setting the inflated id to NO_ID keeps the
        // inflated layout's own root id, which onToolbarSwatchReady later looks up as
        // music_controls; the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need this activity as click listener.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is not null-checked, so audio_main must contain it; the adapter is
        // attached later by refreshPlaylistList.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listenerType == -1) {
            listenerType = AppColors.getThemeId(this);
        }

        // Restores the info dialog state and flags. savedShowingTrackInfo becomes true if a dialog
        // was showing or an info lookup was in progress, and that later forces a fresh playlist
        // load instead of accepting a day-old saved file.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            savedShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once so the bar is not empty before the service sends
            // its first now-playing broadcast.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // Cleared on every creation, so a refresh request from an earlier instance never plays a
        // track here.
        pendingPlaylistRefresh = false;

        // When the playlist manager is idle, the playlist is either requested from it (expandable
        // list) or built directly from the resource arrays. When the manager is busy, nothing is
        // built here; the playlist arrives through PlaylistManagerReceiver once the manager
        // broadcasts.
        if (! Audio319152_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio319152_track_types,
                                                       R.array.Audio319152_track_files);
            if (playlistExpandable) {
                // A saved playlist file up to one day old is accepted. If an info dialog was open
                // or its lookup pending, the age limit drops to 0, and needRefreshAction keeps the
                // refresh item in the menu.
                long maxFileAge = DateUtils.DAY_IN_MILLIS;
                needRefreshAction = true;
                if (savedShowingTrackInfo || gettingTrackInfo != null) {
                    maxFileAge = 0L;
                }
                loadPlaylist(maxFileAge);
            }
            else {
                // Builds the playlist from the file, title, description and type arrays, with the
                // same id the manager uses and the shuffle and repeat modes from preferences, then
                // shows it at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio319152/playlist_800247_633959_319152";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                                      R.array.Audio319152_track_files,
                                      R.array.Audio319152_track_titles,
                                      R.array.Audio319152_track_descriptions,
                                      R.array.Audio319152_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistList();
            }
        }
        else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved flags
            // stand. If the manager is expanding, the refresh progress is shown, or queued until
            // the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio319152_track_types,
                                                           R.array.Audio319152_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio319152_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the control color from the toolbar theme;
        // onToolbarSwatchReady later reapplies with the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * Called by the base class to supply the layout; onCreate relies on it for every findViewById.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A window color of -1 means no swatch color, so the control bar background is left alone and
     * only the icon and text colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319152_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * With color -1 the active color comes from the toolbar theme's control color and is left
     * unchanged when there is no toolbar theme; any other value is used as given. The inactive
     * color is derived from the theme and the active color, or equals the active color when there
     * is no theme. Transport icons and time and title texts take the active color, while shuffle
     * and repeat start inactive until their indicators recolor them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(
                this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(
                    this, toolbarTheme));
            }
        }
        else {
            activeColor = color;
        }
        // Without a toolbar theme there is nothing to derive a dimmer color from, so both colors
        // match.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(
            this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(
                this, toolbarTheme), activeColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable according to the shared helper's check for the material
        // variant.
        return themeHelper.isReachable(this, "material");
    }

    // Audio service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Picks up the service object, refreshes the seek bar and settles whose playlist is used.
        // An empty service gets this playlist with autoplay off; a service already holding the
        // same tracks keeps its own instance, and the activity and adapter adopt it so the
        // service's current index and state show in the list. A service playing a different
        // non-empty playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // The service may already be paused on this playlist from an earlier session; the time
            // label blinks to show that.
            if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that came in before the connection existed is finished here by playing
                // the first track.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // update shuffle mode and repeat mode
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps pointing at the old object until onDestroy,
        // so calls made before the next connection still reach it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once connected, the cache service is asked to queue the cache file named after this
        // activity.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.queueCache("Audio319152_cache.dat");
        }

        // Dropping the link when the cache service goes away; audioCacheService is not cleared
        // here.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheServiceLink = null;
        }
    };

    // Blinks the current time label
    private BlinkTask blinkTask = new BlinkTask(
        new Runnable() {
            // Each tick flips the time label between visible and invisible. The Paused state
            // starts the blink, and the Stopped, Preparing and Playing states stop it and force
            // the label visible again so it never stays hidden.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = ! blinkOn;
                }
            }
        }
    );

    // Updates the seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself only while the service reports playing, so the loop ends by itself after
        // a pause or stop and is restarted by updateSeekBar.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known: progress is set to -1, which the seek
                    // bar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0" + TIME_SEP + "00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is live only when the service holds this playlist. Once the player is prepared,
     * the bar's maximum is the track duration in the same units as the position, the title is
     * filled in when no title view is cached, position and duration are shown (0:00 for -1) and
     * progressUpdater starts while playing. Before that the bar just sits at 0. Otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null after onStop and after playTrack, so in those cases
                    // the title is fetched again from the service.
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0" + TIME_SEP + "00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0" + TIME_SEP + "00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. It seeks only for user drags and only
                // while this playlist is in the service, but updates the time text for any user
                // drag.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                // The play and pause buttons follow the service's playing flag;
                // updatePlayPauseButtons also requires this playlist to be in the service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    // handle list item click
    @Override
    public void onItemClick(int position) {
        // Negative positions, which adapters report for rows no longer bound, are ignored; any
        // other position plays that track.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // build context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid position, and every entry's item id is that position
        // so onContextItemSelected can read it back. The ringtone entry also needs a phone radio;
        // a position whose item is null still gets the option entries under a generic header but
        // no track info entry.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position set in onCreateContextMenu; an id of -1 or an unknown group
     * goes to the superclass. The return value is true for every group handled here, even when the
     * action was skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // right info lookup for gettingTrackInfo.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Without WRITE_SETTINGS the user is first sent to the system screen, and
                // onActivityResult resumes with the storage permission step for the same position.
                // The notification and alarm cases below follow the same two steps.
                case MENU_GROUP_RINGTONE:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(
                                REQUEST_PERMISSION_SET_RINGTONE,
                                position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_PERMISSION_SET_RINGTONE,
                                position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(
                                REQUEST_PERMISSION_SET_NOTIFICATION_SOUND,
                                position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_PERMISSION_SET_NOTIFICATION_SOUND,
                                position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSetRingtone(
                                REQUEST_PERMISSION_SET_ALARM_SOUND,
                                position);
                        }
                        else {
                            requestWriteSettingsPermission(
                                REQUEST_PERMISSION_SET_ALARM_SOUND,
                                position);
                        }
                    }
                    break;
                // The share text comes from describeItem; when that is empty the listening_to text
                // is filled with the app name. No share intent starts when the playlist or item is
                // missing, only an error toast.
                case MENU_GROUP_SHARE:
                    if (showShareOption) {
                        Intent msg = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(
                                        R.string.listening_to,
                                        AppColors.getAppName(this,
                                                                   listenerType));
                                }
                                msg = new Intent(Intent.ACTION_SEND);
                                msg.setType("text/plain");
                                msg.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                     .show();
                            }
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                 .show();
                        }

                        if (msg != null) {
                            startActivity(msg);
                        }
                    }
                    break;
                // Live streams and non-cacheable items are skipped. Download and add-to-cache
                // differ only in the third startDownload argument and the AUTOPLAY extra, true
                // here and false in the next case; the intent form is used when the cache service
                // is not bound.
                case MENU_GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() &&
                                ! audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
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
                case MENU_GROUP_ADD_TRACK_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() &&
                                ! audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case MENU_GROUP_REMOVE_FROM_CACHE:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_TRACK:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_THIS_TRACK:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Acts only when the service holds this playlist and the position is its current
                // track, sending the service's pause action through startService; stop below
                // follows the same rule.
                case MENU_GROUP_PAUSE_THIS_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_STOP_THIS_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass()));
                        }
                    }
                    break;
                // For the current track of the playing playlist, seeks to 0 and clears the saved
                // progress in the cache; for any other track only the cache progress is cleared,
                // which needs the cache service. The rows are redrawn only when one of these
                // happened.
                case MENU_GROUP_RESTART_THIS_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean currentPlaylistChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            currentPlaylistChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            currentPlaylistChanged = true;
                        }

                        if (currentPlaylistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE intent carrying the item URL.
                case MENU_GROUP_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.lanrenex.deen.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved bundle and the stop
     * handling see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the view up once and reuses it; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Creates the adapter on the first call, passing this activity as click and context menu
     * listener, and later only swaps in the current playlist. It then scrolls to the row saved by
     * savePlaylistState, 0 when none was saved. With a pending refresh and a bound service, it
     * plays the first track when the service is preparing, or when it is paused on a different
     * playlist.
     */
    private void refreshPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319152);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
                boolean newPlaylist = false;
                if (! playlist.isSameAs(audioService.getPlaylist())) {
                    newPlaylist = true;
                }
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && newPlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set playlist to the new list before calling, so the two are the same object
        // here. A missing service playlist skips straight to handing over the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list differs from playlist but holds the same tracks as the
                // new one, the new list's current index is matched to the service's current item:
                // first the service's own index, or, if that slot holds another item, the item's
                // position in the new list, then its URL's position. For example, a current item
                // at index 3 in the service list that sits at 5 in the new list makes 5 current. A
                // service list with other tracks returns early and is left unchanged.
                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state before replacing the
                // service's playlist, with the resume position reset to 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * False when the cache service is not bound or the URL is null or empty; otherwise true only
     * if a file exists at the path the cache service gives for the URL.
     */
    private boolean isCachedFilePresent(String url) {
        return (audioCacheService != null) && (url != null) && (url.length() > 0) &&
               new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent srcIntent) {
            String action = srcIntent.getAction();
            if (! "com.lanrenex.deen.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lanrenex.deen.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent srcIntent) {
        }
    }

    /**
     * Handles playback broadcasts only while the service holds this activity's playlist, so
     * broadcasts about another playlist leave the controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent srcIntent) {
            String action = srcIntent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra carries an enum constant name; valueOf throws on a null or
                    // unknown name.
                    String playbackState = srcIntent.getStringExtra("com.lanrenex.deen.extra.STATE");
                    srcIntent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        // Stopped resets bar and time to zero, shows play, stops the blink with
                        // the label visible, and blanks the title unless it already shows the
                        // no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0" + TIME_SEP + "00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // While preparing, the title comes from the service and the pause button
                        // shows, so the user can pause before sound starts.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
                                    blinkTask.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0" + TIME_SEP + "00");
                            break;
                        // updateSeekBar sets the maximum from the now-known duration and restarts
                        // progressUpdater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null) {
                                if (currentTimeView != null) {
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
                    // Every state change redraws the rows so the per-track state shown by the
                    // adapter follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = srcIntent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                }
                else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = srcIntent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if (! "com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action) &&
                        "com.lanrenex.deen.broadcast.ERROR".equals(action)) {
                    String errorMessage = srcIntent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * True for a non-null URL other than the last live stream URL that returned no info.
     * showTrackInfo records that URL, so asking again for the same stream skips the network lookup
     * and shows empty info.
     */
    private boolean isNewLastBadHtml(String html) {
        return (html != null) && ! html.equals(lastBadHtml);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Each handler replaces playlist with the manager's current playlist, applies the modes
         * from preferences, syncs it into the service and redraws the list.
         */
        @Override
        public void onReceive(Context context, Intent srcIntent) {
            String action = srcIntent.getAction();
            if ("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag ends false when there is no service, or when the service holds a
                // playlist other than this one; a service with no playlist or the same playlist
                // counts as true and gets the new list again below.
                boolean newPlaylistServiceWasPlaying = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                         ! audioService.getPlaylist().isSameAs(playlist))) {
                    newPlaylistServiceWasPlaying = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319152_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load path saves here; the expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (newPlaylistServiceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // The seek bar and blink are refreshed because the service may have been
                    // paused on this playlist before it was replaced.
                    updateSeekBar();
                    if ((audioService != null) && isPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newPlaylistServiceWasPlaying = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                         ! audioService.getPlaylist().isSameAs(playlist))) {
                    newPlaylistServiceWasPlaying = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio319152_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (newPlaylistServiceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The progress is hidden even when the manager had no playlist to deliver.
                hideRefreshAction();
            }
            else if (! "com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = srcIntent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
                if (status != null) {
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

    // request WRITE_EXTERNAL_STORAGE permission to set ringtone
    private void requestStoragePermissionAndSetRingtone(int requestCode, int position) {
        // Remembers the request and position so the permission callback can finish the job. With
        // the storage permission granted, the sound is set at once and the pending pair cleared;
        // otherwise the permission is requested, after a rationale dialog if the user denied
        // before, and the result arrives in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // permission is missing
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // user has previously denied permission,
                // so show rationale for requesting permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // user confirmed
                                                  ActivityCompat.requestPermissions(
                                                      Audio319152.this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingRequestCode);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  // user cancelled
                                                  pendingRequestCode = -1;
                                                  pendingRingtoneType = -1;
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingRingtoneType = -1;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                      }
                                  });
            }
            else { // no explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else { // permission has been granted
            // The request code picks the RingtoneManager type; an unknown code sets nothing.
            switch (requestCode) {
                case REQUEST_PERMISSION_SET_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_SET_ALARM_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The callback carries only the request code, so the remembered position picks the track. An
     * empty result array, as for a cancelled request, sets nothing, and the pending values are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Before API 23 there is no runtime check for this permission, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // request WRITE_SETTINGS permission to set ringtone
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Always goes through a confirm dialog; OK opens the system write settings screen for this
        // app with request code 50, and onActivityResult continues from there. Cancel or dismissal
        // clears the pending pair.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // user confirmed
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.lanrenex.deen"));
                                          startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS_WRITE_PERMISSION);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          // user cancelled
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                      default:
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingRingtoneType = -1;
                              }
                          });
    }

    /**
     * On return from the settings screen, continues to the storage step only if the permission was
     * granted and a request is still pending; otherwise the pending pair is cleared. Other request
     * codes just go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent srcIntent) {
        if (requestCode == REQUEST_SYSTEM_SETTINGS_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, srcIntent);
    }

    // configure and set as sound
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        // Needs mounted external storage, a playlist and a valid item. Live streams, and ringtones
        // on devices without a phone radio, are refused with a toast. Otherwise SetRingtoneService
        // is started with the item, the playlist folder and the RingtoneManager type, and its
        // outcome comes back as a broadcast.
        String state = Environment.getExternalStorageState();
        final boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (storageAvailable) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range position leaves the item null, which ends in the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                             .show();
                    }
                    else if (! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                             .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                         .show();
                }
            }
            else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                     .show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * Gives the name used in the error toasts; only the three RingtoneManager types used here are
     * accepted, and any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and, with a playlist, its
     * playback state name and current index. Nothing is stored when there is no layout manager,
     * and commit writes before returning.
     */
    private void savePlaylistState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so that must be set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.lanrenex.deen.Audio319152.PlaylistManager.action.SAVE", null,
            this, Audio319152_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319152_playlist.json");
        Audio319152_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // handle click on buttons
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; a null view is ignored.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play always hands this playlist to the service and starts its current index, or
                // 0 without a playlist, with player type 0. Nothing happens before the service is
                // bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    int type = 0;
                    int newPosition = 0;
                    if (playlist != null) {
                        newPosition = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", newPosition);
                    intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", type);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                                             this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                         .show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * maxFileAge, in milliseconds, tells the manager how old a saved file may be; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent msg = new Intent(
            "com.lanrenex.deen.Audio319152.PlaylistManager.action.LOAD", null,
            this, Audio319152_PlaylistManager.class);
        msg.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319152_playlist.json");
        msg.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(msg);
    }

    /**
     * Stores a default playlist with the same id and modes but no tracks added as the manager's
     * current playlist, then asks the manager to expand from the four resource arrays and save
     * afterwards. The refresh progress runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent msg = new Intent(
            "com.lanrenex.deen.Audio319152.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio319152_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319152/playlist_800247_633959_319152";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist defaultPlaylist = expander.build();
        Audio319152_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        msg.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319152_track_files);
        msg.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319152_track_titles);
        msg.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319152_track_descriptions);
        msg.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319152_track_types);
        msg.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319152_playlist.json");
        msg.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);

        showRefreshAction();
    }

    /**
     * The preference default is SEQUENTIAL, so a mode is found whenever the preferences object
     * exists; the fallbacks to the playlist, the service and SEQUENTIAL apply only when it is
     * null. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, with OFF as the default and final
     * fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(REPEAT_MODE, RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist. Turning shuffle on reshuffles
     * this list, and reshuffles the service's list only when there is no local playlist or its
     * tracks differ. The mode is then shown, stored in preferences and toasted when a message is
     * given; the menu path passes null and gets no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if ((playlist == null) ||
                        ! servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service, the playlist, the indicator and the preferences all get the new mode; a null or
     * empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Moves the list's current index, then takes the item from the adapter at the same position;
     * without an item or a service nothing plays. The play intent carries the index and is sent by
     * startService, and when not bound the same intent also binds, so onServiceConnected refreshes
     * the controls. Dropping trackTitleView makes updateSeekBar reread the title from the service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());

                intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (! serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Saves the info dialog content, the scroll offset only while the dialog shows, the item whose
     * info is being fetched, and the flags onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps the share item as an always-shown icon when enabled, or removes it. The refresh item
     * stays only when needRefreshAction holds, and progress requested before the menu existed
     * starts now; the About entry is left out of the base class menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean includeAbout = false;
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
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
        boolean result = super.onCreateOptionsMenu(inflater, menu, includeAbout);
        return result;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleModeMenuItemId = R.id.shuffle_mode_off;
                if (getShuffleMode() != ShuffleMode.SEQUENTIAL) {
                    shuffleModeMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(shuffleModeMenuItemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeMenuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Returns true for the entries handled here. The shuffle entries and, without a playlist, the
     * repeat entries leave result false, so the superclass is consulted for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Refresh saves the scroll position and state, then re-expands the playlist from the
            // resource arrays with progress showing.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG)
                     .show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                result = true;
                break;
            // With a prepared player, the text is listening_to filled with the now-playing title
            // unless it is empty or no_track, plus the item URL when the item allows sharing it.
            // For example, title "T" and URL "u" give the listening_to text for "T" followed by "
            // u". Otherwise the playlist's current item goes through describeItem, and the app
            // name is used when both give nothing.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) &&
                            ! trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = describeItem(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(
                        R.string.listening_to,
                        AppColors.getAppName(this,
                                                   listenerType));
                }

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(msg);
                result = true;
                break;
            default:
                break;
        }
        result = result || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * Builds "title (artist, album, year) url", leaving out empty parts, and wraps a non-empty one
     * in the listening_to text. For example, title "T", artist "A", no album, year "Y" and URL "u" give
     * "T (A, Y) u".
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean includeArtist = false;
                boolean includeAlbum = false;
                boolean includeYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    includeArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    includeAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    includeYear = true;
                }
                text = audioItem.title;
                if (includeArtist || includeAlbum || includeYear) {
                    text += " (";
                    if (includeArtist) {
                        text += artist;
                        if (includeAlbum) {
                            text += ", " + album;
                        }
                        if (includeYear) {
                            text += ", " + year;
                        }
                    }
                    else if (includeAlbum) {
                        text += album;
                        if (includeYear) {
                            text += ", " + year;
                        }
                    }
                    else if (includeYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.url;
                }
            }
            else if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                // An item without a title is described by its URL alone. A null item gives an
                // empty string, which is not wrapped.
                text = audioItem.url;
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }

        return text;
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the service once per start with a START action and player type 0;
     * serviceStartRequested keeps playTrack from binding again before the connection arrives. Then
     * registers the three receivers, each only if not already registered, and refreshes the seek
     * bar, which stays disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.lanrenex.deen.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,  Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrenex.deen.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanrenex.deen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanrenex.deen.Audio319152.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For manager-driven playlists, re-runs expansion if the manager's last status was EXPANDED,
     * or reloads the saved file of up to one day if it was SAVED; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio319152_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * task, then unbinds and unregisters everything set up in onStart. The cached title view and
     * seek bar are dropped so they are looked up again, and the refresh progress is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (! Audio319152_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceStartRequested) {
            // Unbinding also covers a bind that was requested but never connected, since
            // bindService was already called for it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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
     * Cancels a running info lookup, stops the blink and drops the service reference, so later
     * callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        if (blinkTask != null) {
            blinkTask.stop();
        }

        audioService = null;
    }

    /**
     * Null or empty messages are ignored; otherwise the single toast gets the new text and is
     * shown again.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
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
     * Expands the refresh item's action view; if the menu is not built yet, startProgressWhenReady
     * asks onCreateOptionsMenu to do it later.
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

    /**
     * Collapses the action view when the item exists and always clears the queued request, so a
     * menu built later shows no progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id;
     * dismissing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = (telephonyManager == null) ? true :
                              (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    /**
     * Shows pause and hides play only when playing is requested and the service holds this
     * playlist; when both buttons exist, exactly one is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as this activity; it says nothing
     * about whether audio is actually running.
     */
    private boolean isPlaylistPlaying() {
        boolean result = (audioService != null) && 
                         (playlist != null) &&
                         (playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    /**
     * Shuffle on only recolors the button with the active color; off and any other value reset the
     * icon and use the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS keeps the normal icon, and its second
     * setColorFilter replaces the first, so the icon ends in the active color like ONE_TRACK.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        String eventName = ("Audio".toLowerCase()) + "_event";
        return eventName;
    }

    // start: track info dialog handling
    boolean showingTrackInfo;
    /**
     * State of the two-step track info flow: gettingTrackInfo is the item whose info is fetched
     * behind the progress dialog, trackInfoTask the running lookup, and the trackInfo strings the
     * content the info dialog shows. lastBadHtml, volatile, holds the last live stream URL for
     * which no info was found.
     */
    AudioItem gettingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;

    /**
     * Runs each time a dialog is shown, so both dialogs are refreshed from the current fields
     * rather than from what they held when created.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the title, or a no-title text, and shows each of the artist, album, year,
            // stream and description sections with its heading and line only when its text is
            // non-empty.
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View sectionMarker = trackInfoView.findViewById(R.id.artist_line);
                    TextView labelView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setText(trackInfoArtist);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.album_heading);
                    sectionMarker = trackInfoView.findViewById(R.id.album_line);
                    labelView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setText(trackInfoAlbum);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.year_heading);
                    sectionMarker = trackInfoView.findViewById(R.id.year_line);
                    labelView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setText(trackInfoYear);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionMarker = trackInfoView.findViewById(R.id.shoutcast_line);
                    labelView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setText(trackInfoShoutcast);
                            labelView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                    sectionHeading = trackInfoView.findViewById(R.id.description_heading);
                    sectionMarker = trackInfoView.findViewById(R.id.description_line);
                    labelView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.VISIBLE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.VISIBLE);
                        }
                        if (labelView != null) {
                            labelView.setText(trackInfoDescription);
                            labelView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling at once would clamp to the old
                                // content height.
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else {
                        if (sectionHeading != null) {
                            sectionHeading.setVisibility(View.GONE);
                        }
                        if (sectionMarker != null) {
                            sectionMarker.setVisibility(View.GONE);
                        }
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup for gettingTrackInfo: stream info for live streams, asset info
            // from the asset file descriptor for bundled tracks, and URL info otherwise. Every
            // listener ends in showTrackInfo. A live stream URL that returned no info last time
            // goes straight to showTrackInfo with empty info.
            case PROGRESS_DIALOG:
                final AudioItem gettingInfo = gettingTrackInfo;
                if (gettingInfo != null) {
                    boolean isLiveStream = gettingInfo.source.isLiveStream();
                    if (isLiveStream) {
                        if (isNewLastBadHtml(gettingInfo.url)) {
                            gettingTrackInfo = gettingInfo;
                            StreamInfoTask task = new StreamInfoTask(
                                new StreamInfoTask.Listener() {
                                    @Override
                                    public void onStreamInfo(ShoutcastInfo info) {
                                        showTrackInfo(gettingInfo, info);
                                    }
                                }
                            );
                            trackInfoTask = task;
                            task.execute(gettingInfo.url);
                        }
                        else {
                            showTrackInfo(gettingInfo, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        gettingTrackInfo = gettingInfo;
                        StreamInfoTask.Listener infoListener =
                            new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(ShoutcastInfo info) {
                                    showTrackInfo(gettingInfo, info);
                                }
                            };
                        if (gettingInfo.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            trackInfoTask = task;
                            try {
                                String file = gettingInfo.url;
                                String folder = (playlist != null ? playlist.folder : null);
                                // A non-empty playlist folder is prefixed to the asset name; for
                                // example, folder "a" and URL "b.mp3" open "a/b.mp3".
                                if ((folder != null) && ! "".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                task.execute(getAssets().openFd(file));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            String failedTitle = gettingInfo.title;
                                            Toast.makeText(Audio319152.this,
                                                           getString(R.string.could_not_get_track_info,
                                                                     failedTitle),
                                                           Toast.LENGTH_SHORT)
                                                 .show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask task = new UrlInfoTask(infoListener);
                            trackInfoTask = task;
                            task.execute(gettingInfo.url);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG);
                            Toast.makeText(Audio319152.this,
                                           R.string.no_current_track_info,
                                           Toast.LENGTH_SHORT)
                                 .show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * removeDialog elsewhere makes the next showDialog build these afresh. The info dialog
     * inflates trackInfoView, which onPrepareDialog fills, and OK or cancel clear
     * showingTrackInfo; the progress dialog is an indeterminate spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner stops the running lookup and drops the
                            // pending item, so onSaveInstanceState no longer stores it.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Called from the lookup listeners: clears the task fields at once and posts the dialog work
     * to the main-thread handler. Null or empty info gives just the item title and no stream
     * section. Otherwise a non-empty song title is added after a blank line, for example "Radio"
     * and "Song" give "Radio", a blank line, then "Song", and the stream section lists status,
     * listeners, peak, maximum and bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                        String lineSeparator = System.getProperty("line.separator");
                        // Empty info is recognized by reference to the object
                        // ShoutcastInfo.empty() returns.
                        if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                        }
                        else {
                            if (shoutcastInfo.getSongTitle().length() > 0) {
                                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                            }
                            else {
                                trackInfoTitle = audioItem.title;
                            }
                            // Any non-zero status counts as online.
                            String statusStr = (shoutcastInfo.status != 0) ? getString(R.string.metadata_status_online) :
                                                                             getString(R.string.metadata_status_offline);
                            trackInfoShoutcast = statusStr + lineSeparator + 
                                                 getString(R.string.metadata_current_listeners,
                                                           shoutcastInfo.currentListeners,
                                                           shoutcastInfo.uniqueListeners) + lineSeparator + 
                                                 getString(R.string.metadata_peak_listeners,
                                                           shoutcastInfo.peakListeners) + lineSeparator + 
                                                 getString(R.string.metadata_max_listeners,
                                                           shoutcastInfo.maxListeners) + lineSeparator +
                                                 getString(R.string.metadata_bitrate,
                                                           shoutcastInfo.bitrate);
                        }
                        // Artist, album and year are always cleared, so their sections stay
                        // hidden; the description comes from the item and the dialog opens
                        // scrolled to the top.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        // A live stream that yielded no info is remembered, so the next request
                        // for the same URL skips the lookup.
                        if (audioItem.source.isLiveStream() && ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))) {
                            lastBadHtml = audioItem.url;
                        }
                    }
                }
            );
        }
    }
    // end: track info dialog handling

    // Brings the cache states of the playlist's tracks in line with the files and the playback state
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Runs off the main thread and returns whether any cache entry changed. With the service
         * bound, a cached flag is cleared when verification is off or the file is gone, queued
         * entries start downloading when auto download is on, playing or streaming entries that
         * are not the current track of this playing playlist become stopped, and the current track
         * takes its state from the service. Without the service only cached flags are checked.
         * Cancellation stops the loop between items.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if ((playlist != null) && (audioCacheService != null)) {
                boolean cachingEnabled = CacheSettings.shouldVerifyFiles();
                boolean processQueue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared against
                    // every track, so no track counts as current.
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // With verification off, the flag is cleared even when the file
                                // exists, since cachingEnabled is false and the negated test is
                                // then true.
                                if (cacheItem.cached && ! (cachingEnabled && isCachedFilePresent(url))) {
                                    audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (processQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && ! audioItem.source.isLiveStream()) {
                                        audioCacheService.startDownload(audioItem.url, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (! playlistPlaying || ! isCurrent)) {
                                    audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set on every pass, so changed is true
                            // whenever the service is playing or paused on this playlist.
                            if (playlistPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (audioCacheService.hasItem(url) && audioCacheService.getItem(url).cached &&
                                    ! (cachingEnabled && isCachedFilePresent(url))) {
                                audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the task was not cancelled, reported a change and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (! isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
