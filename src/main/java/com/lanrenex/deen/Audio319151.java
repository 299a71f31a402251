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
 * The activity fills three roles at once: it handles clicks on the control buttons and it serves
 * as both item click and context menu listener for the rows, which is why setupPlaylistAdapter
 * passes this three times to PlaylistAdapter.
 */
public class Audio319151 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /**
     * Ids for the managed dialogs: DIALOG_GET_TRACK_INFO is the indeterminate progress dialog
     * whose preparation starts the background fetch, and DIALOG_TRACK_INFO is the result dialog
     * that onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. Each menu entry is added with one of these as its group and the list
     * position as its item id, so onContextItemSelected switches on the group and reads the track
     * position back from getItemId. onCreateContextMenu here only adds the track info, ringtone,
     * notification, alarm and share groups; the other groups are still handled when selected.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_RELEASE_CACHE_FILE = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_STOP_AND_RESET = 18;
    private static final int CONTEXT_DELETE_CACHE_FILE = 19;

    /**
     * Request codes for the storage permission request; they are also kept in pendingRequestCode
     * and mapped to a RingtoneManager type in onRequestPermissionsResult and
     * requestWritePermission.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to continue
     * the ringtone flow.
     */
    private static final int REQUEST_CODE_ANDROID_WRITE_SETTINGS = 50;

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; the list scroll position
     * and player state go to the separate per-activity file from getPreferences.
     */
    private static final String PREFERENCES_NAME = "com.lanrenex.deen.AudioActivity";

    private static boolean autoSaveEnabled = true;
    /**
     * Shared helper used only by isParentReachable.
     */
    private static AndromoActivity.AndromoHelper helper = new AndromoActivity.AndromoHelper();

    /**
     * Palette colour applied as the background of the music controls bar once onToolbarSwatchReady
     * supplies one.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors and it is later used to look up
     * the app name for share text.
     */
    int themeColor = -1;

    private Playlist playlist;

    private String statusText;

    /**
     * -1 in both fields means no ringtone request is pending. pendingResultCode does not hold an
     * activity result: it holds the playlist position of the track being set, which is carried
     * through the permission dialogs and the settings screen until setRingtone runs.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType audioSourceType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused by showToast, so each new shuffle or repeat message replaces
     * the text of the previous one.
     */
    private Toast toast = null;

    /**
     * Colours for active and inactive controls; applyThemeColor overwrites them when the toolbar
     * theme attribute resolves or a palette colour is given.
     */
    private int activeColor = -1 & ~0x20000000;
    private int inactiveColor = -1 & ~0x20000000;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarted marks that a bind
     * has been requested; together they stop onStart and playTrack from binding a second time
     * before the first connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    private AudioService audioService;
    /**
     * On connection the activity reconciles its playlist with the service: it adopts the service's
     * instance when both describe the same list, otherwise it hands its own list to the service,
     * and in both cases it then syncs the seek bar, blinking and indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose reference yields the running service instance,
            // which only works because the service lives in the same process as the activity.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The seek bar is synced as soon as the service connects. If the service is paused on
            // this playlist, blinking resumes to show that state.
            updateSeekBar();
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, its instance replaces the
                    // activity's so both share one object and one current index, and the adapter
                    // is pointed at it below.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter may still hold an older instance of the same playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A new service instance has started. Pass the service the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Sync the indicators with the current state.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService reference itself is dropped in
            // onDestroy.
            serviceBound = false;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;
    private CacheDialogHelper pendingLoader;
    private boolean cacheServiceBound;
    /**
     * Connection for the audio cache service; once connected, the cache file for this activity is
     * queued and the service becomes available to the context menu actions and CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The cache data file name is derived from the activity name so each audio activity
            // keeps its own cache record.
            audioCacheService.queueCache("Audio319151_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A loader waiting on the cache service is discarded when the service goes away.
            pendingLoader = null;
        }
    };

    /**
     * Background pass that reconciles cache states with the player; it is cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick of the blink timer flips the current-time label: with blinkVisible false the label
     * is hidden and the flag becomes true, so the next tick shows it again, giving the
     * paused-state blink.
     */
    private BlinkTask blinkTimer = new BlinkTask(new Runnable() {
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
    private TextView trackTitleView;

    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it is playing; it stops re-posting itself as soon as
     * isPlaying is false, so updateSeekBar has to start it again after a resume.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to 0:00 instead of formatting it.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    private int lastRotation = -1;

    private View trackInfoView;

    /**
     * Track info dialog state. These fields are written to and read from the instance state, so an
     * open dialog or a fetch in progress survives recreation; gettingTrackItem is non-null only
     * while a fetch is pending and loadTask is the task that the progress dialog can cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackItem;
    TrackInfoTask loadTask;
    /**
     * Holds the url of the last live stream whose info came back empty; isNewError compares
     * against it so that stream is not queried again until another one fails.
     */
    volatile String lastErrorHtml;

    /**
     * playlistExpandable says the list comes from the playlist manager; startProgressWhenReady
     * defers the refresh animation until the menu exists; needRefreshAction decides whether the
     * refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Feature switches checked both when the context menu is built and again when one of its items
     * is selected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean allowTrackInfo = true;

    /**
     * A vibrantColor of -1 means the palette gave none, so the controls keep their background; the
     * dark colour is still passed on, and applyThemeColor treats -1 as a request for the theme's
     * own control colour.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(vibrantDarkColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio319151_activity_title);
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
    protected boolean isParentReachable() {
        // Delegates to the shared helper, checking reachability for the material variant.
        return helper.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved dialog and menu state,
     * then either asks the playlist manager to load the saved list, builds the list straight from
     * resources, or, when the manager is already busy, only restores the refresh state.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio319151_activity_title);

        // The controls come from a ViewStub; an inflated id of NO_ID keeps whatever id the
        // inflated layout root already has, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not cached yet, so references set earlier are
        // reused.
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

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getThemeId(this);
        }

        // showingInfo also becomes true when a fetch was in progress at save time, because that
        // fetch will reopen the track info dialog; it chooses the playlist max age below.
        boolean showingInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            // The restored url keeps a live stream that already failed from being queried again
            // after recreation.
            lastErrorHtml = bundle.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The last title shown is restored at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // The manager is asked only when it is not already loading or expanding, so a recreation
        // during its work does not start a second load.
        if (!Audio319151_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio319151_track_types, R.array.Audio319151_track_files);
            if (playlistExpandable) {
                // An expandable playlist always gets the refresh menu item.
                needRefreshAction = true;

                // The saved file is accepted up to one day old (86400000 ms = 24 h × 3600 s × 1000
                // ms) on a normal start, and with a max age of 0 when a track info dialog was open
                // or being fetched.
                loadPlaylistFile(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                // The playlist is not expandable: build it from the resources and set up the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id is repeated in expandPlaylist so both builds describe the same list and
                // isSameAs comparisons with the service can match.
                expander.id = "Audio319151/playlist_800247_633959_319151";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio319151_track_files, R.array.Audio319151_track_titles,
                        R.array.Audio319151_track_descriptions, R.array.Audio319151_track_types);
                withTracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                withTracks.shuffleMode = loadShuffleMode();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.className = getClass().getName();
                // The list is built with the stored shuffle and repeat modes, so it starts in the
                // mode the user last chose.
                this.playlist = withTracks.build();

                setupPlaylistAdapter();
            }
        }
        else {
            // Only on a fresh start; after recreation both flags were already restored from the
            // bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio319151_track_types, R.array.Audio319151_track_files);
            }

            if (Audio319151_PlaylistManager.isExpanding(this)) {
                // The playlist is already expanding, so show the refresh animation.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even before
        // anything plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is recorded when a default display is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Starts with the theme's control colour; onToolbarSwatchReady later repaints the controls
        // if a palette colour is found.
        applyThemeColor(-1);
    }

    /**
     * The share item is promoted to an always-visible action while allowTrackInfo is set and
     * removed otherwise; the refresh item is kept only when needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (allowTrackInfo) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed (startProgressWhenReady) starts its
            // animation now that the item is available.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless a result is waiting and the view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the placeholder string instead of a blank
                    // line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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

                        // The scroll restore is posted so it runs after layout, when the scroll
                        // view knows its content height; it only happens when a description is
                        // present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Restore the saved scroll position.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // Copied into a final local so the anonymous listeners and runnables below can capture
            // it.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask unless isNewError says this url
                // already came back empty, in which case the empty result is shown straight away.
                if (item.source.isLiveStream()) {
                    if (isNewError(item.url)) {
                        gettingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        loadTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    gettingTrackItem = item;
                    StreamInfoTask.Listener listener =
                            new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(final ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                    // Asset tracks are read from the APK assets, prefixed with the playlist folder
                    // when one is set: folder "audio" and url "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        loadTask = assetTask;
                        try {
                            String track = item.url;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                track = folder + '/' + track;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(track)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other track is queried by its url with UrlInfoTask.
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        loadTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu always reflects the
     * preferences rather than the current list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu menuItems = shuffleParent.getSubMenu();
            if (menuItems != null) {
                // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
                MenuItem shuffleItem = menuItems.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu menuItems = repeatParent.getSubMenu();
            if (menuItems != null) {
                int id;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = menuItems.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView for onPrepareDialog to fill;
     * dismissing it by OK or by cancel clears showingTrackInfo, so the dialog is not restored
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // item, so a late result cannot open the info dialog; nothing happens if
                        // no task is running.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            gettingTrackItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Cancels any info fetch, stops the blink timer and drops the service reference; the bind
     * itself was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        gettingTrackItem = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;
    }

    /**
     * Binds to the audio service once per start and registers the three receivers; onStop undoes
     * all of this, so these steps repeat on every return to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        audioSourceType = PodcastPreferences.getPlayerType(this);

        // The flags keep a bind still waiting for its connection from being repeated.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the extra sets player
            // type 0.
            Intent intent = new Intent("com.lanrenex.deen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives player state, now-playing text, position, track change and error broadcasts
        // from the service.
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

        // Receives the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanrenex.deen.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Receives the playlist manager's loaded, not loaded, saved, expanded and error broadcasts
        // for this activity's list.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service connects audioService may be null, in which case updateSeekBar just
        // disables the bar; onServiceConnected syncs it again.
        updateSeekBar();
    }

    /**
     * Saves everything onCreate reads back: the pending fetch item, the failed stream url, the
     * dialog flag and fields, the menu animation flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Only a pending fetch is stored, so after recreation a null item means no fetch was in
        // progress.
        if (gettingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        savedState.putString("LastBad7Html", lastErrorHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember the scroll position of an open track info dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view here because it changes while the
                // dialog is open.
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For an expandable list, continues whatever the manager last finished: an EXPANDED status
     * re-expands the list, and a SAVED status reloads the file with the one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onRestart();

            PlaylistStatus status = Audio319151_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * The list position and player state are stored every time the activity leaves the foreground,
     * so setupPlaylistAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the sync
     * task, releases the bind and receivers, and drops cached views so they are looked up again
     * after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio319151_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only serviceStarted is set covers a bind that was requested but
        // never connected.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Blinking restarts from onServiceConnected after the next bind.
        stopBlinking();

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

        // Clearing trackTitleView also makes the next updateSeekBar reload the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reads the stored repeat mode, with OFF as the default when nothing is stored; a stored name
     * that is not a RepeatMode constant makes valueOf throw IllegalArgumentException. The fallback
     * chain below is reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // Fall back to the playlist, then the service, then no repeat.
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Creates the adapter on first use with this activity in all three listener roles, or swaps
     * the new playlist into the existing adapter, then scrolls to the list position saved by
     * savePlaylistPosition (0 when none was saved).
     */
    private void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio319151));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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

            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                // The first track is played only if the service is stopped, or paused on a
                // different list, so playback already running on this list is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * True only for a non-null url that differs from the last failed stream: with lastErrorHtml
     * "a", "a" gives false and "b" gives true; null always gives false.
     */
    private boolean isNewError(String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    /**
     * False while the cache service is unbound or the url is null or empty; otherwise asks the
     * service for the cache path of the url and checks that the file is on disk.
     */
    private boolean cacheFileExists(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON list no older than maxAgeMillis; the result
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.lanrenex.deen.Audio319151.PlaylistManager.action.LOAD",
                null, this, Audio319151_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319151_playlist.json");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the list from resources: an empty list with the same id
     * and modes as in onCreate is handed over first, the track arrays follow as resource ids, and
     * the manager is told to save after expanding. The result comes back as PLAYLIST_EXPANDED, or
     * as ERROR with ERROR_EXPANDING, and both stop the refresh animation.
     */
    private void expandPlaylist() {
        Intent playlistManager = new Intent("com.lanrenex.deen.Audio319151.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio319151_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio319151/playlist_800247_633959_319151";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // No tracks are added here; the manager fills this list from the array resource ids passed
        // as extras below.
        Audio319151_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistManager.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio319151_track_files);
        playlistManager.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio319151_track_titles);
        playlistManager.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio319151_track_descriptions);
        playlistManager.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio319151_track_types);
        playlistManager.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319151_playlist.json");
        playlistManager.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManager);

        startRefreshAnimation();
    }

    /**
     * The list is passed through the manager's static holder before the service starts, because
     * the SAVE intent only carries the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanrenex.deen.Audio319151.PlaylistManager.action.SAVE",
                null, this, Audio319151_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319151_playlist.json");
        Audio319151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view as the busy indicator; without a menu item yet, the
     * request is remembered and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu isn't created yet; start the animation in onCreateOptionsMenu().
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady also cancels a deferred start that the menu has not picked
     * up yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The label is set back to VISIBLE so blinking never leaves it hidden halfway through a cycle;
     * nothing happens before the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: the bar is looked up if needed, zeroed, and the time label reset.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Enables and fills the seek bar only while the service plays this activity's list; otherwise
     * it is disabled. The bar is always looked up again because onStop clears the cached
     * reference.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are valid only once the player is prepared; before that
                // the bar just shows 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // The once-per-second polling starts only while playing, and seekBarUpdater
                    // stops itself when playing ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only on this activity's list; the time label follows
                // the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons are synced on every update so they match the service
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The text is also kept in statusText, which goes into the saved state and is compared against
     * the no-track string in AudioServiceReceiver.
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
     * Stores the first fully visible row, or 0 when none is (an empty or not yet laid out list
     * gives NO_POSITION), together with the list's playback state and current index; commit writes
     * synchronously before the activity goes to the background.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstFullyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstFullyVisiblePosition == RecyclerView.NO_POSITION) {
                firstFullyVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstFullyVisiblePosition);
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
     * Same scheme as loadRepeatMode: the stored name with SEQUENTIAL as the default, and a name
     * that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // Fall back to the playlist, then the service, then sequential.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Given -1, the active colour comes from the toolbar theme's control colour; otherwise it is
     * the given palette colour. The inactive colour is derived from the active one through the
     * theme. Play, pause, previous, next and the time and title texts take the active colour; the
     * shuffle and repeat indicators start inactive until their update methods recolour them by
     * mode.
     */
    private void applyThemeColor(int paletteColor) {
        if (paletteColor == -1) {
            final int attr = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, attr));
            }
        }
        else {
            activeColor = paletteColor;
        }

        // The inactive colour equals the active one unless the theme attribute resolves.
        inactiveColor = activeColor;
        final int attr = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, attr), activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Moves the list to the track first so the service receives a list already pointing at it,
     * then sends the play action with the index. If the service is not bound yet the same intent
     * is used to bind, and onServiceConnected then syncs the seek bar; otherwise the bar is synced
     * at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track is taken from the adapter, so nothing is played before the list has been
        // attached to it.
        final AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces the next updateSeekBar to fetch the new track's title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when the service is connected and its list is the same list as this activity's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Playing state only counts for this activity's list, so another list playing in the service
     * shows the play button here; exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Hands a freshly loaded playlist to the service, carrying over the service's current track.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // The current index is carried over only when the service list differs from the
                // old playlist but is the same list as the new one; a service list of another list
                // leaves the service untouched. The service index is kept if it still points at
                // the service's current item, otherwise that item is looked up in the new list by
                // item and then by url. Example: service index 3 holding the current item sets the
                // new list to 3; index -1 with the item found at 5 sets it to 5.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servedIndex = servicePlaylist.getCurrentIndex();
                    if (servedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servedIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servedIndex = newPlaylist.indexOf(item);
                            if (servedIndex == -1) {
                                servedIndex = newPlaylist.indexOf(item.url);
                            }
                        }
                        else {
                            servedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servedIndex)) {
                        newPlaylist.setCurrentIndex(servedIndex);
                    }
                }
                // The playback state is copied from the service whenever the service has a list,
                // so the rows show the real player state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then takes the new instance, starting again from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that no longer has a position, are ignored.
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // No menu is built for a missing list or an out-of-range position.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio; the notification, alarm
        // and share entries need only their switches.
        if (allowRingtone && hasCellularPhone()) {
            menu.add(CONTEXT_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(CONTEXT_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(CONTEXT_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(CONTEXT_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * getItemId carries the list position set in onCreateContextMenu, so -1 means an item this
     * activity did not add.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case CONTEXT_RINGTONE:
                if (allowRingtone) {
                    // When the app may already write system settings, it goes straight to the
                    // storage permission; otherwise the settings screen is requested first and
                    // onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        requestWritePermission(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                    else {
                        requestSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestWritePermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case CONTEXT_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestWritePermission(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                    }
                    else {
                        requestSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case CONTEXT_SHARE:
                if (allowShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // describeTrack gives an empty string when the item has neither title
                            // nor url, and the app name is then used instead.
                            String subject = describeTrack(selectedItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        AppColors.getAppName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        // The progress dialog's preparation starts the fetch for this item.
                        gettingTrackItem = selectedItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded, through the bound cache
                    // service or, when unbound, with a DOWNLOAD intent that asks for autoplay.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.url, false, true);
                        }
                        else {
                            Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    // The same as download and play, but autoplay is false in both paths.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.url, false, false);
                        }
                        else {
                            Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_RELEASE_CACHE_FILE:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;

            // Play and resume both go through playTrack and restart the selected track.
            case CONTEXT_PLAY:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_RESUME:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the position is the current track of the list
                    // the service is playing.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case CONTEXT_STOP_AND_RESET:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    boolean changed;
                    // For the current track the player seeks to 0 and any stored progress is
                    // cleared; for another track only the stored progress can be cleared, which
                    // needs the cache service. The rows are refreshed only when something changed.
                    if (isCurrent) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_DELETE_CACHE_FILE:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        // Deletes through the bound cache service, or with a DELETE intent when it
                        // is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", selectedItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so setupPlaylistAdapter
                // can return to it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Without a list the repeat entries are not handled here and fall through to
                // super.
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
                String subject = "";

                // From a prepared player the now-playing text is used, unless it is empty or the
                // no-track string, and for remote items the url is appended after a space;
                // otherwise the list's current track is described, and the app name is the last
                // fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (subject.length() > 0) {
                            subject += " ";
                        }
                        subject += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = describeTrack(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Updates the service, the list, the indicator and the preference in that order; a toast
     * appears only when a message is given, which the indicator button does and the options menu
     * does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, and ALL_TRACKS the repeat icon in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A switch to SHUFFLE reshuffles the activity's list; the service's list gets the new mode too
     * and is shuffled only when there is no activity list or hasSameOrder reports a different
     * order from it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only recolours the icon and keeps the current drawable; the other modes set the
     * shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // The service gets this activity's list and starts at its current index, or 0 when
                // there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next are sent to it; otherwise
                // only the list's current index moves and the rows are redrawn, so the next play
                // starts from there.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button always toggles
                // between the two.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for the new mode.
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
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fetch results may arrive from the background task, so the state is cleared at once and the
     * dialog work is posted to the handler created with the activity, which runs it on the main
     * thread.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        loadTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalInfo = info;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // A null info or the empty() instance (compared by reference) means no stream
                    // data: only the item title is shown and the stream section stays empty.
                    if (finalInfo != null && finalInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (finalInfo.getSongTitle().length() > 0) {
                            // A non-empty song title from the stream goes under the item title,
                            // separated by a blank line.
                            trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + finalInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = finalItem.title;
                        }

                        // The stream section lists the online or offline status (non-zero status
                        // counts as online), current and unique listeners, peak and maximum
                        // listeners, and bitrate, one per line.
                        trackInfoShoutcast = (finalInfo.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(finalInfo.currentListeners), Integer.valueOf(finalInfo.uniqueListeners))
                                + lineSeparator + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(finalInfo.peakListeners))
                                + lineSeparator + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(finalInfo.maxListeners))
                                + lineSeparator + getString(R.string.metadata_bitrate,
                                Integer.valueOf(finalInfo.bitrate));
                    }
                    else {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // An empty result for a live stream records its url, so opening its info again
                    // shows the empty dialog without another query.
                    if ((finalInfo == null || finalInfo == ShoutcastInfo.empty()) && finalItem.source.isLiveStream() && isNewError(finalItem.url))
                        lastErrorHtml = finalItem.url;
                }
            });
        }
    }

    /**
     * Builds a listening-to line: title, then artist, album and year in parentheses, then the url
     * for remote items. Example: title "T", artist "A", year "Y" gives "T (A, Y)". With no title
     * only the url is used, and with neither the empty string is returned instead of a formatted
     * message.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasArtist = (item.artist != null && item.artist.length() > 0);
            boolean hasAlbum = (item.album != null && item.album.length() > 0);
            boolean hasYear = (item.year != null && item.year.length() > 0);

            description = item.title;

            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                if (hasArtist) {
                    description += item.artist;
                    if (hasAlbum) {
                        description += (", " + item.album);
                    }
                    if (hasYear) {
                        description += (", " + item.year);
                    }
                }
                else if (hasAlbum) {
                    description += item.album;
                    if (hasYear) {
                        description += (", " + item.year);
                    }
                }
                else if (hasYear) {
                    description += item.year;
                }
                description += ")";
            }
            if (item.isRemote()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.url;
            }
        }
        else if (item != null && item.url != null && item.url.length() > 0) {
            description = item.url;
        }

        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * pendingResultCode carries the track position here; the ringtone is set only when the first
     * result is granted, and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * Records the pending request, then either explains and asks, asks directly, or sets the
     * ringtone at once when storage permission is already granted. The positive button asks with
     * pendingRequestCode, so the result reaches onRequestPermissionsResult under the same code;
     * declining or cancelling clears the pending state.
     */
    private void requestWritePermission(int requestCode, int resultCode) {
        pendingRequestCode = requestCode;
        pendingResultCode = resultCode;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio319151.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingResultCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingResultCode = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // With the permission already held, resultCode is the track position and is passed
            // straight to setRingtone.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setRingtone(resultCode, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setRingtone(resultCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_ALARM_SOUND:
                    setRingtone(resultCode, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingResultCode = -1;
        }
    }

    /**
     * The parameter has the same name as the field, so the field is written through this. OK opens
     * the system write-settings screen for this package and onActivityResult continues; cancel or
     * back clears the pending state.
     */
    private void requestSettingsPermission(int requestCode, int pendingResultCode) {
        pendingRequestCode = requestCode;
        this.pendingResultCode = pendingResultCode;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio319151.this.pendingRequestCode = -1;
                                Audio319151.this.pendingResultCode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanrenex.deen"));
                                startActivityForResult(intent, REQUEST_CODE_ANDROID_WRITE_SETTINGS);
                                break;

                            default:
                                Audio319151.this.pendingRequestCode = -1;
                                Audio319151.this.pendingResultCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio319151.this.pendingRequestCode = -1;
                        Audio319151.this.pendingResultCode = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the chain continues with the storage permission only
        // if writing is now allowed and a request is still pending; otherwise the pending state is
        // dropped.
        if (requestCode == REQUEST_CODE_ANDROID_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    requestWritePermission(pendingRequestCode, pendingResultCode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 on the system is asked.
     */
    private boolean canWriteSettings() {
        boolean value = true;

        if (Build.VERSION.SDK_INT >= 23) {
            value = Settings.System.canWrite(this);
        }

        return value;
    }

    /**
     * Needs mounted external storage, a list and a valid position. Live streams are refused, and
     * so is a ringtone on a device without a phone radio; otherwise SetRingtoneService receives
     * the item, the playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int selectedRingtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(selectedRingtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && selectedRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", selectedRingtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(selectedRingtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * With no telephony service available the device is treated as a phone; otherwise any phone
     * type except PHONE_TYPE_NONE counts.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasPhone = true;
        }
        else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        }

        return hasPhone;
    }

    /**
     * Only the three RingtoneManager types used by the ringtone flow are named; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int selectedRingtoneType) {
        String typeName;

        switch (selectedRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + selectedRingtoneType);
        }

        return typeName;
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the ringtone service's results.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ringtone results need no handling here.
        }
    }

    /**
     * Applies playlist manager results to the activity: a loaded or expanded list replaces the
     * current one, keeps the stored modes, is reconciled with the service and shown; a missing
     * file triggers an expand; an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // swapInstance is true when the service is connected and either has no list or
                // holds the same list as the one being replaced: with a service playing another
                // list it is false, so that playback is left alone.
                boolean swapInstance = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the list is replaced, and the stored preferences win
                // over whatever the loaded file carries.
                Playlist.RepeatMode priorRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode priorShuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio319151_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorShuffleMode;

                    attachPlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The freshly loaded list is written back through the manager straight away.
                    savePlaylist();

                    if (swapInstance) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();

                    // A paused player on this list resumes the time label's blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so build it again.
                expandPlaylist();
            }
            else if ("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean swapInstance = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode priorRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode priorShuffleMode = loadShuffleMode();

                Playlist startupPlaylist = Audio319151_PlaylistManager.getCurrentPlaylist();
                if (startupPlaylist != null) {
                    playlist = startupPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorShuffleMode;

                    attachPlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (swapInstance) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.lanrenex.deen.Audio319151.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING needs handling, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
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

    /**
     * Every service broadcast is ignored unless the service is playing this activity's list, so
     * another list's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
                    intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant; a missing extra makes
                    // valueOf throw NullPointerException.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button and zeroes the bar;
                        // Stopped resets the bar, shows play and clears the title unless it is
                        // already the no-track text; Playing restarts the seek bar polling; Paused
                        // shows play and starts blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so their playing indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates pushed by the service move the bar and the label without
                    // waiting for the next poll.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String description = intent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
                    // Empty text is shown as the no-track string; while stopped, a new text is
                    // blanked unless the title is already the no-track string.
                    if (description == null || description.length() == 0) {
                        description = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped && statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        description = "";
                    }
                    setTrackTitle(description);
                }
                else if ("com.lanrenex.deen.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
                    // The error message replaces the title only when one is supplied.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio319151 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Does nothing without a list and a bound cache service, and reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.shouldVerifyFiles();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, items are compared against the empty item instead of the
                    // service's track.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // The cached flag is cleared unless file verification is on and
                                // the file exists on disk, so with verification off every cached
                                // flag is cleared.
                                if (cacheItem.cached && !(cacheEnabled && activity.cacheFileExists(url))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto download is on, if they
                                // are cacheable and not live; otherwise an item marked playing or
                                // streaming that is not the service's current track on this list
                                // is set to stopped.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track on this list gets its state from the
                            // player: streaming or playing while it plays, paused while paused.
                            if (isCurrentList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the cached flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasItem(url)
                                    && activity.audioCacheService.getItem(url).cached
                                    && !(cacheEnabled && activity.cacheFileExists(url))) {
                                activity.audioCacheService.setItemFlag(url, false);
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

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
