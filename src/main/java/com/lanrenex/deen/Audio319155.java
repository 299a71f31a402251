/*
 * Drives a screen that lists a playlist of audio tracks and controls their playback through a
 * bound AudioService. onStart binds the service and registers receivers for playback, ringtone and
 * playlist-manager broadcasts, and onStop unbinds and unregisters them, so the controls react to
 * the service only between those two calls. The playlist is either built at once from resource
 * arrays or requested from Audio319155_PlaylistManager. Its LOADED or EXPANDED broadcast hands
 * back a playlist that takes the shuffle and repeat modes stored in shared preferences, is offered
 * to the service and is shown through a PlaylistAdapter. Per-track context actions fetch track
 * details into a dialog via background tasks, set a track as ringtone, notification or alarm sound
 * after a write-settings and storage permission chain, share text, or drive the cache service.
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
 * Displays a list of audio tracks for playback from the web or from downloaded files.
 * Displays buttons to control playback and playback progress (if audio service is present).
 */
public class Audio319155 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    private static boolean firstRun = true;
    /** Checks which styles the parent activity supports. */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    /** Background color of the music controls, taken from the toolbar swatch. */
    private int toolbarColor;
    /** String being used for track title. */
    private String statusText;

    /** Used to control audio service. */
    private AudioService audioService;
    /** Receives broadcasts when audio playback state/position/track/etc. change. */
    private AudioServiceReceiver audioServiceReceiver;

    /** States if cache service is connected. */
    private boolean cacheServiceBound;
    /** Used to control the cache service. */
    private AudioCacheService audioCacheService;

    /** Receives broadcasts when set ringtone service finishes, errors, etc. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Receives broadcasts when the playlist manager loads, saves or expands the playlist. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Used to reset state of cache items when they aren't played or downloaded.
     * Removes expired cache items if cache is not enabled. */
    private CacheRefreshTask cacheRefreshTask;

    //region Track Information
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState writes it only while the
     * dialog shows, onPrepareDialog restores it with a posted scrollTo, and it is reset to 0 each
     * time fresh details are displayed.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog, filled by the info task listeners or setTrackInfo and
     * kept in the instance state. onPrepareDialog hides a section whose value is null or empty,
     * and shows the no-title text when the title is.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog (id 3) is shown,
     * read in onPrepareDialog to start the fetch, and cleared when a result arrives or the fetch
     * is cancelled. It is parcelled on save so a recreated screen can tell that a request was
     * open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. It is cancelled and cleared when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata came back null or empty. isDifferentFromLastBad
     * compares against it so the same stream is not queried again. It is written inside the
     * StreamInfoTask listener and carried across recreation in the instance state under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    //endregion

    /** True if playlist expanding type. */
    private boolean playlistExpandable;
    /** States if playlist needs refreshed. */
    private boolean pendingPlaylistRefresh;
    /** True activity is recreated with {@link #onRetainCustomNonConfigurationInstance()}. */
    private boolean retainingInstance;

    /** Displays the playlist. */
    protected RecyclerView recyclerView;
    /** Manages views for recycler view. */
    protected LinearLayoutManager layoutManager;

    /** Menu item being refreshed. */
    private MenuItem refreshMenuItem;
    /** True if the refresh progress should be shown once the refresh menu item exists. */
    private boolean startProgressWhenActionReady;
    /** True if refresh playlist button should be shown. */
    private boolean needRefreshAction;

    /** True if info dialog is showing. */
    boolean showingTrackInfo;

    /** Playlist shown by this activity. */
    private Playlist playlist;

    /** Downloads/deletes files, or displays information about selected playlist items. */
    private CacheDialogHelper cacheSyncTask;

    /** Controls playback progress. */
    private SeekBar seekBar;
    /** Displays track position. */
    private TextView currentTimeText;
    /** Displays track duration. */
    private TextView totalTimeText;
    /** Displays track title. */
    private TextView trackTitleText;
    /**
     * Kept as fields because updatePlayPauseButtons toggles their visibility; each is looked up
     * lazily wherever it is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks it as unresolved. onCreate fills it once from AppColors.getThemeId, and it is
     * passed to AppColors.getAppName when share text falls back to the app name.
     */
    int fallbackColor = -1;
    /**
     * Sound request held across permission prompts: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same number serves as the permission request code that onRequestPermissionsResult
     * switches on.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist index of the track to set as a sound, paired with pendingRequestType. Both return
     * to -1 when the user declines or cancels a prompt, and when a request completes.
     */
    private int pendingRingtoneType = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast being used for messages. */
    private Toast toast = null;

    /** Color being used for highlighted buttons, text, etc. */
    private int highlightColor = -536870913;
    /** Color being used for places that are normally inactive. */
    private int inactiveColor = -536870913;

    /** True if audio service is initialized and ready/usable. */
    private boolean serviceBound = false;
    /**
     * Raised at bindService and lowered only in onStop, even after the connection arrives. This
     * keeps onStart from binding twice, and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceStarting = false;

    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected. With one off, its
     * context entry is not added and a selected item in its group does nothing.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the share action in the options menu: when true the item is pinned to the toolbar
     * with the share icon, when false it is removed.
     */
    private boolean shareMenuEnabled = true;

    //region Timer Tasks

    /** Controls the blinking of the position. */
    private boolean blinkOn = false;
    /** Handler used to post dialog updates. */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, taken in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    //endregion

    //region Receivers and Connections

    /** Sets callbacks on the audio service class. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and the cast assumes AudioService
            // hands back a ServiceBinder. audioService is assigned before updateSeekBar, which
            // reads it to size and enable the seek bar.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused on this playlist gets the blinking position text that a
            // Paused broadcast would otherwise start.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) { blinkController.start(); }
            }

            // Reconciles the two playlists. If the service has none or an empty one, it takes this
            // screen's. If it already holds the same playlist, this screen adopts the service's
            // instance so both share one current index and playback state. If it plays a different
            // playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                if (localPlaylist == null || localPlaylist.size() == 0) {
                    // the local playlist hasn't been set yet
                    audioService.setPlaylist(playlist);
                    // Resume position and autoplay are reset here, the same reset playTrackAt
                    // performs before it sends an explicit play request.
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(localPlaylist)) {
                    playlist = localPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter was built around the old instance; pointing it at the service's
                    // copy lets the rows reflect the service's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) { adapter.setPlaylist(localPlaylist); }
                }

                // When pendingPlaylistRefresh is set, playback restarts at index 0 now that the
                // service exists, and the flag is cleared so this happens once.
                if (pendingPlaylistRefresh) {
                    // force playlist to start from beginning
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators are redrawn from the stored modes once the connection is up.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so code
            // that checks it for null still sees a value.
            serviceBound = false;
        }
    };

    /** Sets callbacks on the cache service class. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Once connected, the cache service is asked to load the file named after this screen,
            // Audio319155_cache.dat.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio319155_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The dialog helper depends on the cache service and is dropped with it.
            cacheSyncTask = null;
        }
    };

    /** Controls the blinking of the text displaying the position. */
    private BlinkTask blinkController = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the position text between visible and invisible, and blinkOn records
            // which comes next. BlinkTask is started when playback pauses; it is stopped, with the
            // text forced visible, on preparing, playing or stopping.
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /** Used to track changes in the seek bar position. */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Polls the service for the position every 1000 ms while it reports playing. Once
            // playback stops, the runnable does not repost itself, so polling ends until
            // updateSeekBar posts it again. A position of -1 shows 0:00 in the text.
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
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /** Receives broadcasts when audio playback state/position/track/etc. change. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast is ignored unless the service is playing the same playlist as this
            // screen, so activity on another playlist leaves these controls alone.
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
                    intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant. valueOf
                    // throws on any other string.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, ends any pause
                        // blinking and resets the position to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeText != null) {
                                blinkController.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before being reset.
                            if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
                            if (seekBar != null) { seekBar.setProgress(0); }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeText != null) {
                                blinkController.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // A real title is cleared on stop, but the no-track message is left in
                            // place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar re-reads the duration, refreshes the times and
                            // restarts the 1000 ms position polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeText != null) {
                                blinkController.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) { blinkController.start(); }
                            break;
                        default:
                            break;
                    }

                    // The rows are redrawn after every state change so the list shows the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing and is shown both on the
                        // bar and as formatted text.
                        int position = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no-track message. Non-empty text is
                    // blanked while the service is stopped and the title already shows something
                    // other than that message, matching the Stopped case. For example, a late
                    // "Song" arriving after Stop leaves the title empty.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitleText(nowPlaying);
                }
                else if (!"com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lanrenex.deen.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is registered but has no effect here; only ERROR reaches this
                    // branch, and a non-null message replaces the title.
                    String message = intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /** Receives broadcasts when the playlist manager loads, saves or expands the playlist. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // updateService becomes false when there is no service, or when the service holds a
            // different non-null playlist. In that case the service's playlist is not replaced.
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // The modes are read from preferences before the swap, so the loaded playlist
                // carries the user's current shuffle and repeat choice rather than what it held
                // before.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio319155_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter is rebuilt around the new
                    // instance. It keeps the service on its current track when its playlist
                    // matches the loaded one.
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is handed back to the
                    // manager to be saved.
                    savePlaylist();
                    if (updateService) {
                        // audioService cannot be null here, because updateService is cleared
                        // whenever it is.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // A service already paused on this playlist gets the blinking position text
                    // that a Paused broadcast would otherwise start.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) { blinkController.start(); }
                    }
                }
            }
            else if ("com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing was loaded, the playlist is rebuilt by an expand request, which
                // answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The adoption steps match the loaded case, without the save; the expand request
                // already carries SAVE_AFTER_EXPANDING. The refresh progress is collapsed even
                // when no playlist came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio319155_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshMenuItem();
            }
            else if (!"com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                // ERROR_EXPANDING is the one status with an effect: it ends the refresh progress.
                String status = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Receives broadcasts from the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives broadcasts when the set ringtone service finishes or fails. */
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

    //endregion

    //region Startup and Shutdown

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen is reachable under the "material"
        // style.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch has no background color, and the controls then keep their layout
        // color. textColor is passed on as is; applyThemeColors treats -1 the same way and falls
        // back to the toolbar theme.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) { layout.setBackgroundColor(toolbarColor); }
        }
        applyThemeColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319155_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio319155_activity_title);

        // The controls come from a ViewStub inflated with the music_controls layout. NO_ID lets
        // the inflated root keep the id from that layout instead of taking the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) { stub.setVisibility(View.GONE); }
        }

        ImageButton imageButton;
        // Play and pause are cached for later visibility toggles. The other controls need only the
        // click listener, and onClick dispatches on the view id.
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The audio_main layout must contain the recycler view, since it is used without a null
        // check. setHasFixedSize tells RecyclerView that its own size does not change with the
        // adapter contents.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at the -1 sentinel.
        if (fallbackColor == -1) { fallbackColor = AppColors.getThemeId(this); }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            // trackInfoRequested becomes true when the info dialog was showing or a fetch was in
            // flight, and this later decides the max age sent with the load request. The keys here
            // must match those written in onSaveInstanceState, including "LastBad7Html".
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoRequested = pendingTrackInfoItem != null || wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The last title is shown again before the service reconnects.
            if (statusText != null) { setTrackTitleText(statusText); }

            // Restored so that a refresh still running keeps its progress indicator once the
            // options menu is recreated.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoRequested = false;
        }
        // Cleared at every creation; only the service connection and setupRecyclerAdapter act on
        // this flag.
        pendingPlaylistRefresh = false;

        // If the manager is already loading or expanding, no new request is sent. Its broadcast
        // then delivers the playlist to the receiver registered in onStart.
        if (!Audio319155_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists arrive asynchronously from the manager; others are built right
            // here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319155_track_types, R.array.Audio319155_track_files);
            if (playlistExpandable) {
                // this refers to the Refresh menu item
                needRefreshAction = true;
                // The load request carries 86,400,000 ms (one day) as the max age, or 0 when the
                // info dialog was showing or requested before recreation.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoRequested)? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // The expander gets the fixed playlist id, the stored modes and this class name.
                // build() returns the playlist at once, so the adapter is set up without waiting
                // for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio319155/playlist_800247_633959_319155";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio319155_track_files,
                        R.array.Audio319155_track_titles, R.array.Audio319155_track_descriptions,
                        R.array.Audio319155_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                setupRecyclerAdapter();
            }
        }
        else {
            // A screen created during expansion with no saved state recomputes both flags so the
            // refresh action appears. Restored state keeps the values from the bundle.
            if (savedInstanceState == null) {
                // this screen was created while playlist was expanding
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio319155_track_types, R.array.Audio319155_track_files);
            }

            // The progress shows now if the menu exists. Otherwise startProgressWhenActionReady
            // defers it until onCreateOptionsMenu finds the refresh item.
            if (Audio319155_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) { displayRotation = display.getRotation(); }

        // -1 selects theme-derived colors. onToolbarSwatchReady may later replace them with the
        // swatch text color.
        applyThemeColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the system keeps state across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start cycle, using the START action and player type 0. BIND_AUTO_CREATE
        // creates the service if it is not running, and the result arrives in
        // audioServiceConnection.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.lanrenex.deen.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so registration and removal stay paired across start and stop cycles.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrenex.deen.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrenex.deen.Audio319155.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this disables the bar; the connection
        // callback enables it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, returning to a stopped screen repeats the manager's last step.
        // A stored EXPANDED status expands again, and SAVED reloads with a one-day max age. Other
        // statuses change nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio319155_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio319155_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache refresh task makes its loop end at the next isCancelled check.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbind after a completed or pending bind. serviceStarting is reset with it so onStart can
        // bind again.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // The cached views are dropped so setTrackTitleText and updateSeekBar look them up again.
        // A null trackTitleText also makes updateSeekBar reload the title from the service.
        trackTitleText = null;
        seekBar = null;
        hideRefreshMenuItem();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first fully visible row and the playlist state are stored on every pause, so
        // setupRecyclerAdapter can scroll back to that row.
        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The pending fetch is cancelled and its item forgotten when the screen is destroyed.
        if (trackInfoTask != null) { trackInfoTask.cancel(true); trackInfoTask = null; }
        pendingTrackInfoItem = null;

        if (blinkController != null) {
            blinkController.stop();
        }

        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is parcelled only while a fetch is pending; on restore, getParcelable returns
        // null for the missing key.
        if (pendingTrackInfoItem != null) { savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem); }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // 50 is the request code used by requestWriteSettingsPermission. The grant is checked
            // with canWriteSettings rather than resultCode. When granted, the stored request moves
            // on to the storage-permission step; when not, it is dropped.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRingtoneType != -1) {
                    requestStorageAndSetSound(pendingRequestType, pendingRingtoneType);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the track info dialog, and id 3 is the progress dialog shown
        // while details are fetched.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset. OK and cancel both mark the dialog as closed.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Cancelling stops the fetch and removes the managed dialog, so a later
                // showDialog(3) builds it anew and onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs each time dialog 2 is shown. Each section's heading, divider and text are shown
            // for a non-empty value and hidden for null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistText != null) { artistText.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumText != null) { albumText.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearText != null) { yearText.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied only in the description branch; with no
                        // description, the scroll position is not restored.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                }
            }
        }
        else if (id == 3) {
            // Preparing the progress dialog starts the fetch. A live stream is queried for stream
            // metadata unless its URL is the one that last failed, in which case the info dialog
            // opens at once with empty metadata. Other items have their tags read from an asset or
            // a URL.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isDifferentFromLastBad(item.url)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask metadataTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo metadata) {
                                // Null, or the same object that ShoutcastInfo.empty() returns,
                                // records this URL as bad. The test is a reference comparison.
                                if (metadata == null || metadata == ShoutcastInfo.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, metadata);
                            }
                        });
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    // The listener clears the fetch state and posts the dialog swap through
                    // handler. handler was created with the activity on the UI thread, so the
                    // dialogs change there. An empty tag title falls back to the item title, the
                    // stream field is blanked, and the description comes from the item.
                    TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.url;
                            // Example: folder "audio" and url "intro.mp3" give "audio/intro.mp3";
                            // a null or empty folder leaves "intro.mp3".
                            String folder = (playlist != null ? playlist.folder : null);
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still opens, showing
                            // only the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are not assets have their tags read from the URL.
                        UrlInfoTask urlTask = new UrlInfoTask(tagListener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, the progress dialog has nothing to wait for. It is removed
                // in a posted runnable, after onPrepareDialog returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /** Shows the track info dialog for the item once the info is ready. */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // Common ending of the stream path. It clears the fetch state, then on the UI thread
        // replaces the progress dialog with the info dialog, filled by setTrackInfo and scrolled
        // to the top.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /** Fills the track info fields from the item and its stream metadata. */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        // With real metadata, the title gains the song title after a blank line: "Radio" becomes
        // "Radio", two separators, then "Song". The stream block lists status (online when status
        // is non-zero), current and unique listeners, peak, max and bitrate, one per line. Without
        // metadata, only the item title is used and the block is empty. Artist, album and year are
        // cleared either way.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Shows a dialog with the given message and listeners for its buttons. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the which argument.
        // cancelListener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    //endregion

    //region Options Menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu checks follow the stored modes, so they agree with the indicators whenever
        // the menu is shown.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) { checkedItem.setChecked(true); }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF is the fallback id if the switch matches no case.
                int repeatMenuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: repeatMenuItemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: repeatMenuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatMenuItemId = R.id.repeat_mode_all; break;
                }

                MenuItem checkedItem = repeatSubMenu.findItem(repeatMenuItemId);
                if (checkedItem != null) { checkedItem.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem optionsItem = menu.findItem(R.id.share);
            if (optionsItem != null) {
                optionsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (optionsItem != null) {
                    optionsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    optionsItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else { menu.removeItem(R.id.share); }

        // The refresh item is kept only when the playlist is expandable. Holding it lets
        // showRefreshMenuItem expand it later, and a progress request made before the menu existed
        // is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                // in case the action bar wasn't set up yet when this was originally called
                showRefreshMenuItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // goto_current_track answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh replaces the playlist, so
                // setupRecyclerAdapter can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.share: {
                // Share text prefers the service. Its now-playing title, unless that is the
                // no-track message, is wrapped in listening_to, followed by the URL when the
                // current item is remote. Without a prepared service, the playlist's current item
                // is described by buildNowPlayingText. With neither, the app name is used.
                String trackTitle = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0 &&
                            !serviceTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackTitle.length() > 0) { trackTitle += " "; }
                        trackTitle += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, fallbackColor)) : trackTitle;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the selection also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is sent as the service's stop action; with no service the item is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    //endregion

    //region Playback

    /** Sets the player to the given playlist index and starts playback. */
    private void playTrackAt(int trackIndex) {
        // The local index is set first, so the playlist handed to the service already points at
        // the chosen track; TRACK_INDEX in the play intent names the same index. Clearing
        // trackTitleText makes the next updateSeekBar reload the title from the service.
        if (playlist != null) { playlist.setCurrentIndex(trackIndex); }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = (adapter != null)? (AudioItem)adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleText = null;

            // If the service is not bound yet, the play intent doubles as the bind intent.
            // serviceStarting is raised so onStop unbinds it, and the connection callback finishes
            // the setup.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and asks it to play the current index, or 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go through it. Otherwise
                // only the local selection moves and the list is redrawn, without starting
                // playback. With no playlist, a toast explains.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes, with a toast naming the new
                // one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles the repeat mode from OFF to ONE_TRACK, then ALL_TRACKS, then
                // back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
        }
    }

    //endregion

    //region Playlist

    /** Asks the playlist manager to load the saved playlist. */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the named file in the background and answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles. maxAgeMillis travels in the
        // MAX_AGE_MILLISECS extra.
        Intent intent = new Intent("com.lanrenex.deen.Audio319155.PlaylistManager.action.LOAD", null, this,
                Audio319155_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319155_playlist.json");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Asks the playlist manager to save the current playlist. */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanrenex.deen.Audio319155.PlaylistManager.action.SAVE", null, this,
                Audio319155_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319155_playlist.json");
        // The intent carries only the file name, so the playlist itself is handed over through
        // setCurrentPlaylist before the service starts.
        Audio319155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Starts the playlist manager to expand the playlist and shows the refresh progress. */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrenex.deen.Audio319155.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio319155_PlaylistManager.class);
        // The manager is seeded with a playlist that has the fixed id, the stored modes and this
        // class name, but no tracks. The track resources go as ids in the intent, the result is to
        // be saved after expanding, and it comes back as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319155/playlist_800247_633959_319155";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio319155_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319155_track_files);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319155_track_titles);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319155_track_descriptions);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319155_track_types);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319155_playlist.json");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenuItem();
    }

    /** Hands a newly loaded playlist to the audio service, keeping the current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. If the service's playlist differs
        // from this screen's and is not the same playlist as the new one, the method returns
        // untouched. For the same playlist with changed contents, the service's index is kept when
        // its item matches the service's current item; otherwise the current item is looked up in
        // the new playlist, first by item, then by URL. Example: index 3 holds b.mp3 while a.mp3
        // plays, and a.mp3 sits at 5, so index 5 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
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
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist, and the resume position is reset.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. Each call then
     * scrolls to the row saved under listIndex by savePlaybackPosition.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio319155);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int scrollY = preferences.getInt("listIndex", 0);
                if (layoutManager != null) { layoutManager.scrollToPosition(scrollY); }
            }

            // With a pending refresh, playback restarts at 0 only if the service is stopped, or
            // paused on a different playlist. The flag is cleared either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)){
                    // force playlist to start from beginning
                    playTrackAt(0);
                }

                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Refreshes the shuffle indicator and saves the mode as a preference.
     * @param shuffleMode mode to be set
     * @param message message to display
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist is reordered at once for SHUFFLE. The service's copy also takes the
        // mode, with a separate shuffle of its own. The choice is stored under PLAYLIST_MODE with
        // commit, which writes synchronously, and a toast appears only for a non-empty message, so
        // menu callers passing null show none.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }

        Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // avoid shuffling the service list again if it holds the same tracks
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * Refreshes the repeat indicator and saves the mode as a preference.
     * @param repeatMode mode to be set
     * @param message message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service, the local playlist and the indicator all take the mode. REPEAT_MODE stores
        // it with a synchronous commit, and menu callers pass null so no toast shows.
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) { showToast(message); }
    }

    /** Returns the shuffle mode preference, or the current playlist's mode if not set. */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL, so the fallback to the playlist, the service or
        // SEQUENTIAL is reached only when getSharedPreferences returns null. A stored string that
        // names no constant makes valueOf throw.
        SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
        Playlist.ShuffleMode mode = (settings != null)?
                Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) { mode = playlist.shuffleMode; }
            else if (audioService != null) { mode = audioService.getShuffleMode(); }
            else { mode = Playlist.ShuffleMode.SEQUENTIAL; }
        }
        return mode;
    }

    /** Returns the repeat mode preference, or the current playlist's mode if not set. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF, so the fallback chain runs only when
        // getSharedPreferences returns null. A stored string that names no constant makes valueOf
        // throw.
        SharedPreferences settings = getSharedPreferences("com.lanrenex.deen.AudioActivity", MODE_PRIVATE);
        Playlist.RepeatMode mode = (settings != null)?
                Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) { mode = playlist.repeatMode; }
            else if (audioService != null) { mode = audioService.getRepeatMode(); }
            else { mode = Playlist.RepeatMode.OFF; }
        }
        return mode;
    }

    /** Saves the list position and the playlist state to the preferences. */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0. The playlist's playback state
            // name and current index are stored alongside under playerState and currentTrack.
            int scrollY = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollY == -1) { scrollY = 0; }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollY);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /** Returns true if the audio service is connected and its playlist is the same as the activity's playlist. */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    //endregion

    //region Ringtones

    private boolean canWriteSettings() {
        boolean result = true;
        // Settings.System.canWrite exists from API 23 (M); earlier versions are treated as
        // allowed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPhoneDevice() {
        // A missing telephony service counts as a phone. PHONE_TYPE_NONE means the device has no
        // voice radio, and the ringtone option is then hidden or refused.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Asks for the storage permission if needed, then sets the selected track as a sound. */
    private void requestStorageAndSetSound(int requestType, int index) {
        // Callers here reach this only after write-settings access is confirmed. The request type
        // doubles as the permission request code, so onRequestPermissionsResult can map the answer
        // back to a sound type.
        this.pendingRequestType = requestType;
        this.pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog explains first. OK requests the permission with
            // pendingRequestType as the code; the other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio319155.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        }
        else {
            // With the permission already held, the type maps to a RingtoneManager constant (1
            // ringtone, 2 notification, 3 alarm), and the pending values are cleared afterwards.
            switch (requestType) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /** Asks the user to allow this app to modify system settings. */
    private void requestWriteSettingsPermission(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingRingtoneType = index;
        // The system write-settings screen opens for this package, and its return arrives in
        // onActivityResult with code 50. Declining or cancelling clears the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lanrenex.deen"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /** Starts the service that sets the track at the index as the given type of sound. */
    private void setRingtoneOrSound(int index, int soundType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream and, for ringtones, a telephony device. Each failure shows its own toast.
        // Otherwise SetRingtoneService receives the item, the playlist folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneDevice() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Returns the display name of the given sound type. */
    private String getSoundTypeName(int soundType) {
        String name;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Codes 1 to 3 are the request types from requestStorageAndSetSound, and a grant
            // resumes with the stored index. The pending values are cleared after every result,
            // including codes passed to super.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRingtoneType = -1;
    }

    //endregion

    //region UI Functions

    /** Shows the refresh progress on the refresh menu item, or remembers to do so once it exists. */
    private void showRefreshMenuItem() {
        // expandActionView on the refresh item shows the progress. Without the item, the flag asks
        // onCreateOptionsMenu to do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /** Returns the refresh menu item to its default action. */
    private void hideRefreshMenuItem() {
        // Clearing the flag also cancels a progress start that was deferred.
        if (refreshMenuItem != null) { android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem); }
        startProgressWhenActionReady = false;
    }

    /** Returns true if the given html source is not the one that last failed. */
    private boolean isDifferentFromLastBad(String html) {
        // A null URL counts as not different, so no stream fetch starts for it. A URL with no
        // recorded failure counts as different.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Builds the "listening to" text for the given item. */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Song", artist "Band" and album "Live" give "Song (Band, Live)", and a
        // remote item then gets a space and its URL appended. An item without a title is described
        // by its URL alone. A null item or an empty result yields "".
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) { details = details + ", " + album; }
                        if (hasYear) { details = details + ", " + year; }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) { details = details + ", " + year; }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) { text = text + " "; }
                    text = text + audioItem.url;
                }
            }
            else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                } else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        // Non-empty text is wrapped in the listening_to string; empty text is returned as is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /** Name of the analytics event for this activity type. */
    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Sets the track title text. */
    private void setTrackTitleText(String text) {
        // statusText is kept even when the view is missing, so onSaveInstanceState stores the
        // latest title. The view is looked up lazily because onStop nulls it.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleText != null){
            trackTitleText.setText(text);
        }
    }

    /** Sets the track position text. */
    private void setCurrentTimeText(String text) {
        // Looked up lazily and then cached, since the control layout comes from the stub inflated
        // in onCreate.
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null){
            currentTimeText.setText(text);
        }
    }

    /** Sets the track duration text. */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /** Displays a message on screen. */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so each message replaces the previous text instead
            // of queueing another toast.
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Shows the pause button while the current playlist is playing, else the play button. */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is on this playlist; after each call,
        // exactly one of the two buttons is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /** Sets up the seek bar and the time texts from the audio service. */
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls it. It is enabled only
        // while the service plays this playlist. When prepared, max is the duration, position and
        // times are shown (-1 shows 0:00), and polling starts while playing. An unprepared track
        // keeps the bar at 0.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleText == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only the user's drags seek. Programmatic setProgress calls from polling
                        // and broadcasts arrive with fromUser false and move only the bar.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Shows the shuffle mode on the shuffle indicator. */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL tints the shuffle icon with the inactive color. SHUFFLE tints it with the
        // highlight color and keeps the current drawable.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /** Shows the repeat mode on the repeat indicator. */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one icon with the highlight color. OFF uses the plain icon
        // in the inactive color, and ALL_TRACKS the plain icon in the highlight color.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    //endregion

    //region Color Scheme

    /**
     * Sets the colors for the audio player based on the toolbar theme or the given toolbar text color.
     */
    private void applyThemeColors(int toolbarTextColor) {
        // With -1, the highlight comes from the control color of the toolbar_theme attribute; if
        // that attribute resolves to 0, the previous highlightColor stands. The inactive color is
        // derived from the same theme and the highlight, or equals the highlight without a theme.
        // Playback controls and times take the highlight, and shuffle and repeat take the inactive
        // color until their update methods retint them.
        if (toolbarTextColor == -1) {
            // no toolbar palette color was available, so use the toolbar theme color
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            highlightColor = toolbarTextColor;
        }
        inactiveColor = highlightColor;

        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), highlightColor);
        }

        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) { imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) { imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN); }

        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(highlightColor); }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(highlightColor); }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) { imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) { imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) { imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) { imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(highlightColor); }
    }

    //endregion

    //region Interface Callbacks

    /** Plays the selected playlist index. */
    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /** Sets the title and items of the context menu. */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action, and its item id is the playlist index, which
        // onContextItemSelected reads back. The track info entry is added only for a non-null
        // item, and the ringtone entry only on a telephony device.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Handles the context menu items; the group id tells the action, the item id the track index. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id selects the action and the item id is the playlist index; an item id of -1
        // goes straight to super.
        boolean result = true;

        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: // ringtone
                    // Sound entries check write-settings access first. requestStorageAndSetSound
                    // then handles the storage permission; otherwise
                    // requestWriteSettingsPermission opens the system screen, and onActivityResult
                    // resumes afterwards.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        // Share text comes from buildNowPlayingText, falling back to the app name
                        // when it is empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackTitle = buildNowPlayingText(audioItem);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppColors.getAppName(this, fallbackColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }

                        if (shareIntent != null) { startActivity(shareIntent); }
                    }
                    break;
                case 6: // track info
                    // Only the pending item is set here; showDialog(3) triggers onPrepareDialog,
                    // which starts the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3); // track info progress dialog
                        }
                    }
                    break;
                // Downloads go through the bound cache service when present, otherwise through a
                // DOWNLOAD intent. Live streams and non-cacheable items are skipped. Group 11 asks
                // for autoplay after the download; group 12 does not.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // remove from cache
                    // Cancelling a download needs the bound cache service; without it, nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop apply only when the row is the service's current track on
                    // this playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // back to start
                    // For the service's current track on this playlist, it seeks to 0 and resets
                    // the cached progress. For any other row, only the cached progress is reset,
                    // which needs the cache service. The list is redrawn whenever something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            needsRefresh = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            needsRefresh = true;
                        }
                        else {
                            needsRefresh = false;
                        }

                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            // Deletion goes through the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(currentItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lanrenex.deen.extra.FROM_URI", currentItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    //endregion

    //region Background Tasks

    /** Resets cache item states that no longer match playback and removes expired cache items. */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * activity must be assigned before execute. doInBackground reads the playlist and both
         * services through it without a null check.
         */
        Audio319155 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result;
            boolean modified = false;

            // Without a playlist and a bound cache service nothing is scanned, and the result
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                boolean keepCache = CacheSettings.shouldVerifyFiles();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = samePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // ends it early.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem proxyItem = activity.playlist.getItem(i);
                        if (proxyItem != null) {
                            String url = proxyItem.url;
                            boolean currentTrack = proxyItem.isSameAs(currentItem);
                            if (cacheService.hasItem(url)) {
                                // expired items are deleted unless their cached file is kept
                                CacheItem item = cacheService.getItem(url);
                                // A cached entry is removed unless keepCache is set and its file
                                // exists at getPath(url). With keepCache false, it is removed even
                                // if the file is present; with keepCache true and the file gone,
                                // it is removed too.
                                if (item.cached) {
                                    boolean exists = keepCache &&
                                            cacheService != null && url != null && url.length() > 0 &&
                                            (new File(cacheService.getPath(url))).exists();
                                    if (!exists) {
                                        cacheService.removeItem(url, false);
                                        modified = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;
                                // With auto-download on, a QUEUED cacheable non-stream item starts
                                // downloading. A PLAYING or STREAMING entry that is not the
                                // service's current track on this playlist is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (proxyItem.isCacheable() && !proxyItem.source.isLiveStream()) {
                                        cacheService.startDownload(proxyItem.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)){
                                    boolean playing = samePlaylist && currentTrack;
                                    if (!playing) {
                                        cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the expiry cleanup runs.
                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        AudioItem proxyItem = activity.playlist.getItem(i);
                        if (proxyItem != null) {
                            String url = proxyItem.url;
                            if (cacheService.hasItem(url)) {
                                // expired items are deleted unless their cached file is kept
                                CacheItem item = cacheService.getItem(url);
                                boolean expired = item.cached;
                                if (expired) {
                                    boolean exists = keepCache &&
                                            cacheService != null && url != null && url.length() > 0 &&
                                            (new File(cacheService.getPath(url))).exists();
                                    if (!exists) {
                                        cacheService.removeItem(url, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            result = new Boolean(modified);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            Boolean modified = (Boolean)result;

            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    //endregion
}
