/*
 * Runs a music-player screen that lists one playlist in a RecyclerView and drives a bound
 * AudioService through intents, while the service reports back through STATE_CHANGED,
 * POSITION_CHANGED and other broadcasts. The playlist is either built directly from resource
 * arrays or loaded, expanded and saved by Audio319150_PlaylistManager, whose results arrive at
 * PlaylistManagerReceiver and replace the shared playlist field. Previous, next, seeking and
 * broadcast handling act on the service only when isPlayingCurrentPlaylist finds both playlists to
 * be the same. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters them. Context-menu actions set ringtones through a write-settings then storage
 * permission chain, share text, and fetch track info into managed dialogs 2 and 3.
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

import com.lanrenex.deen.AudioService.PlaybackState;
import com.lanrenex.deen.Playlist.RepeatMode;
import com.lanrenex.deen.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * refreshList passes this activity to the PlaylistAdapter constructor three times; as a listener
 * it receives onItemClick and onCreateContextMenu(ContextMenu, int) for the rows.
 */
public class Audio319150 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper serves every instance; isParentReachable passes this activity to it,
     * and its check reads only the activity's parent class names.
     */
    private static AndromoActivity.AndromoHelper andromoHelper = new AndromoActivity.AndromoHelper();
    /**
     * Holds the last background colour given to onToolbarSwatchReady other than -1; the same
     * colour is painted onto the music_controls layout there.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved as
     * StatusText, restored in onCreate, and compared with the no_track string in the Stopped and
     * NOW_PLAYING_TEXT_CHANGED paths.
     */
    private String statusText;
    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy; binding is
     * asynchronous, so its users check it for null before sending commands or reading playback
     * state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null, the download and delete context actions fall back
     * to starting AudioCacheService with an intent, and cancelling a download does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop, so a running sync is stopped when the
     * screen stops; CacheSyncTask.onPostExecute also checks isCancelled before touching the list.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track info dialog, inflated each time onCreateDialog builds dialog 2;
     * populateTrackInfoViews fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, saved only while that dialog is showing and
     * replayed after layout by populateTrackInfoViews; showTrackInfo and resetTrackInfo set it
     * back to 0.
     */
    int trackInfoScrollY;
    /**
     * Text of the track info dialog sections; these fields are written to the saved state and read
     * back in onCreate, so dialog 2 can be rebuilt with the same content after the activity is
     * recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; onSaveInstanceState parcels it only when non-null, and
     * onCreate treats its presence as a reason to restore track info and to load the playlist with
     * max age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; cancelling the progress dialog or destroying the activity cancels it
     * with interruption and clears the field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so reads see the latest write from any thread; isNewLastBad7Html compares
     * item URLs with it, and it round-trips through the saved state under LastBad7Html.
     */
    volatile String lastBad7Html;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; when true, onRestart
     * reloads or re-expands and onStop saves the playlist. It is kept across recreation as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0: onServiceConnected or refreshList consumes it and resets
     * it to false, and onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set true while the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose view shows progress; it is non-null only after onCreateOptionsMenu kept
     * the refresh item because needRefreshAction was set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
     * through showRefreshAction, and hideRefreshAction drops it. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; when false, onCreateOptionsMenu removes the refresh
     * item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills
     * dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's current playlist; it is replaced by manager broadcasts and, when the service
     * already plays an equivalent playlist, by the service's own copy.
     */
    private Playlist playlist;
    private CacheDialogHelper cacheState;
    /**
     * Views cached on first lookup; seekBar and trackTitleView are set back to null in onStop, and
     * updateSeekBar looks the seek bar up again on every call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate stores the application's theme id here; it is then passed to
     * AppColors.getAppName for the fallback share text.
     */
    int stationId = -1;
    /**
     * Pending ringtone request code, 1 for ringtone, 2 for notification sound, 3 for alarm, and
     * the playlist position it applies to; -1 in either means nothing is pending. Each path that
     * finishes or abandons a request sets both back to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Shared Toast for mode status messages, created on first use by showToast.
     */
    private Toast statusToast = null;
    /**
     * Starting colours only; applyThemeColors overwrites accentColor when a colour is passed or
     * the toolbar theme supplies one, and it recomputes tintColor on every call.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop; serviceBinding
     * marks a bindService call made since the last onStop, so onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches, all true here; each gates its context-menu entry and the matching branch
     * of onContextItemSelected, and shareMenuEnabled keeps the options-menu share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; track info results go through it to reach the views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Playback service connection: on connect it adopts the service, syncs the seek bar and
     * blinking state, reconciles the two playlists, and plays track 0 if autoPlayPending was set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service itself; the cast relies on
            // AudioService returning a ServiceBinder from its bind.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it works against whatever playlist
            // the activity held when binding finished.
            updateSeekBar();
            // A paused service on this playlist gets the same blinking time display that the
            // Paused broadcast starts.
            if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours below; a non-empty one
                // that is a different playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service is already playing this playlist; use its copy.
                        playlist = servicePlaylist;
                        // The same two settings, resumePosition 0 and auto-play off, are applied
                        // whenever this activity hands a playlist to the service or adopts its
                        // copy.
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        // Points the list at the adopted copy so the rows show the service's
                        // current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Gives the service our playlist when it has none or an empty one.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Plays track 0 only after the playlist is settled above, then clears the one-shot
                // flag.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the stored mode preferences first, so they are right even before
            // any playlist exists.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * Cache service connection; on connect it loads this screen's cache file,
     * Audio319150_cache.dat, into the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.loadCache("Audio319150_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops cacheState.
            cacheBound = false;
            cacheState = null;
        }
    };
    /**
     * Toggles the current time view on each tick: starting from blinkVisible false, the first tick
     * hides it and the second shows it again. stopBlinking stops the timer and makes the view
     * visible.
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
    /**
     * Keeps the seek bar and time label in step with the service; it reschedules itself every 1000
     * ms only while the service reports playing, so a pause or stop ends the loop after one more
     * update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the seek position from the media player.
                    int seekPosition = audioService.getCurrentPosition();

                    // -1 means the player has no position; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // Re-request if we are still playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio319150.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /// Set a ringtone.
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        // Checks run in order: external storage mounted, a playlist present, a valid index, then
        // the item's kind. Each failure shows a long toast and stops; only the last branch starts
        // SetRingtoneService.
        AudioItem item = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // Get the selected item.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // We can't set a ringtone for an audio stream.
                        Toast.makeText(Audio319150.this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // We can't set a ringtone on a device without telephony.
                        Toast.makeText(Audio319150.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Set the ringtone.
                        Intent intent = new Intent(Audio319150.this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type constant under its own extra keys.
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanrenex.deen.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio319150.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio319150.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available.
            Toast.makeText(Audio319150.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that lines up the cache service's per-URL flags and states with the playlist
     * and the playback service, returning Boolean true when it changed anything. owner must be set
     * before execute, since every step reads the activity through it, and those reads happen off
     * the UI thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio319150 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Initialize.
            boolean cacheChanged = false;

            // Check with playlist.
            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                // Both cache settings are read once per run, so a change during a run takes effect
                // on the next sync.
                boolean pinningEnabled = CacheSettings.shouldVerifyFiles();
                boolean queuedEnabled = CacheSettings.isAutoDownloadEnabled();

                // Do we have an audio service?
                if (owner.audioService != null) {
                    // Are we playing the current playlist?
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // Get the current track, if any.
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through the playlist.
                    for (int item = 0, itemCount = owner.playlist.size(); item < itemCount; item++) {
                        // If we were cancelled, abort.
                        if (isCancelled()) {
                            // A cancelled run stops between items; onPostExecute then ignores the
                            // result.
                            break;
                        }

                        AudioItem audioItem = owner.playlist.getItem(item);

                        if (audioItem != null) {
                            String audioItemUri = audioItem.url;
                            // When another playlist is playing, currentItem is AudioItem.empty(),
                            // and the state update further down also requires playingPlaylist, so
                            // only the playing current row gets a live state.
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Fix pinned and queued states if they have changed.
                            if (owner.audioCacheService.hasItem(audioItemUri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(audioItemUri);

                                // Unpin the track if pinning is disabled or its file is missing.
                                if (cacheItem.cached && !(pinningEnabled && owner.cacheFileExists(audioItemUri))) {
                                    owner.audioCacheService.setItemFlag(audioItemUri, false);
                                    cacheChanged = true;
                                }

                                // Has queueing changed?
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED item starts an unpinned, non-autoplay download when
                                // auto-download is on and the item is remote and not live, without
                                // marking a change. Otherwise an item left in PLAYING or STREAMING
                                // that is no longer the playing current item is set to STOPPED.
                                if (queuedEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // The track is queued; if it is not a stream, start caching it.
                                    if (audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                                        owner.audioCacheService.startDownload(
                                                audioItem.url,
                                                false, // pinned?
                                                false // start playing the track as soon as it has cached?
                                        );
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!playingPlaylist || !isCurrentItem)) {
                                    // This item was playing or streaming, but we are no longer
                                    // playing the playlist or this item is not the current item.
                                    owner.audioCacheService.setItemState(
                                            audioItemUri,
                                            CacheItem.CacheState.STOPPED
                                    );
                                    cacheChanged = true;
                                }
                            }

                            // Update to the proper cache state based on the state of the audio service.
                            if (playingPlaylist && isCurrentItem) {
                                // For the current item of the playing playlist the state follows
                                // the service: streaming gives STREAMING, other playing gives
                                // PLAYING, paused gives PAUSED, and a stopped service leaves it
                                // unchanged. The STOPPED reset above never applies to this item,
                                // since it needs the opposite condition.
                                if (owner.audioService.isPlaying()) {
                                    // Is the audio service currently streaming the audio?
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(
                                                audioItemUri,
                                                CacheItem.CacheState.STREAMING
                                        );
                                        cacheChanged = true;
                                    } else {
                                        // The audio is currently playing.
                                        owner.audioCacheService.setItemState(
                                                audioItemUri,
                                                CacheItem.CacheState.PLAYING
                                        );
                                        cacheChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    // Playing is paused for the current item.
                                    owner.audioCacheService.setItemState(
                                            audioItemUri,
                                            CacheItem.CacheState.PAUSED
                                    );
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not available. Iterate through the playlist.
                    for (int item = 0, itemCount = owner.playlist.size(); item < itemCount; item++) {
                        // If we were cancelled, abort.
                        if (isCancelled()) {
                            break;
                        }

                        // Without a playback service only the pinned flags are checked; play
                        // states are left as they are.
                        AudioItem audioItem = owner.playlist.getItem(item);

                        if (audioItem != null) {
                            String audioItemUri = audioItem.url;

                            // Unpin the track if pinning is disabled or its file is missing.
                            if (owner.audioCacheService.hasItem(audioItemUri)
                                    && owner.audioCacheService.getItem(audioItemUri).cached
                                    && !(pinningEnabled && owner.cacheFileExists(audioItemUri))) {
                                owner.audioCacheService.setItemFlag(audioItemUri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask result type is Object; onPostExecute casts it back.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged cache leaves the list untouched,
         * otherwise the whole adapter is refreshed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // Refresh the list if the task was not cancelled and the cache changed.
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled()) {
                if (cacheChanged) {
                    // Update the playlist.
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /// Check whether the cached file for the specified URI exists.
    private boolean cacheFileExists(String uri) {
        // False for a missing cache service or a null or empty URI; otherwise the file at the
        // cache service's path for that URI must exist.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /// Get a string containing the track information for the specified item.
    private String describeTrack(AudioItem playlistItem) {
        // Builds "title (artist, album, year)" from the non-empty parts only, with no parentheses
        // when there are none. Title "Intro" with album "Vol 2" gives "Intro (Vol 2)". Title
        // "Intro" with artist "Choir" and album "Live" gives "Intro (Choir, Live)". An untitled
        // item is described by its URI alone, and a non-empty result is wrapped in the listening_to
        // string.
        String trackInfo = "";

        if (playlistItem != null) {
            String title = playlistItem.title;
            boolean validTitle = (title != null) && (title.length() > 0);

            // Is the title valid?
            if (validTitle) {
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.year;
                boolean validArtist = (artist != null) && (artist.length() > 0);
                boolean validAlbum = (album != null) && (album.length() > 0);
                boolean validYear = (year != null) && (year.length() > 0);

                // Is any other information valid?
                if (validArtist || validAlbum || validYear) {
                    // Include artist, album, and year as available.
                    trackInfo = title + " (";
                    if (validArtist) {
                        trackInfo += artist;
                        if (validAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (validYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (validAlbum) {
                        trackInfo += album;
                        if (validYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (validYear) {
                        trackInfo += year;
                    }

                    trackInfo += ")";
                } else {
                    // No extra information.
                    trackInfo = title;
                }

                // If the track has a web URI, include it.
                if (playlistItem.shouldShareUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += playlistItem.url;
                }
            } else {
                // Is the URI valid?
                String uri = playlistItem.url;
                // An untitled item with no URI yields the empty string rather than a wrapped
                // message; both callers then fall back to a listening_to text with the app name.
                boolean validUri = (uri != null) && (uri.length() > 0);

                if (validUri) {
                    // Use the URI to describe the track.
                    trackInfo = playlistItem.url;
                }
            }
        }

        return trackInfo.length() == 0 ? "" : getString(R.string.listening_to, trackInfo);
    }

    /// Request the WRITE_EXTERNAL_STORAGE permission at runtime.
    private void requestStoragePermission(final int request, final int argument)
    {
        // Save the request and argument.
        pendingPermissionRequest = request;
        // Saved first so the rationale dialog and onRequestPermissionsResult can use them after
        // the asynchronous system prompt returns.
        pendingPermissionArg = argument;

        // Check to see if this permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the explanation dialog runs first and only
            // its OK button triggers the system request, with the saved request code; Cancel or
            // dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the specific runtime permission request.
                                ActivityCompat.requestPermissions(Audio319150.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);

                                break;

                            default:
                                // Clear the pending state.
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the pending state.
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                // Request the runtime permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Permission already held: the ringtone is set at once. Codes 1, 2 and 3 map to
            // ringtone, notification and alarm, the same mapping onRequestPermissionsResult uses;
            // any other code does nothing.
            switch (request) {
                case 1:
                    setRingtone(argument, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(argument, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(argument, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Clear this request and argument because they were just used.
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /// Ask the user to allow modifying system settings.
    private void requestWriteSettingsPermission(int request, int argument)
    {
        // The pair is kept while the user is in system settings; onActivityResult with request
        // code 50 picks it up and continues with the storage step.
        pendingPermissionRequest = request;
        pendingPermissionArg = argument;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where this package can be allowed to modify
                        // system settings; the result returns to onActivityResult with code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lanrenex.deen"));
                        startActivityForResult(intent, 50);
                        break;

                    // Cancel lands here too, because showPermissionDialog gives both buttons the
                    // same listener.
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /// This broadcast receiver handles broadcasts from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lanrenex.deen.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lanrenex.deen.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /// Load the playlist.
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the manager service to load this screen's playlist from Audio319150_playlist.json
        // with the given maximum age in milliseconds. PlaylistManagerReceiver's PLAYLIST_LOADED
        // branch installs a loaded playlist and its PLAYLIST_NOT_LOADED branch expands from
        // resources instead.
        Intent intent = new Intent("com.lanrenex.deen.Audio319150.PlaylistManager.action.LOAD",
                null,
                this,
                Audio319150_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319150_playlist.json");
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /// Fill in the track information fields and show the track information dialog.
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackShoutcastInfo) {
        // There is no longer a pending task.
        trackInfoTask = null;
        // Both are cleared first, so a new lookup can start and a later save does not carry this
        // one over.
        pendingTrackInfoItem = null;

        // Update the display.
        if (handler != null) {
            // The update is posted to the handler, so callers on other threads reach the views and
            // dialogs through the activity's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Close the "Getting Track Info" dialog if it is still showing.
                    removeDialog(3);

                    // Stream info counts only when it is an object other than the shared
                    // ShoutcastInfo.empty() instance, compared by reference.
                    if ((trackShoutcastInfo != null) && (trackShoutcastInfo != ShoutcastInfo.empty())) {
                        String line = System.getProperty("line.separator");

                        // Is there a current song title?
                        if (trackShoutcastInfo.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line, then the song, e.g. "Radio", two line separators, "Live Set".
                            trackInfoTitle = item.title + line + line + trackShoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Show the SHOUTcast metadata.
                        trackInfoShoutcast =
                                (trackShoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
                                        getString(R.string.metadata_current_listeners, trackShoutcastInfo.currentListeners, trackShoutcastInfo.uniqueListeners) + line +
                                        getString(R.string.metadata_peak_listeners, trackShoutcastInfo.peakListeners) + line +
                                        getString(R.string.metadata_max_listeners, trackShoutcastInfo.maxListeners) + line +
                                        getString(R.string.metadata_bitrate, trackShoutcastInfo.bitrate);
                    } else {
                        // There is no additional information.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty here, so populateTrackInfoViews hides
                    // those sections; only title, stream info and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track information dialog.
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog, because onPrepareDialog fills
                    // dialog 2 only while it is true.
                    showDialog(2);

                    Audio319150.this.isNewLastBad7Html(item.url);
                }
            });
        }
    }

    /// Show a permission request dialog.
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // dismissing without a button goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean enableControls)
    {
        // Exactly one of the two buttons is visible: pause when controls are enabled and the
        // service plays this playlist, play otherwise. A Paused broadcast passes false, so play
        // shows.
        boolean showPause = enableControls && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) (findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) (findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBad7Html; a null URI never counts as new.
     */
    private boolean isNewLastBad7Html(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /// Check if we can modify system settings (ringtones).
    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing settings, so this is true; from 23
        // on it asks Settings.System.canWrite.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /// Hand the new playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // With no playlist in the service, the new one is handed over below without copying
            // any index or state.
            Playlist oldServicePlaylist = audioService.getPlaylist();

            if (oldServicePlaylist != null) {
                Playlist.isDebugEnabled();
                // The caller has just set the playlist field to newPlaylist. When isEqualTo reports
                // that the service already holds that very object, the index search is skipped and
                // only the playback state is copied.
                if (!oldServicePlaylist.isEqualTo(playlist)) {
                    // A service playlist that is a different playlist altogether is left alone,
                    // and the method returns without handing anything over.
                    if (!oldServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist, first by index,
                    // then by item, then by URI.
                    int oldItemIndex = oldServicePlaylist.getCurrentIndex();
                    // The service's old index is trusted only when the item there is the service's
                    // current item; otherwise the new playlist is searched by item, then by URL.
                    // Example: old index 4 now holds another track and the playing track sits at 2
                    // in the new list, so the new current index becomes 2.
                    if ((oldItemIndex == -1) || !AudioItem.areSame(oldServicePlaylist.getItem(oldItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldItemIndex = newPlaylist.indexOf(currentItem);

                            if (oldItemIndex == -1) {
                                oldItemIndex = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            oldItemIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's current index as it
                    // was; the playback state below is copied either way.
                    if (newPlaylist.isValidIndex(oldItemIndex)) {
                        // Set the current track.
                        newPlaylist.setCurrentIndex(oldItemIndex);
                    }
                }

                // Use the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // resumePosition is reset to 0 here as in every other hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playlist Manager Broadcast Receiver
    //
    // //////////////////////////////////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches the manager's broadcasts by action: LOADED and EXPANDED install the manager's
         * playlist, NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING hides the
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service only if it has no playlist or is running the one we replace.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Audio319150.this.playlist));

                // Save the ShuffleMode and RepeatMode as we update the playlist.
                RepeatMode repeatMode = getRepeatMode();
                // Modes come from the stored preferences first and are stamped onto the new
                // playlist, so a reload keeps the user's shuffle and repeat choices.
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands playlists over through a static slot, the same one
                // savePlaylist and expandPlaylist fill.
                Playlist newPlaylist = Audio319150_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Make sure our ShuffleMode and RepeatMode settings match.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and playback state into the new playlist
                    // before the list redraws with it.
                    syncServicePlaylist(playlist);

                    // Update our list.
                    refreshList();

                    // Set the current shuffle and repeat modes.
                    updateModeIndicators();

                    // Save the loaded playlist.
                    savePlaylist();

                    // When the service had no playlist or ran the replaced one, it now gets the
                    // new one, even if syncServicePlaylist already handed it over.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the seek bar.
                    updateSeekBar();

                    // If the playlist is paused, blink the current time.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the original playlist.
                expandPlaylist();
            } else if ("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the service only if it has no playlist or is running the one we replace.
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Audio319150.this.playlist));

                // Save the ShuffleMode and RepeatMode as we update the playlist.
                RepeatMode repeatMode = getRepeatMode();
                // Same steps as the LOADED branch, except the expanded playlist is not saved here
                // and the refresh progress is hidden whether or not a playlist came back.
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio319150_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // Make sure our ShuffleMode and RepeatMode settings match.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update our list.
                    refreshList();

                    // Set the current shuffle and repeat modes.
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Hide the progress.
                hideRefreshAction();
            } else if ("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved.
            } else if ("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned back into a PlaylistStatus with valueOf, which throws
                // for a name that is not a constant; only ERROR_EXPANDING changes the screen, by
                // hiding the refresh progress.
                String statusString = intent.getStringExtra("com.lanrenex.deen.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    // //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Audio Cache Service Receiver
    //
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /// This broadcast receiver handles broadcast messages from the Audio Cache Service.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Audio Service Receiver
    //
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This broadcast receiver handles broadcast messages from the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the service is playing this screen's playlist, so
         * playback of another playlist does not move this seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore any messages for other playlists.
            if (isPlayingCurrentPlaylist()) {
                if ("com.lanrenex.deen.broadcast.STATE_CHANGED".equals(action)) {
                    // PlaybackState.valueOf needs this extra to be present and to name a constant;
                    // a missing or unknown name makes valueOf throw.
                    String stateString = intent.getStringExtra("com.lanrenex.deen.extra.STATE");
                    intent.getIntExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateString)) {
                        // Preparing shows the now-playing text, switches to the pause button,
                        // stops blinking and zeroes the time while the track loads.
                        case Preparing:
                            // Set the track title.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Update the Play and Pause buttons.
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            // Show 0:00 while we are loading.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped resets the seek bar, shows play, and clears the title when
                        // statusText is set to something other than no_track.
                        case Stopped:
                            resetSeekBar();

                            // Update the Play and Pause buttons.
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // Clear the title unless it already says that there is no track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // Playing lets updateSeekBar read the duration and restart
                        // progressUpdater.
                        case Playing:
                            // Start moving the seek bar.
                            updateSeekBar();

                            // Update the Play and Pause buttons.
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        // Paused brings the play button back and starts the blinking time.
                        case Paused:
                            // Update the Play and Pause buttons.
                            updatePlayPauseButtons(false);

                            // Blink the current time.
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so their play state matches the service;
                    // recyclerView is set in onCreate and used here without a null check.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanrenex.deen.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position broadcast without the extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.lanrenex.deen.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.lanrenex.deen.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.lanrenex.deen.extra.NOW_PLAYING_TEXT");
                    boolean validText = (text != null) && (text.length() != 0);
                    // Empty or missing text becomes no_track. Non-empty text is replaced by the
                    // empty string when the service is stopped and statusText holds something
                    // other than no_track.
                    if (validText) {
                        // If the player is stopped and we have a specific status, ignore the
                        // dynamic status.
                        if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if ("com.lanrenex.deen.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes.
                } else if ("com.lanrenex.deen.broadcast.ERROR".equals(action)) {
                    // Set the track title to the error message.
                    String errorMessage = intent.getStringExtra("com.lanrenex.deen.extra.ERROR_MESSAGE");
                    // An error without a message leaves the title as it is.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise stops the timer and leaves
     * the time visible, whichever phase the blink was in.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the timer; with blinkVisible false, its first tick hides the time.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows 0 and 0:00.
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
     * Both indicators are redrawn from getShuffleMode and getRepeatMode, which read the stored
     * preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /// Start expanding a playlist.
    private void expandPlaylist() {
        // Asks the manager to expand this screen's playlist from its resource arrays and save it
        // afterwards. The seed placed in the manager's slot carries only id, update mode, modes
        // and class name, while the track arrays travel as extras; the receiver hides the progress
        // again on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        Intent intent = new Intent("com.lanrenex.deen.Audio319150.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio319150_PlaylistManager.class);

        // Expand the original playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id as the directly built playlist in onCreate.
        expander.id = "Audio319150/playlist_800247_633959_319150";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // The seed is placed in the static slot before the EXPAND intent is sent.
        Audio319150_PlaylistManager.setPlaylist(expander.build());
        // Resource array ids for files, titles, descriptions and track types, the same four arrays
        // onCreate passes to addTracks.
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILES_RES_ID", R.array.Audio319150_track_files);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio319150_track_titles);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio319150_track_descriptions);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio319150_track_types);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319150_playlist.json");
        // The expansion request names the same JSON file that loadPlaylist and savePlaylist use,
        // with the save-after-expanding flag set.
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // Show the progress.
        showRefreshAction();
    }

    /**
     * Publishes the current playlist through the manager's static slot, then sends a SAVE for
     * Audio319150_playlist.json; the slot is filled first so the playlist is in place when the
     * intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanrenex.deen.Audio319150.PlaylistManager.action.SAVE",
                null,
                this,
                Audio319150_PlaylistManager.class);
        intent.putExtra("com.lanrenex.deen.PlaylistManager.extra.FILENAME", "Audio319150_playlist.json");
        Audio319150_PlaylistManager.setPlaylist(playlist);
        this.startService(intent);
    }

    /// Show the refresh progress, or remember to show it once the menu item is available.
    private void showRefreshAction()
    {
        // If the menu item is not there yet, the request is remembered in startProgressWhenReady
        // and replayed from onCreateOptionsMenu.
        boolean refreshShown = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            // Clear the flag to start the refresh as soon as the option is available.
            startProgressWhenReady = false;

            refreshShown = true;
        }

        if (!refreshShown) {
            // Show the progress once the menu item is available.
            startProgressWhenReady = true;
        }
    }

    /// Hide the refresh progress.
    private void hideRefreshAction()
    {
        // Collapses the progress view if present and drops any remembered request, so a later menu
        // rebuild does not show it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /// Start playing the specified track.
    private void playTrack(int trackIndex) {
        // The local index moves even when nothing plays, so the list can mark the chosen row.
        // Playback starts only when the adapter has an item at that index and the service is
        // connected; the playlist is then handed over and the play action sent with TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar re-read the now-playing text for
            // the new track.
            trackTitleView = null;
            // If the service is not bound, the same play intent also binds it; otherwise the seek
            // bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /// Show the playlist in the list and restore the list position.
    private void refreshList() {
        // The adapter is created once and later only given the new playlist; the saved list
        // position is restored either way.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio319150));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                // listIndex is written by savePlaylistState; 0 scrolls to the top when nothing was
                // saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: playback starts if the service is stopped, or if it is
                // paused on a different playlist. A service paused on this playlist keeps its
                // place.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /// Update the seek bar based on the current player state.
    private void updateSeekBar()
    {
        // Looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar) (findViewById(R.id.seekbar));
        if (seekBar != null) {

            // Only a service playing this playlist enables the bar; otherwise it is disabled and
            // its values left as they are.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                // Enable the seek bar.
                seekBar.setEnabled(true);

                // An unprepared player shows progress 0 and keeps the old maximum.
                if (audioService.isPrepared()) {
                    // Set the duration.
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if the title view is not set yet.
                    if (trackTitleView == null) {
                        // The title is set only when no title view is cached, as after onStop or
                        // playTrack cleared it.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the time position from the service.
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position and is shown as 0:00 with progress 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // If we are playing, start the seek bar moving.
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater keeps rescheduling
                        // itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // Allow the user to change the seek position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Ignore programmatic changes.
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

                // Pause shows while the service plays, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The player is not playing this playlist. Disable the seek bar.
                seekBar.setEnabled(false);
            }
        }
    }

    /// Get the current repeat mode from the preferences, the playlist or the service.
    private RepeatMode getRepeatMode() {
        // Stored preference first, default OFF. valueOf never returns null, so the fallbacks to
        // the playlist and then the service are reached only when no preferences object is
        // returned; a stored name that is not a constant makes valueOf throw.
        RepeatMode repeatMode = null;

        SharedPreferences prefs = this.getSharedPreferences("com.lanrenex.deen.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /// Get the current shuffle mode from the preferences, the playlist or the service.
    private ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
        ShuffleMode shuffleMode = null;

        // Check the preferences.
        SharedPreferences prefs = this.getSharedPreferences("com.lanrenex.deen.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(playlistModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /// Save the list position and playlist state.
    private void savePlaylistState() {
        // Writes to this activity's own preferences, which refreshList reads for listIndex; called
        // from onPause and before a refresh, and nothing is saved until the layout manager exists.
        if (layoutManager != null) {
            // Use the first completely visible item, or the start of the list if there is none.
            final int listIndex;
            final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem != RecyclerView.NO_POSITION) {
                listIndex = firstVisibleItem;
            } else {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Last position in the list.
                    editor.putInt("listIndex", listIndex);

                    // Playlist state.
                    if (playlist != null) {
                        // Playback state and current index are saved only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /// See if the current playlist is actually being played by the audio service.
    private boolean isPlayingCurrentPlaylist() {
        // True only when both exist and Playlist.isSameAs matches them; the receivers, seek bar,
        // seeking and previous and next buttons all rely on this test.
        boolean playing = false;

        if ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist())) {
            playing = true;
        }

        return playing;
    }

    /// See if this device has telephony support.
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // means no phone, which blocks setting a ringtone.
        TelephonyManager phoneManager = (TelephonyManager) (getSystemService(Context.TELEPHONY_SERVICE));
        return (phoneManager == null) || (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Playlist Adapter Callbacks
    //
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other goes straight to playTrack.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. Track info needs a non-null item, and the ringtone
        // entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Activity
    //
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics report this screen's title resource instead of the window title.
        return getString(R.string.Audio319150_activity_title);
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
        // The first entry is the up-navigation target used by the base class and by
        // AndromoHelper.isReachable.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // True only when the parent array is non-empty, its first class is not this one, and that
        // class can be loaded.
        return andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen. If the right
        // was granted, the saved request continues with the storage permission step; otherwise the
        // pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the music control buttons by view id; play, pause and stop go to the service
        // as intents only once it is connected.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service first, so playing starts this
                    // screen's list at its current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanrenex.deen.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the service steps back. Otherwise only the
                // local index moves and the rows redraw, so the next play starts from there.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next mirrors previous, using a MANUAL advance reason for the local step.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateContextMenu; -1 goes to the
        // superclass. Known groups are handled here and report true.
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // If writing system settings is already allowed, the break skips straight to the
                // storage step; otherwise the settings step runs first and onActivityResult chains
                // on to the storage step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // describeTrack returns empty for an item with neither title nor
                                // URI; the share then falls back to listening_to with the app
                                // name.
                                String trackText = describeTrack(audioItem);
                                String sharedText = trackText.length() == 0
                                        ? getString(R.string.listening_to, AppColors.getAppName(this, stationId))
                                        : trackText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads it to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download with auto-play after caching; groups 11 and 12 differ only in that
                // flag. Local files and live streams are skipped, and with no bound cache service
                // the request goes out as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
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
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.lanrenex.deen.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                    // Both play groups simply start the row's track.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pausing or stopping applies only when the row is the current track of the
                    // playlist the service is playing; otherwise nothing happens.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind: the playing current track seeks to 0 and its cached progress is
                    // reset; any other row only has its stored progress reset, which needs the
                    // cache service. The rows redraw only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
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
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Delete goes directly to the bound cache service, or through a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.lanrenex.deen.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lanrenex.deen.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping handled =
                    // true below.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass has already set the content view and toolbar, so views can be looked up
        // from here on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio319150_activity_title);
        // The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the id
        // from the music_controls layout on the inflated view.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button that exists gets this activity as its click listener; play and pause are
        // also cached for updatePlayPauseButtons.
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
        // recyclerView is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The application's theme id serves as stationId, later fed to AppColors.getAppName.
        if (stationId == -1) {
            stationId = AppColors.getThemeId(this);
        }
        boolean restoringTrackInfo;
        // Restores the values onSaveInstanceState wrote; a restored statusText is shown at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was pending or the dialog was showing.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built from resources now.
        if (!Audio319150_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio319150_track_types,
                    R.array.Audio319150_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, 24 hours, on a normal start, and 0 when track info
                // is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio319150/playlist_800247_633959_319150";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio319150_track_files,
                        R.array.Audio319150_track_titles,
                        R.array.Audio319150_track_descriptions,
                        R.array.Audio319150_track_types);
                // Update mode and modes are set on the builder returned by addTracks before build;
                // the modes come from the stored preferences.
                tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its running job is left alone; a fresh start only works
            // out whether the refresh item is needed, and an ongoing expansion shows progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio319150_track_types,
                        R.array.Audio319150_track_files);
            }
            if (Audio319150_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Applies theme colours now; onPostCreate later calls onToolbarSwatchReady(-1, -1), which
        // applies them again.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is track info, built around trackInfoView, and 3 is the indeterminate
     * progress shown while info is fetched. The activity keeps each dialog until removeDialog, and
     * onPrepareDialog runs before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // restore the dialog.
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
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Stop retrieving the track information.
                        if (trackInfoTask != null) {
                            // Cancelling the progress acts only while a task is running; the
                            // dialog is removed so the next request builds a new one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    // //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Options Menu
    //
    // //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Called to inflate the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is kept as an always-shown action when enabled, and refresh only when
        // needRefreshAction is set; a progress request made before the menu existed is replayed
        // here.
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set the correct menu items.
        if (shareMenuEnabled) {
            // The share item is set to always show and given the share icon.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the menu item.
            menu.removeItem(R.id.share);
        }

        // Set the value of the menu item that will show the refresh progress.
        if (needRefreshAction) {
            // The item is kept so showRefreshAction can expand its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns through the base overload with includeAbout false.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops the lookup task and the blink timer and drops the service reference.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items handled here return true; the rest fall through to the superclass.
        final int id = item.getItemId();
        boolean handled = true;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the list position before expanding, so the refreshed list returns to the same
            // row through refreshList.
            case R.id.refresh:
                // Save the playlist state prior to expanding the new one.
                savePlaylistState();

                // Expand the playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Repeat items need a playlist; without one they are reported as not handled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                // Let the user share the current track.
                String trackSharedText = "";
                // Sharing prefers the service: a prepared player gives its now-playing text,
                // unless empty or no_track, plus the current item's URL when shareable. Without a
                // prepared player the playlist's current track is described, and if both give
                // nothing the text names the app. Example: now-playing "Intro" with a shareable
                // URL gives listening_to with "Intro", then a space and the URL.
                if (audioService != null && audioService.isPrepared()) {
                    // There is a track loaded. Share the title and URI if they are valid.
                    String title = audioService.getNowPlayingText();
                    boolean validTitle = (title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track));
                    if (validTitle) {
                        trackSharedText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentPlaylistItem = audioService.getCurrentItem();
                    if (currentPlaylistItem != null && currentPlaylistItem.shouldShareUrl()) {
                        if (trackSharedText.length() > 0) {
                            trackSharedText += " ";
                        }

                        trackSharedText += currentPlaylistItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share the current track of the playlist.
                    trackSharedText = describeTrack(playlist.getCurrentItem());
                }

                if (trackSharedText.length() == 0) {
                    trackSharedText = getString(R.string.listening_to, AppColors.getAppName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackSharedText);
                startActivity(intent);
                break;
            }

            // handled stays false, so after the mode is set the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // Stop goes to the service only when it is connected.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    ));
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves list position and playback state each time the screen leaves the foreground.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /** Clears what the last track info query left, before the fields are set anew. */
    void resetTrackInfo() {
        // Clears the task reference and pending item without cancelling the task, and sets the
        // scroll offset back to 0.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /** Drops the track info dialog, so that the next showing builds it anew from the fields. */
    void refreshTrackInfoDialog() {
        // After removeDialog, the next showDialog(2) calls onCreateDialog again and inflates a new
        // view.
        removeDialog(2);
    }

    /**
     * Fills the track info dialog's views from the fields. Artist, album, year, SHOUTcast and
     * description sections are shown only when their text is non-empty; the title falls back to
     * the no-title message.
     */
    void populateTrackInfoViews() {
        // Nothing happens before dialog 2 has been created, since trackInfoView is inflated there.
        if (trackInfoView != null) {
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
            // Artist, album, year, stream info and description follow one pattern: heading,
            // divider line and text become visible together, or all three are hidden.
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
                    // The saved offset is applied in a posted runnable, after the description text
                    // has been laid out; only the description section restores scrolling.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Restore the saved scroll position.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 the views are refilled only while showingTrackInfo is set; for dialog 3 the
        // lookup for pendingTrackInfoItem starts here.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                populateTrackInfoViews();
            }
        } else if (id == 3) {
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a stream-info task only when the URL differs from lastBad7Html;
                // for a matching URL the dialog shows at once with ShoutcastInfo.empty().
                if (item.source.isLiveStream()) {
                    if (isNewLastBad7Html(item.url)) {
                        this.pendingTrackInfoItem = item;
                        // The task gets a listener built for this activity and item; the running
                        // task is kept in trackInfoTask so cancelling the progress dialog can stop
                        // it.
                        StreamInfoTask.Listener callback = new Audio319150$16(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoTask.TaskListener callback = new Audio319150$17(this, item);
                    // Asset items are read through an AssetFileDescriptor, other items by URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.url;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Folder and URL are joined with a slash: folder "tracks" and URL
                            // "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // runnable for this item is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio319150$18(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio319150$19(this));
            }
        }
    }

    /**
     * Called before the options menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the menu items that match the current shuffle and repeat modes.

        // Update the shuffle mode menu.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries matching the stored shuffle and repeat modes before the menu
        // appears; an unmatched repeat mode falls back to the off entry.
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode menu.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeMenuItemId;

                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(repeatModeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 set the saved playlist position as ringtone, notification or alarm sound
        // when the first result is granted. Whatever the outcome, the pending pair is cleared
        // afterwards, also for codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED status triggers another
        // expansion and SAVED a reload with a 24-hour max age; other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.onRestart();
            PlaylistStatus status = Audio319150_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the fields onCreate reads back, under the same keys.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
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

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is re-read each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding starts once; serviceBinding stays true until onStop, so a second onStart without
        // onStop does not open another connection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.lanrenex.deen.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lanrenex.deen.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so registrations pair up with the start and stop callbacks.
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
            IntentFilter filter = new IntentFilter("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrenex.deen.Audio319150.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the seek bar now; it stays disabled until the service connects and plays this
        // playlist.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist on stop unless the manager is already saving or expanding,
        // so a save is not requested on top of one of those.
        if (playlistExpandable && !Audio319150_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled with interruption.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind when bound or still binding, and reset both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so lookups after the next start find the current views, and any
        // refresh progress is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accent) {
        // -1 for the background leaves the controls as they are; the accent goes to
        // applyThemeColors, where -1 means taking colours from the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            // The controls are looked up by the stub's id and painted with the toolbar colour.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Called from the base onCreate before any view lookups.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called to show the shuffle mode on the shuffle button.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and applies the accent colour; SEQUENTIAL and any
        // other mode reset the drawable and use the tint colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called to set a shuffle mode.
     */
    private void setShuffleMode(ShuffleMode newShuffleMode, String shuffleStatus) {
        // Shuffles our playlist, then the service's unless its order already matches ours, for
        // example when the service holds the very object just shuffled. The mode is then shown,
        // stored under PLAYLIST_MODE, and a non-empty status is toasted; a null status, as from
        // the options menu, shows nothing.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;

            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;

            // Shuffle the service playlist unless it already matches ours.
            if (newShuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        // Save the preference.
        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Show optional status.
        if (shuffleStatus != null) {
            if (shuffleStatus.length() > 0) {
                showToast(shuffleStatus);
            }
        }
    }

    /**
     * Called to show the repeat mode on the repeat indicator.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both ending in the
        // accent colour; OFF and anything else use the repeat icon in the tint colour.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Called to set a repeat mode.
     */
    private void setRepeatMode(RepeatMode newRepeatMode, String repeatStatus) {
        // Set the repeat mode for the service if it is running.
        if (audioService != null) {
            // Applies the mode to the service, the playlist and the indicator, stores it under
            // REPEAT_MODE, and toasts a non-empty status.
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        // Save the preference.
        SharedPreferences prefs = getSharedPreferences("com.lanrenex.deen.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // Show optional status.
        if (repeatStatus != null) {
            if (repeatStatus.length() > 0) {
                showToast(repeatStatus);
            }
        }
    }

    /**
     * An argument of -1 takes the accent from the control colour of the theme named by the
     * toolbar_theme attribute, keeping the previous accent if that attribute resolves to 0; any
     * other value is used directly. tintColor is the theme's inactive colour derived from the
     * accent, or the accent itself without a toolbar theme.
     */
    private void applyThemeColors(int statusBarAccentColor) {
        int toolbarTheme;

        if (statusBarAccentColor == -1) {
            toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getControlColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            this.accentColor = statusBarAccentColor;
        }

        tintColor = accentColor;
        toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        // Transport buttons, title and both time labels take the accent; the shuffle and repeat
        // indicators take the tint, which updateModeIndicators may later replace.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException. Only setRingtone's toast paths call it, always with one of the
     * three.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;

        // Convert the ringtone type to the localized name.
        switch (ringtoneType) {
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
                throw (new IllegalArgumentException("Invalid type: " + ringtoneType));
        }

        return typeName;
    }

    /**
     * Looks the label up once and caches it; does nothing if the layout has no such view.
     */
    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) (findViewById(R.id.time_total));
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) (findViewById(R.id.time_current));
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives recreation through
     * onSaveInstanceState.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) (findViewById(R.id.track_title));
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse the Toast instead of creating a new one every time.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
}
