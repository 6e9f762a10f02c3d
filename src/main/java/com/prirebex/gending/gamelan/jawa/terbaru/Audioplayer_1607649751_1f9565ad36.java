/*
 * Runs the audio player screen: a track list, play, pause, previous and next buttons, a seek bar,
 * and shuffle and repeat toggles, all driving a bound AudioService for playback and a bound
 * AudioCacheService for downloaded copies. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded, expanded and saved by the PlaylistManager service,
 * which reports back through local broadcasts handled by PlaylistManagerReceiver. Both services
 * are bound and all receivers registered in onStart, and all are released in onStop, so player
 * updates reach the views only while the screen is started. Shuffle and repeat choices persist in
 * shared preferences. A per-track context menu offers track info, sharing, download actions and
 * setting a track as ringtone, notification or alarm sound behind permission checks.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The class passes itself three times to the PlaylistAdapter constructor, covering both adapter
 * interfaces it implements here, so row taps come back through onItemClick and long presses
 * through onCreateItemContextMenu.
 */
public class Audioplayer_1607649751_1f9565ad36 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; checkNavigation is the
     * only place that uses it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog. They
     * share the value 2 with REQUEST_SAVE_NOTIFICATION without clashing, because dialog ids and
     * permission request codes reach different callbacks.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The three save codes are the runtime permission request codes that
     * onRequestPermissionsResult and requestStoragePermission switch on to pick the sound type;
     * REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system write-settings
     * screen and is checked in onActivityResult.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int backgroundColor;
    private String currentTrackName;
    private AudioService playerService;
    private AudioServiceReceiver stateReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Dialog scroll offset, read by the post in onPrepareDialog, reset to 0 when a new info dialog
     * opens, and saved with the instance state only while the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog: filled by applyStreamMetadata or restored in
     * onCreate, then read by onPrepareDialog, which hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the context-menu pick until
     * loadTrackInfo or a cancel clears it, and saved under GettingTrackInfo so a recreated
     * activity still knows the item and treats track info as being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, held so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * A live stream whose uri equals this value skips the StreamInfoTask in onPrepareDialog and is
     * shown with empty metadata instead; it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; once both the playlist
     * and the player service exist, the first track is played if the service is idle, and the flag
     * is cleared after that one attempt.
     */
    private boolean autoLoadPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found, and endRefreshAnimation
     * clears the flag.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved with the instance state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController playbackSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ActivityMenuHelper.getActivityName to build the fallback share text when no track
     * title is available.
     */
    int sourceIndex = -1;
    /**
     * Carry the chosen context-menu action and track across the rationale dialog, the
     * write-settings screen and the permission callbacks; -1 means nothing pending, and each path
     * that finishes or abandons the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tints only; applyThemeColors replaces both at the end of onCreate and again
     * whenever applyColors is called.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the player connection callbacks while bindRequested records that
     * bindService was called, so onStart binds only once and onStop knows whether to unbind even
     * if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created without a Looper argument, so it posts to the thread that constructs the activity,
     * which for an Activity is the main thread; results from metadata loaders reach the dialogs
     * through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Track to play, taken from the AutoPlayTrack extra; -1 means none. Whichever of
     * setupTrackList or onServiceConnected first sees both a playlist and a service uses it and
     * resets it.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the AudioService binding; this is where an already running player and this screen's
     * playlist are reconciled and where a pending auto-play starts if the playlist arrived first.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service object comes out of the binder's serviceRef, so later steps check
            // playerService for null before using it.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Drawn before the playlists are reconciled below, so a screen returning to an active
            // player shows its state at once.
            refreshPlaybackUi();
            if (playerService != null && isPlayingPlaylist()
                    && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A player paused on this playlist makes the current time blink, the same as a
                // Paused broadcast would.
                startBlink();
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // If the service already holds a non-empty playlist matching this one, its
                // instance replaces the local one so both sides share the same object and current
                // index; if the service holds nothing, it is given the local playlist; a
                // non-matching playlist in the service is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's instance when it holds the same playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over of a playlist in this file resets startPosition to 0
                        // and, here, turns auto start off, keeping the service from starting on
                        // its own.
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                }
                // An explicit auto-play track wins over the fresh-launch default of track 0;
                // unlike the check in setupTrackList, this path does not look at whether the
                // service is stopped or paused.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoLoadPending = false;
                } else if (autoLoadPending) {
                    playTrack(0);
                    autoLoadPending = false;
                }
            }
            // Icons follow the saved modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding; each connection selects the cache files and starts a new
     * CacheSyncTask pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the screen-specific file is passed to
            // mergeAndDelete, and the sync task starts only after both calls.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audioplayer_1607649751_1f9565ad36_cache.dat");
            // The task gets the activity through its field, not a constructor, so the field must
            // be set before execute; onStop cancels the task.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audioplayer_1607649751_1f9565ad36.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playbackSession = null;
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Keeps the seek bar and current-time label in step with the player about once a second.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPos = playerService.getPosition();
                    // -1 stands for no known position; the label then shows 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself on the seek bar only while playing, so the chain ends by
                    // itself once playback pauses or stops; refreshPlaybackUi starts it again.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1607649751_1f9565ad36.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * refreshInProgress so onCreateOptionsMenu starts the animation once the menu is built.
     */
    private void beginRefreshAnimation()
    {
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        refreshInProgress = startLater;
    }

    /**
     * Collapses the action view when present and always clears the pending flag, so a later menu
     * rebuild does not restart the animation.
     */
    private void endRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws the whole playback control from the service; the seek bar is looked up again on each
     * call because onStop sets the field to null.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is playing this screen's playlist;
            // otherwise the branch after this one resets everything to an idle state.
            if ((playerService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // The service's now-playing text is taken only when no title view is cached,
                    // no title is stored, or the stored title is the no_track placeholder, so a
                    // title set by a broadcast is not overwritten; playTrack clears trackTitleView
                    // to force this refresh.
                    if ((trackTitleView == null) ||
                            (currentTrackName == null) ||
                            currentTrackName.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int currentPos = playerService.getPosition();
                    String currentTime;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTime = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = playerService.getDuration();
                    // A duration of -1, meaning unknown, is shown as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call; only user drags act, seeking the service
                // when this playlist is playing and updating the time label for the dragged
                // position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && playerService != null) {
                            if (isPlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(playerService.isPlaying());
                return;
            }
            // Not playing this playlist: seek bar disabled, both times reset, title set to the
            // placeholder, blinking stopped and the rows redrawn so no row keeps a playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapterRaw = recyclerView.getAdapter();
            if (adapterRaw != null) {
                adapterRaw.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the PlaylistManager service to write the playlist to its JSON file; the playlist object
     * goes through the static setCurrentPlaylist while the intent carries only the action and the
     * file name. Called from onStop and after every load.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent(
                "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1607649751_1f9565ad36_PlaylistManager.class);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607649751_1f9565ad36_playlist.json");
        Audioplayer_1607649751_1f9565ad36_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping the blink alone could leave the label hidden mid-cycle, so the current time is
     * forced visible afterwards.
     */
    private void resetTitleBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for an item. Example: title Song, artist A, no album, year 1999 gives
     * Song (A, 1999); with only an album and year it gives Song (Album, 1999); a remote item also
     * appends a space and its uri.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String status = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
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
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items carry their uri in the text so the receiver of a share can reach
                // the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                status = title;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    status = item.uri;
                }
            }
        }
        // An empty string is returned instead of a wrapped one so callers can fall back to a text
        // naming the activity.
        return status.length() > 0 ? getString(R.string.listening_to, status) : "";
    }

    /**
     * onCreate passes 0 while track info is being restored and one day otherwise; onRestart passes
     * one day. The broadcasts registered in onStart report the outcome, and PLAYLIST_NOT_LOADED
     * falls back to expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent(
                "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1607649751_1f9565ad36_PlaylistManager.class);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607649751_1f9565ad36_playlist.json");
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the loader and pending item at once, so a late cancel of the progress dialog does
     * nothing and saved state no longer brings the fetch back; the dialog work is posted to
     * mainHandler, which lets this be called from any thread.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and the scroll offset is reset so a new dialog opens at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyStreamMetadata(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream metadata. Example: item title Radio with song title X
     * gives Radio, a blank line, then X; the info section lists online or offline, current and
     * unique listeners, peak, max and bitrate, one per line. Artist, album and year are always
     * cleared, so those sections stay hidden.
     */
    private void applyStreamMetadata(AudioItem item, StreamMetadata metadata)
    {
        String statusText;
        // StreamMetadata.empty() is compared by reference, so only that exact object, or null,
        // takes the plain-title path.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            // A status of 0 reads as offline and any other value as online.
            statusText = getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusText = "";
        }
        trackInfoShoutcast = statusText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable in the primary color,
     * SEQUENTIAL and any other mode reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode playbackMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (playbackMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and
     * preferences, in that order, and toasts only when a text is given; the menu paths pass null.
     */
    private void setShuffleMode(Playlist.PlaybackMode playbackMode, String toastText)
    {
        if (playlist != null) {
            playlist.playbackMode = playbackMode;
            if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        servicePlaylist = (playerService != null) ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = playbackMode;
            if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {
                // The service copy is shuffled only when isIdentical says it is not the same as
                // the local playlist, so a shared playlist is not shuffled twice.
                boolean playlistsMatch =
                        playlist != null && servicePlaylist.isIdentical(playlist);
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playbackMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved by enum name; loadSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", playbackMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Tints and picks the repeat icon: OFF uses the plain drawable in the secondary color,
     * ONE_TRACK the repeat-one drawable in primary, ALL_TRACKS the plain drawable in primary; the
     * SRC_IN filter after the switch is the one that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter, then the local playlist,
     * the icon and preferences are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which callers switch on the button constant; dismissing
     * with back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service's playlist is
     * this screen's; the buttons are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingThisPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports; the sync task uses it to decide whether a cached item may stay pinned.
     */
    private boolean isCacheFileValid(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri or the one stored in lastBadHtml, which sends such live streams to
     * empty metadata in onPrepareDialog.
     */
    private boolean isNewHtml(String uri)
    {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * Stores the request first so every later callback can finish it. Without the storage grant it
     * shows a rationale dialog or asks the system directly; the answer arrives in
     * onRequestPermissionsResult with the same code. With the grant it sets the sound at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code, not a literal, so onRequestPermissionsResult
                                // can map the answer back to ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audioplayer_1607649751_1f9565ad36.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, pendingRequestCode);
            return;
        }
        // Already granted: pick the sound type from the stored code and clear the pending state;
        // any other code does nothing but the reset.
        switch (pendingRequestCode) {
            case REQUEST_SAVE_RINGTONE:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SAVE_NOTIFICATION:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SAVE_ALARM:
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Hands the newly loaded playlist to the player service, keeping its current track where possible.
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a new playlist; without a service playlist the new one is
        // simply handed over below.
        if ((playerService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = playerService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.checkIntegrity();
                // The caller has usually already stored the new playlist in the field, so sameAs
                // compares the service's list with it; when they differ and do not match, the
                // method returns and the service keeps its own playlist.
                if (!playerPlaylist.sameAs(playlist)) {
                    if (!playerPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise that item is looked up in the new playlist by item, then by uri.
                    // Example: the service plays a track now at index 4 of the new list, so the
                    // new list's index becomes 4.
                    int playlistPosition = playerPlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !AudioItem.areSameTrack(playerPlaylist.getItem(playlistPosition),
                            playerService.getCurrentItem())) {
                        AudioItem nowPlayingItem = playerService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            playlistPosition = newPlaylist.indexOf(nowPlayingItem);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    // An index that is not valid, such as -1 when the track is gone, leaves the
                    // new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                // The new playlist inherits the player's state so the rows can show what the
                // service is doing.
                newPlaylist.playerState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick messages replace each other instead of queueing; null or empty
     * messages are ignored.
     */
    void showToast(String message)
    {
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
     * Used when the app may not write system settings: OK opens the system write-settings screen
     * for this package with code 50, and onActivityResult continues to the storage permission;
     * cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.prirebex.gending.gamelan.jawa.terbaru"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * -1 means no action bar color was given: the color is then taken from the toolbar theme
     * attribute, and if that attribute is missing the primary color stays as it was.
     */
    private void applyThemeColors(int actionBarColor)
    {
        if (actionBarColor == -1) {
            int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                actionBarColor = ThemeUtils.themeColor(ThemeUtils.getThemedContext(this, colorTheme));
                primaryColor = actionBarColor;
            }
        } else {
            primaryColor = actionBarColor;
        }

        // The secondary color, used for the shuffle and repeat toggles, starts equal to the
        // primary and is replaced by a themed variant when the toolbar theme is set.
        secondaryColor = primaryColor;
        int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            secondaryColor = ThemeUtils.themeColor(ThemeUtils.getThemedContext(this, colorTheme), primaryColor);
        }

        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when the type is ringtone; each failure shows a long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and its result comes
     * back as a local broadcast.
     */
    void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An index outside the playlist yields a null item and the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone needs telephony on the device.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the playlist index first so the service receives it already positioned, then sends the
     * play intent with the index. Nothing is sent unless the adapter has an item there and a
     * service object exists.
     */
    void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
            playerService.setAutoStart(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the new now-playing text
            // from the service.
            trackTitleView = null;
            // playerService can still be set while unbound, since onStop unbinds without clearing
            // it; the same intent then rebinds, and onServiceConnected redraws the controls
            // instead of the call below.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The name is stored even when the view is missing, because refreshPlaybackUi and the
     * broadcast handlers compare against it.
     */
    private void setTrackTitle(String trackTitle)
    {
        currentTrackName = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int typeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    /**
     * Lower-cases the activity type, giving audio_event.
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the PlaylistManager service to rebuild the playlist from the track resource arrays and
     * save it afterwards; the current playlist is set to a builder result without tracks, carrying
     * the id, saved modes and class name. The PLAYLIST_EXPANDED or error broadcast ends the
     * animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1607649751_1f9565ad36_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1607649751_1f9565ad36/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audioplayer_1607649751_1f9565ad36_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1607649751_1f9565ad36_track_files);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1607649751_1f9565ad36_track_titles);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1607649751_1f9565ad36_track_descriptions);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1607649751_1f9565ad36_track_types);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME",
                "Audioplayer_1607649751_1f9565ad36_playlist.json");
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter with the current playlist, restores the saved scroll
     * position, then handles a pending auto-play once the service is also there.
     */
    private void setupTrackList()
    {
        // onCreate sets recyclerView before any call here, so null means the screen is not set up
        // yet.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1607649751_1f9565ad36));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // Auto-play only when the service is stopped, or paused on a different playlist.
        if (playlist != null && playerService != null) {
            // Example: the service is paused on this same playlist, so nothing is played and the
            // user's paused track is kept; stopped, or paused on another playlist, starts the
            // requested track.
            if (autoPlayIndex >= 0) {
                boolean playlistsMatch = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playlistsMatch)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With no explicit track, only a fresh launch auto-plays, and then track 0.
                if (!autoLoadPending) {
                    return;
                }
                boolean playlistsMatch = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !playlistsMatch)) {
                    playTrack(0);
                }
            }
            // Both triggers are cleared after the first attempt, played or not, so a later list
            // refresh does not restart playback.
            autoLoadPending = false;
        }
    }

    /**
     * Resets the seek bar and time label without touching the total time; the seek bar is looked
     * up if onStop cleared it.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.prirebex.gending.gamelan.jawa.terbaru.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Preferences first, then the playlist, then the service, then OFF. The saved lookup falls
     * back to OFF when nothing is stored, so the later fallbacks run only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.PlaybackMode getShuffleMode()
    {
        Playlist.PlaybackMode playbackMode = loadSavedShuffleMode();
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.playbackMode;
            } else if (playerService != null) {
                playbackMode = playerService.getPlaybackMode();
            } else {
                playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    private void startBlink()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.PlaybackMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.PlaybackMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlaybackMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads listIndex from this activity's own preferences, 0 when nothing was saved, and scrolls
     * the list there.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItemIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible or the list is empty,
     * plus the playlist's state and current track. Called from onPause and before a refresh.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION) {
                firstItemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Both icons follow the saved modes, falling back to the playlist or service as getShuffleMode
     * and getRepeatMode do.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The gate for most playback UI: the service exists, this screen has a playlist, and the
     * service's playlist matches it.
     */
    private boolean isPlayingPlaylist()
    {
        return ((playerService != null) && (playlist != null)
                && (playlist.matches(playerService.getPlaylist())));
    }

    /**
     * Before Android 6.0 there is no runtime grant for system settings, so it reports true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false,
     * which hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the music controls' background unchanged; the action bar color
     * always goes to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int actionBarColor)
    {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(actionBarColor);
    }

    /**
     * Group ids choose the action in onContextItemSelected and the item id carries the row
     * position; track info is offered only when the row has an item, and invalid positions add
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected final boolean checkNavigation()
    {
        // Delegates to the shared static helper with the target none.
        return activityHelper.handle(this, "none");
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getString(R.string.Audioplayer_1607649751_1f9565ad36_activity_title);
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audioplayer_1607649751_1f9565ad36_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadAds()
    {
        super.loadAds();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Coming back from the write-settings screen: with the grant the pending request moves on to
     * the storage permission, otherwise it is dropped; the result always reaches the superclass
     * too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must still be set; a cancel of the earlier dialog would have reset
                // them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons; play, pause and stop act only with a service object present.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int resourceId = view.getId();
            // Play always hands this screen's playlist to the service, so it takes over even when
            // the service was on another list; the track is the playlist's current index, or 0
            // without a playlist.
            if (resourceId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this,
                            playerService.getClass());
                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Audioplayer_1607649751_1f9565ad36_activity_title);
                }
            } else if (resourceId == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass()));
                }
            } else if (resourceId == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass()));
                }
            } else if (resourceId == R.id.prev) {
                // While the service plays this playlist it moves the track; otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(playerService.getPrevAction(), null, this,
                            playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapterRaw = recyclerView.getAdapter();
                    if (adapterRaw != null) {
                        adapterRaw.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this,
                            playerService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapterRaw = recyclerView.getAdapter();
                    if (adapterRaw != null) {
                        adapterRaw.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resourceId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist field, so it stays in step
                // with preferences.
                if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (resourceId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * Context menu items carry the row position as their item id and the action as their group id;
     * -1 is not a track row and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // Showing the progress dialog is what starts the lookup, since onPrepareDialog begins
            // the metadata task for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Write-settings access is checked first, then the storage permission; every
            // successful path ends in setTrackAsSound for the tapped row.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SAVE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SAVE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SAVE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SAVE_ALARM, trackIndex);
                    }
                }
                break;

            // Shares formatNowPlaying text, or a text naming the activity when that is empty; the
            // chooser opens only when an intent was built.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String title = formatNowPlaying(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        ActivityMenuHelper.getActivityName(this, sourceIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:
                // Download the track, then start playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only streamable items that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from UniqueIds, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1607649751_1f9565ad36_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // JSON, along with the playlist id and manager prefix.
                        Intent loadIntent = Audioplayer_1607649751_1f9565ad36_PlaylistManager.makeLoadIntent(this,
                                "Audioplayer_1607649751_1f9565ad36_playlist.json");
                        playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {
                            // The bound cache service is called directly; without it a DOWNLOAD
                            // intent with AUTOPLAY and the same PendingIntent starts the cache
                            // service instead.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audioplayer_1607649751_1f9565ad36_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same checks as 11 but the download is only queued, with AUTOPLAY false when going
            // through an intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getString(R.string.Audioplayer_1607649751_1f9565ad36_activity_title);
                break;

            // Pause applies only when the row is the current track of the playlist the service is
            // playing.
            case 16:
                if (playerService != null && playlist != null
                        && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;

            case 17:
                if (playerService != null && playlist != null
                        && playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;

            // For the current track of the service's playlist it also seeks to 0; in both branches
            // the cached size is set to 0, and the rows are redrawn only when something was reset.
            case 18:
                if (playerService != null && playlist != null) {
                    boolean itemWasReset = false;
                    if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        itemWasReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        itemWasReset = true;
                    }
                    if (itemWasReset) {
                        RecyclerView.Adapter adapterRaw = recyclerView.getAdapter();
                        if (adapterRaw != null) {
                            adapterRaw.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                                    "com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Every handled group returns true below; unknown groups go to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views, restores dialog and refresh state, and starts getting a playlist: through
     * the PlaylistManager service when it is expandable, otherwise straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audioplayer_1607649751_1f9565ad36_activity_title);

        // Inflate the music controls into the main content view.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of assigning a new one.
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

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

        // A fixed-size list with a vertical LinearLayoutManager; the layout manager is kept for
        // saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was still
        // pending; it also makes the playlist load pass a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The stored title is put back at once, so broadcasts and refreshPlaybackUi compare
            // against it.
            currentTrackName = savedInstanceState.getString("StatusText");
            if (currentTrackName != null) {
                setTrackTitle(currentTrackName);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean isFromNotification;
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            isFromNotification = false;
        }
        // A recreated activity or one opened from a notification must not auto-play.
        autoLoadPending = savedInstanceState == null && !isFromNotification;

        // When the PlaylistManager service is idle the playlist is requested or built now; when it
        // is busy, its broadcast delivers the playlist later.
        if (!Audioplayer_1607649751_1f9565ad36_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1607649751_1f9565ad36_track_types,
                    R.array.Audioplayer_1607649751_1f9565ad36_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist older than one day unless track info is being restored.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the playlist comes straight from the four resource arrays with
                // the saved modes, and the list is set up at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1607649751_1f9565ad36/playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this,
                        R.array.Audioplayer_1607649751_1f9565ad36_track_files,
                        R.array.Audioplayer_1607649751_1f9565ad36_track_titles,
                        R.array.Audioplayer_1607649751_1f9565ad36_track_descriptions,
                        R.array.Audioplayer_1607649751_1f9565ad36_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playbackMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.name = getClass().getName();
                playlist = resourceBuilder.build();
                setupTrackList();
            }
        } else {
            // Only a fresh launch recomputes the flags, since saved state already holds them; a
            // running expansion shows the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1607649751_1f9565ad36_track_types,
                        R.array.Audioplayer_1607649751_1f9565ad36_track_files);
            }
            if (Audioplayer_1607649751_1f9565ad36_PlaylistManager.isExpanding(this)) {
                beginRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the toolbar theme provide the primary color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog, which runs
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // OK and cancel both clear the flag, so saved state no longer
                                // restores the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog proDialog = new ProgressDialog(this);
                dialog = proDialog;
                proDialog.setMessage(getString(R.string.getting_track_info));
                proDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running loader and forgets the
                // pending item; without a loader it does nothing.
                proDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * The share item is forced into the action bar when sharing is on; the refresh item is kept
     * only when the playlist can be refreshed, and a pending animation starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
            if (refreshInProgress) {
                beginRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any metadata task and drops the service reference; the bindings themselves are
     * released in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; the shuffle items return false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so setupTrackList can return to the same row
                // after the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audioplayer_1607649751_1f9565ad36_activity_title);
                result = true;
                break;

            // The repeat items act only with a playlist present.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;

            case R.id.share: {
                String mediaTitle = "";
                // With a loaded track the text comes from the service, skipping the no_track
                // placeholder and adding the uri for remote items; otherwise the playlist's
                // current item is formatted, and an empty result falls back to the activity name.
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        mediaTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (mediaTitle.length() > 0) {
                            mediaTitle += " ";
                        }
                        mediaTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    mediaTitle = formatNowPlaying(playlist.getCurrentItem());
                }

                String shareText = mediaTitle.length() == 0
                        ? getString(R.string.listening_to, ActivityMenuHelper.getActivityName(this, sourceIndex))
                        : mediaTitle;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog it fills each section from the trackInfo fields; for the progress dialog
     * it starts the matching metadata task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Only filled while the dialog should be showing and its view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Heading, divider and text of a section are shown or hidden together, so an empty
                // field leaves no stray heading.
                View artistContainer = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistContainer != null) {
                        artistContainer.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistContainer != null) {
                        artistContainer.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumContainer = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumContainer != null) {
                        albumContainer.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumContainer != null) {
                        albumContainer.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearContainer = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearContainer != null) {
                        yearContainer.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearContainer != null) {
                        yearContainer.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastContainer = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastContainer != null) {
                        shoutcastContainer.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastContainer != null) {
                        shoutcastContainer.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionContainer = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionContainer != null) {
                        descriptionContainer.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, so it runs on a later
                        // pass of the message loop once the text set above is in place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionContainer != null) {
                        descriptionContainer.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams use StreamInfoTask unless the uri is the one stored in lastBadHtml,
                // which gets empty metadata at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        Audioplayer16076497511f9565ad36Closure16 listener =
                                new Audioplayer16076497511f9565ad36Closure16(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoLoader = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    loadTrackInfo(audioItem, StreamMetadata.empty());
                    return;
                }
                pendingTrackItem = audioItem;
                Audioplayer16076497511f9565ad36Closure17 listener =
                        new Audioplayer16076497511f9565ad36Closure17(this, audioItem);
                // Asset tracks are opened as a file descriptor under the playlist folder. Example:
                // folder music and uri a.mp3 give music/a.mp3; a null or empty folder uses the uri
                // alone.
                if (audioItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoLoader = task;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audioplayer16076497511f9565ad36Closure18(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item is read by FileMetadataTask from its uri.
                FileMetadataTask task = new FileMetadataTask(listener);
                trackInfoLoader = task;
                task.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, a follow-up is posted instead of starting a task.
            if (mainHandler != null) {
                mainHandler.post(new Audioplayer16076497511f9565ad36Closure19(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleSubMenuItem = shuffleSubMenu.findItem(
                        getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleSubMenuItem != null) {
                    shuffleSubMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(repeatModeItem);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each save code sets its sound type only when the first result is a grant; the pending state
     * is cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult)
    {
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SAVE_NOTIFICATION:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SAVE_ALARM:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResult);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists it picks up work left by the PlaylistManager service: an expanded
     * status expands again, a saved status reloads with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus statusValue = Audioplayer_1607649751_1f9565ad36_PlaylistManager.readStatus(this);
            if (statusValue == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (statusValue == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * retainingInstance stays true from this call until the next onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate restores; the scroll offset is captured only while the info
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackName);
    }

    /**
     * Binds the player and cache services once, registers the three local receivers, then redraws
     * the controls from whatever is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together, guarded by the pair of flags, so repeated starts do
        // not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go with the bind intent.
            Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this app; each receiver is
        // created once per start and dropped in onStop.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Releases what onStart acquired and saves an expandable playlist while the PlaylistManager
     * service is idle.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1607649751_1f9565ad36_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are unbound when a bind was requested, even if it never connected;
        // playerService stays set until onDestroy.
        if (bindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so the next start looks them up again, and any refresh
        // animation ends.
        trackTitleView = null;
        seekBar = null;
        endRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces the local one, a
     * failed load falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // its playlist matches the old local one, meaning the service should switch to the
                // new instance.
                boolean playlistsMatch = (playerService != null) &&
                        ((playerService.getPlaylist() == null) ||
                                (playerService.getPlaylist().matches(playlist)));
                // The saved modes are read before the field changes and then override whatever
                // modes the loaded playlist carries.
                Playlist.RepeatMode repeatModeSaved = getRepeatMode();
                Playlist.PlaybackMode shuffleModeSaved = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1607649751_1f9565ad36_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeSaved;
                    playlist.playbackMode = shuffleModeSaved;
                    syncPlaylist(playlist);
                    setupTrackList();
                    updateModeIcons();
                    // A loaded playlist is written back, which is skipped for an expanded one
                    // because expansion was asked to save after expanding.
                    savePlaylistState();
                    if (playlistsMatch) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if ((playerService != null) && isPlayingPlaylist()
                            && (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, without the save, and the animation ends whether or not a
                // playlist arrived.
                boolean playlistsMatch = (playerService != null) &&
                        ((playerService.getPlaylist() == null) ||
                                (playerService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatModeSaved = getRepeatMode();
                Playlist.PlaybackMode shuffleModeSaved = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1607649751_1f9565ad36_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatModeSaved;
                    playlist.playbackMode = shuffleModeSaved;
                    syncPlaylist(playlist);
                    setupTrackList();
                    updateModeIcons();
                    if (playlistsMatch) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                endRefreshAnimation();
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws for a status text that is not a PlaylistStatus name;
                    // only ERROR_EXPANDING acts.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            endRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.STATE");
                intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // any audio plays.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position and clears the title, leaving the no_track
                    // placeholder in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (currentTrackName != null &&
                                !currentTrackName.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws everything, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row shows the new
                // state.
                RecyclerView.Adapter adapterRaw = recyclerView.getAdapter();
                if (adapterRaw != null) {
                    adapterRaw.notifyDataSetChanged();
                }
                return;
            }
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            // An empty text becomes the no_track placeholder; a new text arriving while the player
            // is stopped and a real title is shown blanks the title instead.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.prirebex.gending.gamelan.jawa.terbaru.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (playerService != null
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && currentTrackName != null
                            && !currentTrackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.prirebex.gending.gamelan.jawa.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cache files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist, player and cache service
         * through it.
         */
        Audioplayer_1607649751_1f9565ad36 activity;

        /**
         * Returns a Boolean that is true when any cache item changed, which onPostExecute uses to
         * redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            AudioService playerService = activity.playerService;
            boolean result = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean saveCacheFiles = CacheSettings.keepCachedFiles();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player the current track's live status is also written; without one only
                // the pinned flags and downloaded statuses are checked.
                if (playerService != null) {
                    boolean playlistsMatch = playlist.matches(playerService.getPlaylist());
                    // When the playlists differ, an empty item is compared instead, so no row
                    // counts as the current track.
                    AudioItem compareItem = playlistsMatch ? playerService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean matchesCurrentPosition = audioItem.isSameTrack(compareItem);
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A pinned item stays pinned only when keeping files is on and its
                                // file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(saveCacheFiles && activity.isCacheFileValid(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (saveCacheFiles && activity.isCacheFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    result = true;
                                }
                                // The status comes from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheItemStatus itemStatus = cacheItem.status;
                                if (autoDownload && itemStatus == CacheItem.CacheItemStatus.QUEUED) {
                                    if (audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheItemStatus.PLAYING
                                        || itemStatus == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playlistsMatch || !matchesCurrentPosition)) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its status alone.
                            if (playlistsMatch && matchesCurrentPosition) {
                                if (playerService.isPlaying()) {
                                    activity.cacheService.setItemStatus(fromUri,
                                            playerService.isStreaming()
                                                    ? CacheItem.CacheItemStatus.STREAMING
                                                    : CacheItem.CacheItemStatus.PLAYING);
                                    result = true;
                                } else if (playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only pinned and downloaded items are reconciled, and every
                    // item that is not skipped counts as a change.
                    int playlistSize = playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (saveCacheFiles && activity.isCacheFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (saveCacheFiles && activity.isCacheFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled task, or one that changed nothing, leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapterRaw = activity.recyclerView.getAdapter();
                if (adapterRaw != null) {
                    adapterRaw.notifyDataSetChanged();
                }
            }
        }
    }
}
