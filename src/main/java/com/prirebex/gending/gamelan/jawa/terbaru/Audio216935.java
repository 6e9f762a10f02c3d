/*
 * Runs a playlist screen for audio tracks. It shows a RecyclerView of rows plus play, pause,
 * previous, next, shuffle, repeat and seek controls, which drive a bound AudioService through
 * start-service intents and follow its local broadcasts. onStart binds AudioService and
 * AudioCacheService and registers the broadcast receivers; onStop saves, cancels, unbinds and
 * unregisters them, so the service fields are usable only between those two calls. The playlist is
 * either built at once from resource arrays or, when those arrays make it expandable, requested
 * from Audio216935_PlaylistManager, which hands it back through its static current playlist plus a
 * broadcast that PlaylistManagerReceiver turns into adoptPlaylist and setupAdapter calls. Per-row
 * context menus fetch track info into a dialog, set a track as a sound after a write-settings and
 * storage permission chain, share text and manage cached downloads, while shuffle and repeat modes
 * persist in shared preferences.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.Manifest;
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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control buttons, as the adapter's row-click listener (a tap
 * plays that row) and as the adapter's context menu creator. It also overrides AndromoActivity
 * hooks such as setContentLayout, applyColors, checkNavigation and getActivityTitle.
 */
public class Audio216935 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    // Static --------------------------------------------------------------------------------

    // Context menu groups.
    private static final int RINGTONE_CATEGORY = 1;
    /**
     * onCreateItemContextMenu uses each value as a menu item's group id, while the item id carries
     * the row index. onContextItemSelected switches on the group, so two groups must never share a
     * value. onCreateItemContextMenu adds items only in the track-info, ringtone, notification,
     * alarm and share groups, but onContextItemSelected also handles the download, cache, cancel,
     * play, pause, stop, reset and delete groups.
     */
    private static final int NOTIFICATION_CATEGORY = 2;
    private static final int ALARM_CATEGORY = 3;
    private static final int SHARE_CATEGORY = 4;
    private static final int TRACK_INFO_CATEGORY = 6;
    private static final int DOWNLOAD_AND_PLAY_CATEGORY = 11;
    private static final int CACHE_CATEGORY = 12;
    private static final int CANCEL_DOWNLOAD_CATEGORY = 13;
    private static final int PLAYER_PLAY_CATEGORY = 14;
    private static final int CONTROL_PLAY_CATEGORY = 15;
    private static final int CONTROL_PAUSE_CATEGORY = 16;
    private static final int CONTROL_STOP_CATEGORY = 17;
    private static final int RESET_CATEGORY = 18;
    private static final int DELETE_DOWNLOADED_CATEGORY = 19;

    // Dialog ids.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * These ids are passed to showDialog. onCreateDialog builds the matching dialog once, and
     * onPrepareDialog fills it on each show. Showing DIALOG_GETTING_TRACK_INFO is what starts the
     * metadata task, whose result later leads to DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes.
    private static final int SETUP_RINGTONE_REQUEST = 1;
    /**
     * The three sound request codes serve both as permissionRequestType values and as request
     * codes for requestPermissions, so onRequestPermissionsResult can map them back to
     * RingtoneManager types. MANAGE_WRITE_SETTINGS_REQUEST is the startActivityForResult code for
     * the system write-settings screen that onActivityResult checks.
     */
    private static final int SETUP_NOTIFICATION_REQUEST = 2;
    private static final int SETUP_ALARM_REQUEST = 3;
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    // Saved instance state keys.
    private static final String BUNDLE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * onSaveInstanceState writes these keys and onCreate reads them back, so the track info
     * dialog, the title text, the refresh progress and the expandable flag survive recreation.
     * Renaming one key on only one side makes that value restore as null, false or zero.
     */
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_TRACK_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_NEED_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Preference keys.
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * The mode keys store enum names in the file from getPrefs, and loadShuffleMode and
     * loadRepeatMode parse them with valueOf. The last three keys go to the activity-private
     * preferences written by saveListPosition; of those, restoreListPosition reads back only the
     * list index.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE_KEY = "playerState";
    private static final String PREFS_CURRENT_TRACK_KEY = "currentTrack";

    // Launch intent extras.
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * onCreate reads AutoPlayTrack into autoPlayTrack with -1 as the default. A value of zero or
     * more is played once, by onServiceConnected or setupAdapter, whichever first has both a
     * playlist and a connected service.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The same file name goes to the playlist manager for load, save and expand requests, and into
     * the reload intent attached to download-and-play. Changing it in only one place would make
     * those requests read and write different files.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio216935_playlist.json";

    private static boolean startupFlag = true;

    // Shared permission helper
    private static AndromoActivity.NavigationHelper permissionHelper = new AndromoActivity.NavigationHelper();

    /* ============================================================================================
     * CLASS
     * ============================================================================================
     */

    /**
     * CacheSyncTask is an AsyncTask that synchronizes the cache service with the playlist,
     * launching downloads for automatically cached files.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, and cacheConnection does this. doInBackground then reads the
         * activity's playlist, services and isCachedFile off the UI thread through this reference.
         */
        Audio216935 activity;

        /**
         * Called to do the work in a new thread in the background.
         *
         * @param params Parameters passed to the task (none).
         * @return A boolean indicating whether any cache entry was updated.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist and audio service are copied into locals, so the whole pass works on
            // one playlist and one service even if the activity replaces those fields meanwhile.
            // The cache service is read from the activity on every use.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Do the work here.
            boolean found = false;

            // Work happens only once a playlist exists and the cache service is bound. The task is
            // started from cacheConnection, so the service is normally set at that point, but the
            // playlist may still be null while the playlist manager is loading.
            if (playlist != null && activity.audioCacheService != null)
            {
                // If keepCachedFiles is false, every exists check below is false. Pinned items
                // then lose their flag and DOWNLOADED items fall back to NONE, whether or not
                // their files are still on disk.
                boolean keepCached = CacheSettings.keepCachedFiles();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                AudioItem selectedItem = null;

                // If AudioService is running, get the current item.

                if (audioService != null) {
                    // The service's current item counts only when the service plays this same
                    // playlist; otherwise selectedItem is AudioItem.empty(), so it is never null
                    // when isSameTrack is called.
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    selectedItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    // Checking isCancelled on each pass lets onStop's cancel(true) end a long
                    // sweep early. The partial result is then dropped, because onPostExecute is
                    // not called after a cancel.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(selectedItem);

                            // Only URIs the cache service already knows are reconciled here;
                            // tracks it has never seen skip straight to the playing-state update
                            // below.
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // Check whether the file still exists.

                                if (cacheItem.pinned) {
                                    // A pinned entry keeps its flag only while caching is kept and
                                    // its file exists in the cache folder. Otherwise the flag is
                                    // cleared and found is set, so the row is redrawn.
                                    boolean exists = keepCached && activity.isCachedFile(cacheItem.fileName);

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        found = true;
                                    }
                                }
                                else {
                                    // An unpinned entry marked DOWNLOADED is pinned again if its
                                    // file is present, or reset to NONE if not. Either way found
                                    // is set, because both calls change what the row shows.
                                    if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        boolean exists = keepCached && activity.isCachedFile(cacheItem.fileName);

                                        if (exists) {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemStatus.NONE);
                                        }

                                        found = true;
                                    }
                                }

                                // currentFileStatus is true for an entry marked PLAYING or
                                // STREAMING. Such an entry is downgraded to STOPPED below when the
                                // service is on another playlist or another track.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                boolean currentFileStatus = (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING);

                                // With auto-download on, a QUEUED entry is handed to
                                // enqueueDownload, but only for a streamable item that is not a
                                // live stream, since a live stream has no finite file. This branch
                                // does not set found; the cache service takes over from here.
                                if (autoCache && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isStreamable() && !item.type.isLiveStream()) {
                                        // Ask the download service to start downloading the file.
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((currentFileStatus && (!isCurrentPlaylist || !isCurrent))) {
                                    // Was playing, but not any more.
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemStatus.STOPPED);
                                    // For example, the service switched from track 2 to track 5:
                                    // track 2 is still marked PLAYING, isCurrent is false for it,
                                    // so it becomes STOPPED and its row is redrawn.
                                    found = true;
                                }
                            }

                            // This runs whether or not the cache service knows the URI. The
                            // current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves
                            // whatever status the steps above set.
                            if (isCurrentPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemStatus.PLAYING);
                                    }

                                    found = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemStatus.PAUSED);

                                    found = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // AudioService is not running; only check the downloaded files.

                    int count = playlist.size();

                    // Without a running AudioService there is no current track, so this pass only
                    // checks pinned and downloaded entries against the files on disk and sets no
                    // playing or paused status.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

                                // A pinned entry whose file is still there needs no change, so the
                                // loop moves on without setting found. A missing file clears the
                                // pin and falls through to set found.
                                if (cacheItem.pinned) {
                                    boolean exists = keepCached && activity.isCachedFile(cacheItem.fileName);

                                    if (exists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(key, false);
                                }
                                else {
                                    // Entries that are neither pinned nor DOWNLOADED are left
                                    // alone; a downloaded entry is re-pinned if its file exists,
                                    // or reset to NONE if not.
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = keepCached && activity.isCachedFile(cacheItem.fileName);

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                // Reached only after one of the pin or status changes above, so
                                // found is true exactly when some row needs redrawing.
                                found = true;
                            }
                        }
                    }
                }

            }
            else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                // Nothing to do here.
            }

            // The boolean is boxed into the Object result that onPostExecute casts back to
            // Boolean.
            return found;
        }

        /**
         * Called after the task is cancelled.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs in the UI thread and gets the result.
         *
         * @param result The result of the background work.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is never null here, because doInBackground returns a boolean on every
            // path and onPostExecute does not run after a cancel.
            Boolean foundSomething = (Boolean) result;

            if (!isCancelled()) {
                // A full notifyDataSetChanged is used because the changed rows are not tracked; it
                // runs only when something changed and the list view exists.
                if (foundSomething && activity.recyclerView != null) {
                    // Force a refresh of the adapter.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * SetRingtoneReceiver receives the results of an asynchronous request to set a
     * ringtone or sound effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Called in response to the broadcast intent.
         *
         * @param unusedContext (Not used)
         * @param intent        The intent
         */
        @Override
        public void onReceive(Context unusedContext, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PlaylistManagerReceiver receives notifications about generating and saving playlists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives an intent.
         *
         * @param unusedContext The application context (not used).
         * @param intent        The intent received.
         */
        @Override
        public void onReceive(Context unusedContext, Intent intent)
        {
            // Each action handled below is one the filter in onStart registers. The playlist
            // manager answers load, expand and save requests with them.
            String action = intent.getAction();
            PlaylistStatus status;
            Playlist tempPlaylist;
            // Decides whether the audio service gets the new playlist. It stays false when the
            // service is not bound, so the service is touched only when it was bound at the check
            // below.
            boolean markAsCurrentTrack = false;

            // Determine whether we are getting an updated playlist.

            if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced, since it compares
                // the service's playlist with the old one. It is also true when the service has no
                // playlist yet.
                if (audioService != null) {
                    // Mark the new playlist as current if it matches the currently playing playlist.
                    markAsCurrentTrack = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }

                // The modes are read before the field is replaced and then written onto the loaded
                // playlist, so the user's saved shuffle and repeat choices win over whatever the
                // saved file carried.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaybackMode playbackMode = currentShuffleMode();

                // The loaded playlist is not in the intent; the manager leaves it in its static
                // current playlist, and a null there means nothing usable was loaded.
                tempPlaylist = Audio216935_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;

                    // adoptPlaylist runs before setupAdapter, so any current index taken from the
                    // service is already set on the new playlist when the rows are first drawn.
                    adoptPlaylist(playlist);

                    // Set up the adapter with the new playlist.
                    setupAdapter();

                    // Update the indicators to indicate the latest playback and repeat modes.
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // Save the playlist to the local file.
                    savePlaylist();

                    // A true flag means audioService was non-null when the flag was computed
                    // above. The service then switches to the new instance and starts from
                    // position zero.
                    if (markAsCurrentTrack) {
                        // Tell the audio service about the new playlist contents.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the controls.
                    updateControls();

                    // When this playlist is paused in the service, the blinking time display is
                    // stopped and left visible.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            }

            else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is built again from the
                // resource arrays; the manager will answer with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }

            else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without savePlaylist (expandPlaylist already
                // asks the manager to save after expanding) and without updateControls, and it
                // ends the refresh progress shown while expanding.
                if (audioService != null) {
                    // Mark the new playlist as current if it matches the currently playing playlist.
                    markAsCurrentTrack = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                }

                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlaybackMode playbackMode = currentShuffleMode();

                tempPlaylist = Audio216935_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;

                    adoptPlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (markAsCurrentTrack) {
                        // Tell the audio service about the new playlist contents.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even if the manager had no playlist, so the refresh action never stays in
                // its busy state after an expand answer.
                stopProgress();
            }

            else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Not much to do here.
            }

            else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Something went wrong -- if expanding, give up.
                String statusStr = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS");

                // The status arrives as an enum name; valueOf throws IllegalArgumentException for
                // an unknown name. Only ERROR_EXPANDING collapses the refresh progress; other
                // errors change nothing here.
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AudioCacheServiceReceiver is a broadcast receiver that gets status messages
     * from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Processes a broadcast intent.
         *
         * @param unusedContext The application context (not used).
         * @param intent        The intent.
         */
        @Override
        public void onReceive(Context unusedContext, Intent intent)
        {
        }
    }

    /**
     * AudioServiceReceiver is a broadcast receiver that gets status messages
     * from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Processes a broadcast intent.
         *
         * @param unusedContext The application context (not used).
         * @param intent        The intent.
         */
        @Override
        public void onReceive(Context unusedContext, Intent intent)
        {
            // Every action handled here is one that the filter in onStart registers. The extras
            // are read under names that the audio service is expected to use.
            String action = intent.getAction();

            // Make sure we're playing the current playlist.

            if (!isPlayingThisPlaylist()) {
                // The service may be playing another activity's playlist. Its broadcasts are
                // ignored then, so this screen's controls describe only its own playlist; with no
                // bound service they are ignored as well.
                return;
            }

            // Update our UI as needed.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as a PlaybackState name; valueOf throws NullPointerException
                // on a missing extra and IllegalArgumentException on an unknown name.
                String stateName = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.STATE");
                intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // While preparing, the pause button shows at once, the time display blinks and
                    // the position resets to 0:00 until real progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // When stopped, the title is cleared unless it already shows the no-track
                    // placeholder, and the play button comes back.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlink();

                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateControls runs before the button update because it sets the seek bar
                    // maximum from the new duration and starts the one-second progressRunnable.
                    case Playing:
                        // Update the controls first to set up the seek bar
                        // with our current duration data.

                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;

                    default:
                        break;
                }

                // Request an update for the current list item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, so the row marking the current track
                // follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar.

                if (seekBar != null) {
                    // The position is in the same units the seek bar maximum got from getDuration;
                    // TimeFormatter turns it into display text such as 0:00.
                    int pos = intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    String displayTime = TimeFormatter.format(pos);
                    setCurrentTimeText(displayTime);
                }
            }

            else if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update status text.

                String nowPlaying = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track placeholder. A stopped service
                // blanks the title instead, to match the Stopped handling above, unless the
                // placeholder is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            }

            else if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.ERROR".equals(action)) {
                // Display error as now-playing text.

                String errorMessage = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ERROR_MESSAGE");

                // Service errors replace the title text; a missing message leaves the title
                // unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /* ============================================================================================
     * MEMBERS
     * ============================================================================================
     */

    /* AudioService */
    private AudioService audioService;
    /**
     * serviceConnected is set by onServiceConnected. bindRequested stops onStart from binding
     * twice before the connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;

    /* AudioCacheService */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheController trackInfoHelper;

    /* Permission requests */
    private int permissionRequestType = -1;
    /**
     * Carry a pending sound request across the write-settings screen, the rationale dialog and the
     * permission callback; -1 in either means no request is pending.
     */
    private int permissionRequestIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* Toast so we don't need to keep creating new toasts */
    private Toast toast = null;

    /* RecyclerView */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreListPosition to remember the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    /* Usability */
    private boolean autoPlayPending;
    /**
     * When true, playTrack(0) runs as soon as both a playlist and the service are available.
     * onCreate starts it as false, and it is cleared once handled.
     */
    private boolean playlistExpandable;

    /* Broadcast managers and receivers */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /* Playlists and tracks */
    private Playlist playlist;
    /**
     * The value -1 means no autoplay request. It is cleared after one use, so later adapter
     * rebuilds do not start playback again.
     */
    private int autoPlayTrack = -1;				// Used if thrown to this activity from Mini Player
    /**
     * Passed to ActivityMenuHelper.getActivityName when building the fallback share text.
     */
    int currentIndex = -1;

    /**
     * Set when the instance is retained over a configuration change and cleared again in onPause.
     */
    private boolean retainingConfig;

    /* Controls */
    private TextView trackTitleView;
    /**
     * These views are looked up lazily by the setters below. onStop clears trackTitleView and
     * seekBar so that the next use fetches them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on every blink tick and used as the visibility for the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Mirrors the title text and is saved in the bundle; other code compares it with the no-track
     * placeholder to decide whether to overwrite the title.
     */
    private String statusText;

    /* Colors */
    private int layoutBackgroundColor;
    /**
     * applyThemeColors overwrites both during onCreate; the shuffle and repeat indicator updates
     * read them to tint the buttons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /* Context menu options */
    private boolean ringtoneAllowed = true;
    /**
     * Each flag gates both adding the matching context menu item and acting on it in
     * onContextItemSelected.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * A Handler made with no Looper argument binds to the thread that creates the activity, the
     * main thread, so the runnables posted from metadata callbacks update views there.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded from the default display in onCreate.
     */
    private int rotation = -1;

    /* Track info */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. onSaveInstanceState saves them so onPrepareDialog can
     * refill the dialog after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. A non-null value restored from the bundle counts
     * as a track info request in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * hasNewHtml compares a live stream's URI with this value; a matching URI skips StreamInfoTask
     * and shows empty stream info instead.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen; the dialog's OK button and cancel
     * clear it.
     */
    boolean trackInfoShowing;

    /* Refresh action */
    private MenuItem refreshMenuItem;
    /**
     * Set when startProgress is called before the options menu exists; onCreateOptionsMenu then
     * starts the progress on the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
     * only.
     */
    private boolean needRefreshAction;

    /**
     * The cache sync task started on each cache service connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Called when the activity is created or recreated (e.g. after a
     * configuration change such as screen rotation).
     *
     * @param savedInstanceState Saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The same local broadcast manager registers the receivers in onStart and unregisters them
        // in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the view.
        setActivityTitle(R.string.Audio216935_activity_title);

        // Get references to all the widgets.
        {
            // The controls panel comes from a ViewStub. Setting the inflated id to NO_ID makes the
            // inflated root keep the id from its own layout instead of taking the stub's id.
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                stub.setInflatedId(View.NO_ID);

                View inflated = stub.inflate();

                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // A layout may lack some of these buttons, hence the null checks.
            // updatePlayPauseButtons looks up the play and pause buttons again later if they are
            // still null.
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

            // The recycler view is required. Unlike the buttons it has no null check, and later
            // code calls getAdapter on it directly.
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

        // Restore our dynamic data.
        boolean needShowTrackInfo = false;

        if (savedInstanceState != null)
        {
            // The shown-state flag is restored both into the field and into a local that also
            // turns true below when a metadata fetch was in progress.
            needShowTrackInfo = savedInstanceState.getBoolean(BUNDLE_TRACK_INFO_SHOWING);
            trackInfoShowing = needShowTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_TRACK_ITEM);
            if (pendingTrackItem != null) {
                needShowTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown at once, before the service connects and updateControls
            // may replace it.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_NEED_START_PROGRESS);
            needRefreshAction  = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launchIntent = getIntent();

        if (launchIntent != null)
        {
            // The autoplay index comes from the launch intent; without the extra it is -1, and no
            // track is auto-played.
            autoPlayTrack = launchIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            launchIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Cleared on every create, so a restored instance never starts track 0 by itself.
        autoPlayPending = false;

        // Initialize the playlist.

        if (! Audio216935_PlaylistManager.isLoadingOrExpanding(Audio216935.this))
        {
            // Whether the playlist must go through the playlist manager depends only on the track
            // type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio216935_track_types, R.array.Audio216935_track_files);

            if (playlistExpandable)
            {
                // Expandable playlists need the refresh action, and they load from the saved file.
                needRefreshAction = true;
                // The value is the maximum age in milliseconds. It is one day (86,400,000 ms)
                // normally, but 0 while the track info dialog is being restored.
                loadPlaylist(!trackInfoShowing && !needShowTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A playlist that is not expandable is built here on the main thread from the
                // resource arrays, under the same id string that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio216935.this);

                builder.id = "Audio216935/playlist_10";

                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio216935_track_files, R.array.Audio216935_track_titles, R.array.Audio216935_track_descriptions, R.array.Audio216935_track_types);

                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playbackMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.name = getClass().getName();

                playlist = trackBuilder.build();

                // Setting up the adapter here also handles any autoplay request, if the service is
                // already connected.
                setupAdapter();
            }
        }
        else
        {
            // The playlist manager is still busy with an earlier request, so the playlist stays
            // null until its broadcast arrives. The flags are recomputed only on a fresh start,
            // because a restored bundle already supplied them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio216935_track_types, R.array.Audio216935_track_files);
            }

            // If the playlist manager is expanding the playlist, show progress in the action bar.

            if (Audio216935_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, startProgress only records the request
                // and onCreateOptionsMenu shows it later.
                startProgress();
            }
        }

        // Associate the volume keys with the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set up orientation management.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The rotation is recorded only when a default display is returned.
            rotation = display.getRotation();
        }

        // Set up initial colors relative to current theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Called when the activity starts up.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from preferences on every start, so a change made elsewhere
        // takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(Audio216935.this);

        // Bind to audio service if not already bound.

        if (! serviceConnected && ! bindRequested )
        {
            // One flag covers both bindings, and onStop unbinds both services when it is set.
            // Setting the flag before bindService stops a second onStart from binding again before
            // the connection arrives.
            bindRequested = true;
            // The START action and PLAYER_TYPE extra travel with the bind request. playTrack
            // reuses the same serviceConnection when it binds with a play intent.
            Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.audio.action.START", null, Audio216935.this, AudioService.class);
            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receivers if not already done.

        if (audioServiceReceiver == null)
        {
            // onStop unregisters each receiver and sets it to null, so each start registers a
            // receiver exactly once.
            IntentFilter audioServiceFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Update the controls in case they've changed.
        updateControls();
    }

    /**
     * Called when an ActionBar item is selected. (Returns a boolean, true if
     * the selection is handled.)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle presses on the action bar items
        boolean handled = false;

        // Items this method does not handle, or leaves marked unhandled, go on to the base class.
        switch (item.getItemId())
        {
            // Stop goes through startService with the service's own stop action rather than a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio216935.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text comes from the service's now-playing text plus the URI of a remote
            // item. Without a track in the service it comes from the playlist's current item. As a
            // last resort it names this activity.
            case R.id.share:
                // Get the current track, if any, and construct a message about it.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no-track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    // If it's a podcast, add the URL.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    // For example, an item titled Song with artist A and year 1999 gives the
                    // listening_to text around Song (A, 1999).
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                // Make sure we have a message, just in case the above logic failed.

                if (nowPlaying.length() == 0) {
                    // Used only when both sources above produced nothing.
                    nowPlaying = getString(R.string.listening_to, ActivityMenuHelper.getActivityName(this, currentIndex));
                }

                // OK, launch a sharing Intent.

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle cases leave handled false, so the base class also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            // The repeat modes are set only when a playlist exists, and only then marked as
            // handled.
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

            // The list position is saved first, so the restoreListPosition call in setupAdapter
            // scrolls back to the same row when the expanded playlist arrives.
            case R.id.refresh:
                // Re-load the playlist.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio216935_activity_title);
                handled = true;
                break;

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio216935.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Creates the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the menu.
        if (shareMenuVisible)
        {
            // The share item is pinned to the action bar when sharing is enabled; otherwise it is
            // removed from the menu.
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

        // The refresh item is kept in refreshMenuItem so startProgress and stopProgress can expand
        // and collapse its action view. A progress request made before the menu existed is applied
        // now.
        if (needRefreshAction)
        {
            // Set up the progress indicator on the refresh item.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and menu go on to the base class's createOptionsMenu, whose result decides
        // whether the menu is shown.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Initialize a context menu for the specified list item.
     * (For use by our ContextMenuCreator implementation.)
     *
     * @param menu  The menu into which menu items will be added
     * @param index The index of the list item for which the context menu is being built
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Invalid rows get no menu at all. The row index becomes each item's id, so
        // onContextItemSelected can find the track again.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);

            // Build the menu the way we want it. To hide, just don't add.

            if (audioItem != null)
            {
                // Track info is offered only when the row has an item; otherwise the menu gets a
                // generic header.
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_CATEGORY, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item needs telephony; hasTelephony also returns true when no
            // TelephonyManager is available.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_CATEGORY, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_CATEGORY, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_CATEGORY, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_CATEGORY, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Clean up when the activity stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio216935_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync task stops its loop; a new task starts on the next cache service
        // connection.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // onServiceDisconnected is not called for an unbind made by the client, so the connected
        // flag is cleared here by hand.
        if (bindRequested) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        // Unregistering and clearing each receiver lets onStart register fresh ones on the next
        // start.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references to views.
        trackTitleView = null;
        // The seek bar is cleared, which also stops progressRunnable from rescheduling itself.
        seekBar = null;
        // Collapses the refresh action and drops any pending progress request.
        stopProgress();
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position never plays anything.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventKey();
        getString(R.string.Audio216935_activity_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index that onCreateItemContextMenu set. NO_POSITION (-1) means
        // the item did not come from a row, so it goes to the base class.
        int index = item.getItemId();

        if (index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;

        switch (item.getGroupId())
        {
            // Showing the progress dialog makes onPrepareDialog start the metadata task for
            // pendingTrackItem.
            case TRACK_INFO_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // On Android 6.0 and later, writing system settings must be allowed first. Otherwise
            // ensureWriteSettings stores the request and opens the settings screen, and
            // onActivityResult resumes with the storage check.
            case RINGTONE_CATEGORY:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(SETUP_RINGTONE_REQUEST, index);
                    } else {
                        ensureWriteSettings(SETUP_RINGTONE_REQUEST, index);
                    }
                }
                break;

            case NOTIFICATION_CATEGORY:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(SETUP_NOTIFICATION_REQUEST, index);
                    } else {
                        ensureWriteSettings(SETUP_NOTIFICATION_REQUEST, index);
                    }
                }
                break;

            case ALARM_CATEGORY:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(SETUP_ALARM_REQUEST, index);
                    } else {
                        ensureWriteSettings(SETUP_ALARM_REQUEST, index);
                    }
                }
                break;

            // Builds the share text from the chosen row, falling back to the activity name. An
            // error toast appears when there is no playlist or no item.
            case SHARE_CATEGORY:
                if (shareAllowed) {
                    String nowPlaying = "";

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ActivityMenuHelper.getActivityName(this, currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(Audio216935.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio216935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // A streamable, non-live item is downloaded with a PendingIntent attached. That intent
            // starts AudioService's PLAY action for this row and carries a pending load intent, so
            // the service can reload this playlist file.
            case DOWNLOAD_AND_PLAY_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLiveStream())
                    {
                        // PendingIntents that differ only in their extras count as the same; a
                        // fresh request code from UniqueIds.next() keeps each play intent
                        // separate.
                        int requestCode = UniqueIds.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio216935_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio216935_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                        // With flags 0, getService may return null; that case shows the
                        // unable-to-start toast instead of downloading.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (service != null) {
                            // A bound cache service is called directly. Without one, the same
                            // request goes out as a DOWNLOAD intent, with AUTOPLAY set and the
                            // play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }

                            getEventKey();
                            getString(R.string.Audio216935_activity_title);
                        }
                        else {
                            Toast.makeText(Audio216935.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Caches a file without playing it. When the cache service is not bound, it falls back
            // to a DOWNLOAD intent with AUTOPLAY false.
            case CACHE_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Deletes the cached file, through a DELETE intent when the cache service is not
            // bound.
            case DELETE_DOWNLOADED_CATEGORY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCacheFile(audioItem.uri);
                        }
                        else {
                            intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback here.
            case CANCEL_DOWNLOAD_CATEGORY:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAYER_PLAY_CATEGORY:
            case CONTROL_PLAY_CATEGORY:
                playTrack(index);
                getEventKey();
                getString(R.string.Audio216935_activity_title);
                break;
            // Acts only when the row is the current track of the playlist the service holds.
            // startPosition is zeroed and autoStart cleared before the pause intent goes out.
            case CONTROL_PAUSE_CATEGORY:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

                    if (isCurrentTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // The same current-track check as pause, but sends the service's stop action.
            case CONTROL_STOP_CATEGORY:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(index);

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, the service seeks to the start. Either way, the cache entry's
            // size is set to zero when the cache service is bound, and then every row is redrawn.
            case RESET_CATEGORY:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean isCurrentTrack    = isCurrentPlaylist && playlist.isCurrentIndex(index);
                    boolean clearedCache      = false;

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        clearedCache = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        clearedCache = true;
                    }

                    // If we cleared the cache, force a redraw.

                    if (clearedCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed, even when a null check skipped
        // its action.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // The play button gives the service this playlist and the playlist's current index, or
            // index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio216935.this, audioService.getClass());

                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", index);
                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getString(R.string.Audio216935_activity_title);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio216935.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio216935.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // If the service is playing this playlist, it handles previous itself. Otherwise
                // only the local current index moves, and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio216935.this, audioService.getClass());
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
                    Toast.makeText(Audio216935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Like previous, but advances with AdvanceReason.MANUAL when the service is not on
                // this playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio216935.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio216935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE, and any other mode switches to SEQUENTIAL; the
                // toast names the new state.
                Playlist.PlaybackMode shuffleMode = currentShuffleMode();

                if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE, message);
                }
                else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, message);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Toggle repeat modes.
                Playlist.RepeatMode repeatMode = currentRepeatMode();

                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the
                // choice and showing a toast.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    }
                    break;
                    case ONE_TRACK:
                    {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    }
                    break;
                    case ALL_TRACKS:
                    {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when an activity is resuming.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and current track are saved on every pause, so a later setupAdapter
        // can scroll back.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Called before activity is restarted.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refresh an expandable playlist according to the playlist manager's state.

        if (playlistExpandable)
        {
            // Ads resume only for expandable playlists.
            AdHelper.resume();

            // On restart, an EXPANDED status expands again and a SAVED status loads the file with
            // a one-day limit; any other status does nothing.
            PlaylistStatus status = Audio216935_PlaylistManager.readStatus(Audio216935.this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the retain before the base class produces the retained object.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is being destroyed. This could be the result of
     * the user pressing the BACK key (in which case isFinishing() is true) or
     * of rotating the display.
     */
    @Override
    public void onDestroy()
    {
        // The running metadata task is cancelled here so it cannot deliver results to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Clear stale references.
        pendingTrackItem = null;
        // The service reference is cleared; the binding itself was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves data between configuration changes.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // The item is written only when present; a missing key restores as null, so no fetch is
        // resumed.
        if (pendingTrackItem != null) {
            bundle.putParcelable(BUNDLE_TRACK_ITEM, pendingTrackItem);
        }
        bundle.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(BUNDLE_TRACK_INFO_SHOWING, trackInfoShowing);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is absent and restores as 0.
        if (trackInfoShowing && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                // Get the current scroll position.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(BUNDLE_NEED_START_PROGRESS, progressWhenReady);
        bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor)
    {
        // A white background is taken to mean no background color, so the panel background changes
        // only for other colors; the controls are tinted with the foreground color either way.
        if (backgroundColor != Color.WHITE) {
            layoutBackgroundColor = backgroundColor;

            // Change the controls background color.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(layoutBackgroundColor);
            }
        }

        // Set the tint for the controls.

        applyThemeColors(foregroundColor);
    }

    @Override
    protected final boolean checkNavigation()
    {
        // The navigation check is delegated to the shared static helper, with the argument none.
        return permissionHelper.handle(this, "none");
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
        return getString(R.string.Audio216935_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when ads are ready; sets up the content ad layout.
     */
    @Override
    public final void loadAds()
    {
        // The banner is loaded again once ads are ready, in addition to the load in onCreate.
        super.loadAds();

        // Set up ads.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when a permission request is complete on an Android Marshmallow
     * or above device.
     *
     * @param requestCode  The original request code that made the request.
     * @param permissions  String array of permissions.
     * @param grantResults Grant results for the corresponding permisions.
     *                     (PERMISSION_GRANTED or PERMISSION_DENIED).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array, as after an interrupted request, counts as denied.
        boolean allowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        int trackIndex;

        switch (requestCode)
        {
            case SETUP_RINGTONE_REQUEST:
                if (allowed) {
                    // The track index comes from the field that ensureStoragePermission stored
                    // before asking.
                    trackIndex = permissionRequestIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SETUP_NOTIFICATION_REQUEST:
                if (allowed) {
                    trackIndex = permissionRequestIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SETUP_ALARM_REQUEST:
                if (allowed) {
                    trackIndex = permissionRequestIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Request codes from elsewhere go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including denied and unknown ones.
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Called when a created activity returns.
     * This picks up the permission request result
     * if called from the Settings screen.
     *
     * @param requestCode The request code.
     * @param resultCode  The result code.
     * @param data        The returned data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen, permission is checked again with canWriteSettings
        // instead of relying on resultCode. Denial drops the request; approval continues to the
        // storage permission step with the stored type and index.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST)
        {
            if (!canWriteSettings()) {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
            else if (permissionRequestType != -1 && permissionRequestIndex != -1)
            {
                // We already have permission to modify settings, so go ahead
                // and also request permission to write to external storage.
                ensureStoragePermission(permissionRequestType, permissionRequestIndex);
            }
        }

        // Forward to base activity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Creates a dialog box.
     *
     * @param id The id of the dialog.
     * @return A reference to the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // The layout is inflated only when the dialog is first created. trackInfoView is kept
            // so onPrepareDialog and onSaveInstanceState can reach its child views.
            case DIALOG_TRACK_INFO:
                // Inflate the dialog layout.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int which)
                            {
                                // Both dismissal paths clear the flag, so a later rotation does
                                // not restore the dialog.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface di)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog is shown while metadata loads. Cancelling it
                // cancels the task and removes the dialog, so the next request builds a fresh one.
                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                // Unknown dialog ids are passed on to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Prepare a dialog before it is shown.
     *
     * @param id     Dialog id
     * @param dialog A reference to the dialog object.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Handle our dialogs.
        if (id == DIALOG_TRACK_INFO)
        {
            // The dialog is filled only while it should be showing. Each optional section hides
            // its heading, divider and text together when its value is empty.
            if (trackInfoShowing && trackInfoView != null)
            {
                // Title -- something should be there.

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String trackTitle;

                    // An empty or missing title shows the no-title placeholder instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    }
                    else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }

                    textView.setText(trackTitle);
                }

                // Artist -- may or may not be there.

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album -- may or may not be there.

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year -- may or may not be there.

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info -- may or may not be there.

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description -- may or may not be there.

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll to previous position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The scroll is posted so that it runs after the new text has been laid
                        // out; scrolling before layout would have no content height to scroll
                        // through.
                        if (scrollView != null) {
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

            // Returns so that the track info case does not fall through to the metadata-fetch case
            // below.
            return;
        }

        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
            {
                // For a live stream, StreamInfoTask is started unless hasNewHtml rejects the URI.
                // A rejected URI shows the dialog at once with empty stream metadata.
                if (trackItem.type.isLiveStream()) {
                    // It's a stream.

                    if (hasNewHtml(trackItem.uri)) {
                        // Start a task to get the stream info.

                        pendingTrackItem = trackItem;

                        Audio216935Closure16 listener = new Audio216935Closure16(this, trackItem);

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        metadataTask = streamTask;
                        // The task receives the stream URI as its only argument; metadataTask
                        // keeps it so that cancelling the dialog can stop it.
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }

                    showTrackInfo(trackItem, StreamMetadata.empty());
                    return;
                }

                // It's a recording.

                pendingTrackItem = trackItem;

                Audio216935Closure17 listener = new Audio216935Closure17(this, trackItem);

                // Asset tracks are opened through the AssetManager. The playlist folder, when
                // present and not empty, is put in front; for example, folder audio and uri a.mp3
                // open audio/a.mp3.
                if (trackItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;

                    try {
                        String path = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String fullPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a runnable
                        // for this item is posted instead of starting a task.
                        e.printStackTrace();

                        metadataTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Audio216935Closure18(this, trackItem));
                        }
                        return;
                    }
                }

                // Any other recording is read by FileMetadataTask, with its URI as the only
                // argument.
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                metadataTask = fileTask;
                fileTask.execute(new String[]{trackItem.uri});
                return;
            }

            // With no pending item there is nothing to fetch, and a runnable is posted instead.
            if (handler != null) {
                handler.post(new Audio216935Closure19(this));
            }
        }
    }

    /**
     * Shows track info in response to metadata having been obtained.
     * The dialog is shown from the UI thread.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata info)
    {
        // The fetch state is cleared at once, so a restore during the short wait does not start
        // another fetch.
        metadataTask = null;
        pendingTrackItem = null;

        // Post the dialog display to the UI thread.

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the result dialog is shown.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Empty metadata shows just the item title, with no stream section.
                    if (info == null || info == StreamMetadata.empty()) {
                        // No metadata.
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");

                        String title = trackItem.title;
                        String shoutcast;

                        String songTitle = info.getSongTitle();

                        // The song title follows the item title after a blank line, for example
                        // Radio then an empty line then Song.
                        if (songTitle.length() > 0) {
                            title += lineSeparator + lineSeparator + info.getSongTitle();
                        }

                        // A nonzero status reads as online and zero as offline; listener counts,
                        // peak, maximum and bitrate follow, one per line.
                        String statusStr = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        shoutcast = statusStr + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcast;
                    }

                    // Artist, album and year are blanked, and the description comes from the
                    // playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;

                    // Set the scroll position to the top.
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, because onPrepareDialog fills the views
                    // only when it is true.
                    trackInfoShowing = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Returns true if the given URI differs from the last one without usable info.
     */
    private boolean hasNewHtml(String uri)
    {
        // A null URI never counts as new; any other URI is new unless it equals lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /* ============================================================================================
     * Control Panel
     * ============================================================================================
     */

    private void startProgress()
    {
        // When the refresh item exists, its action view expands now; otherwise progressWhenReady
        // records the request for onCreateOptionsMenu.
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    private void stopProgress()
    {
        // Collapsing also clears any pending request, so a menu created later does not start
        // progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showToast(String message)
    {
        // One Toast is reused, so repeated mode toggles replace the shown text instead of queueing
        // several toasts.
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
     * Returns a flag indicating whether we can write to settings.
     * For old versions of Android, it's all allowed.
     */
    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no separate write-settings permission, so it is treated as
        // granted.
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void ensureWriteSettings(int requestType, int index)
    {
        // The request is stored first, so onActivityResult can continue after the settings screen
        // returns. Cancel and negative clear it again.
        permissionRequestType = requestType;
        permissionRequestIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.prirebex.gending.gamelan.jawa.terbaru"));
                                startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                    }
                }
        );
    }

    /**
     * Shows a confirmation dialog with OK/Cancel buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons use the same listener, which tells them apart by the which argument.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /* ============================================================================================
     * SERVICES
     * ============================================================================================
     */

    /**
     * ServiceConnection for connecting to the audio service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service object is taken from the binder's serviceRef; the cast requires the
            // services to return a ServiceBinder.
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceConnected = true;

            // Update the UI.
            updateControls();

            // Like PLAYLIST_LOADED, a paused service on this playlist stops the blink.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }

            // A non-empty matching service playlist replaces ours, so index and state agree, and
            // the adapter switches to it. A non-matching non-empty one is left alone. An absent or
            // empty one receives ours.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.matches(currentPlaylist)) {
                        // Same playlist: use the one the service holds.

                        playlist = currentPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // No current playlist. Mark ours as the current one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // A specific autoplay track takes priority over the pending track-0 autoplay, and
                // both flags are cleared after one play.
                if (autoPlayTrack >= 0)
                {
                    // We started this activity, requesting autoplay for a specific track.

                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed whether or not a playlist exists yet.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname)
        {
            serviceConnected = false;
        }
    };

    /**
     * ServiceConnection for connecting to the Media Cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, then this activity's old cache file is
            // merged into it.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio216935_cache.dat");
            // Each connection starts a new sync task, so cached statuses match the files on disk
            // and the current playback.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio216935.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            trackInfoHelper = null;
        }
    };

    /* ============================================================================================
     * BLINKER
     * ============================================================================================
     */

    /**
     * BlinkController is a helper for time display in the control panel that blinks
     * when the service is stopped.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        // Each tick applies blinkVisible and then flips it; when the ticks run depends on
        // BlinkController.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;

                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);

                blinkVisible = (blinkVisible) ? false : true;
            }
        }
    });

    /**
     * Starts the control-panel timer blinking.
     */
    private void startBlink() {
        // Starts the ticking with the time visible; nothing happens before the time view is found.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the control-panel timer from blinking.
     */
    private void stopBlink() {
        // Stops the ticking and leaves the time visible, whatever state the last tick left.
        if (blinkHelper != null) {
            blinkHelper.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /* ============================================================================================
     * SIMPLE PLAYLIST
     * ============================================================================================
     */

    /**
     * Updates various user controls. Called when some data changes.
     */
    private void updateControls()
    {
        // Set up the seek bar.

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is looked up again on each call, because onStop clears it.
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The maximum is the service's duration, in the same units as the positions
                    // set as progress.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // is not cached yet, or no title or only the placeholder is shown.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }

                    int pos = audioService.getPosition();
                    String displayTime;

                    // A position of -1 means unknown, and shows as 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        displayTime = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        displayTime = "0:00";
                    }
                    setCurrentTimeText(displayTime);

                    int duration = audioService.getDuration();
                    displayTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";

                    setTotalTimeText(displayTime);

                    // While playing, progressRunnable is posted to run after one second and keeps
                    // rescheduling itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Set up feedback loop from seek bar to audio service.

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set by code has fromUser false and is
                        // ignored. The time text follows the drag even when no seek happens.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String displayTime = TimeFormatter.format(progress);

                            setCurrentTimeText(displayTime);
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // With no service, or another playlist playing, the controls reset, the title
                // shows the placeholder and the time blinks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                // Force the RecyclerView adapter to redraw to clear the currently playing row, if any.

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar()
    {
        // The seek bar is looked up if onStop cleared it; the time text resets either way.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Sets the text for the total time.
     */
    private void setTotalTimeText(String time)
    {
        // The view is looked up on first use; a layout without it is silently skipped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the text for the current time.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set the text that shows the now-playing text or title.
     */
    private void setTrackTitle(String text)
    {
        // Save the text locally in case we construct it from AudioService.
        statusText = text;

        // statusText updates even without a view, so the bundle and later checks still see the
        // latest text.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Runnable for updating progress as the current track plays.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // The runnable reschedules itself once per second while the service plays. It stops
            // when playback stops or onStop clears the seek bar.
            if (audioService != null && seekBar != null)
            {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    String displayTime = TimeFormatter.format(seekPosition);

                    setCurrentTimeText(displayTime);
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Shows the play or the pause button.
     *
     * @param playing true if playing, or false otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button appears only when playing and the service holds this playlist; exactly
        // one of the two buttons shows.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determine whether we're playing the playlist that we're viewing.
     */
    private boolean isPlayingThisPlaylist() {
        // Relies on Playlist.matches, so another instance with matching content also counts as
        // this playlist.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Applies the control colors, derived from the toolbar theme when no color is given.
     *
     * @param color The primary color, or -1 to use the theme's color.
     */
    private void applyThemeColors(int color)
    {
        // With -1, the toolbar theme's color is used when that theme resolves; otherwise
        // primaryColor keeps its earlier value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.themeColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        // secondaryColor starts as primaryColor and is replaced by the toolbar theme color when
        // that theme resolves, with primaryColor passed along.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.themeColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, title and times use primaryColor; the shuffle and repeat
        // indicators use secondaryColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Restore and return the previously chosen shuffle mode, if any.
     *
     * @return The shuffle mode
     */
    private Playlist.PlaybackMode loadShuffleMode()
    {
        // SEQUENTIAL is the default for a missing key, so null is returned only when getPrefs
        // returns null. A stored name that is not a PlaybackMode makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackMode mode = null;

        if (prefs != null) {
            String modeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaybackMode.SEQUENTIAL.name());
            mode = Playlist.PlaybackMode.valueOf(modeStr);
        }

        return mode;
    }

    /**
     * Update the shuffle on/off indicator in the UI.
     *
     * @param mode The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL and
        // any other mode set the shuffle drawable with the secondary tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            int color;

            // Set the image.
            switch (mode)
            {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Set the tint.
            shuffleButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the repeat mode on/off indicator in the UI.
     *
     * @param mode The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both tinted with the primary color by the final
        // call.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            int color;

            // Set the image.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            // Set the tint.
            repeatButton.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Restore and return the previously chosen repeat mode, if any.
     *
     * @return The repeat mode
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Same pattern as loadShuffleMode, with OFF as the default for a missing key.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        return mode;
    }

    /**
     * Returns the current shuffle mode from the saved preference, the playlist,
     * or the media service, in that order.
     */
    private Playlist.PlaybackMode currentShuffleMode()
    {
        // The playlist, service and SEQUENTIAL fallbacks apply only when loadShuffleMode returns
        // null, which happens when no preferences object is available.
        Playlist.PlaybackMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackMode;
            } else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            } else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Returns the current repeat mode from the saved preference, the playlist,
     * or the media service, in that order.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        // As with shuffle, the fallbacks apply only without a preferences object, ending with OFF.
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Sets the shuffle mode (off or on). Also displays a "shuffle is on/off" toast.
     *
     * @param mode (On or off)
     */
    private void setShuffleMode(Playlist.PlaybackMode mode, String message)
    {
        // Remember the new setting and update the player and UI.

        if (playlist != null) {
            // This playlist takes the mode and is shuffled at once when SHUFFLE is chosen.
            playlist.playbackMode = mode;

            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist mediaPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (mediaPlaylist != null) {
            mediaPlaylist.playbackMode = mode;

            // Only reshuffle if we haven't already.
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                // The service's playlist is reshuffled only when isIdentical does not report it
                // the same as ours, so the same order is not shuffled twice.
                if (playlist == null || !mediaPlaylist.isIdentical(playlist)) {
                    mediaPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so the new mode is stored before anything reads it
                // back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode. Also displays a "repeat is off/single track/all tracks" toast.
     *
     * @param mode (never/all/single)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Remember the new setting and update the player and UI.

        if (audioService != null) {
            // Unlike shuffle, the repeat mode goes to the service through setRepeatMode, not by
            // changing its playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Start playing and updating controls accordingly.
     *
     * @param index The index in an array to play.
     */
    private void playTrack(int index)
    {
        // Make it the current track in the playlist we're displaying.

        if (playlist != null) {
            // The index is set on the playlist before the item is read, so adapter rows and the
            // service agree on the current track.
            playlist.setCurrentIndex(index);
        }

        // Get information about the track.

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same index; with no adapter or no item, nothing
        // plays.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            // Update the service.

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio216935.this, audioService.getClass());

            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updateControls take the title from the service
            // again.
            trackTitleView = null;

            // If the service is not yet connected, the play intent is also used to bind, and
            // updating the controls is left to onServiceConnected.
            if (! serviceConnected) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or row 0 when none is fully visible.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, firstIndex);

                    if (playlist != null) {
                        // The playlist's player state and current index are stored with it.
                        editor.putString(PREFS_PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // Scrolls to the stored row, or row 0 if none was stored.
            int firstIndex = preferences.getInt(PREFS_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A fixed preferences file name, separate from the activity-private preferences that
        // saveListPosition uses.
        return getSharedPreferences("com.prirebex.gending.gamelan.jawa.terbaru.AudioActivity", MODE_PRIVATE);
    }

    /***** PLAYLIST UPDATE AND DOWNLOAD *****/

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist()
    {
        // The manager's current playlist is set to an empty playlist built here with this screen's
        // id and modes. The intent carries the resource array ids, so the manager builds the
        // tracks and then saves the result.
        Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio216935_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio216935.this);

        builder.id = "Audio216935/playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.name = getClass().getName();

        Audio216935_PlaylistManager.setCurrentPlaylist(builder.build());

        // Launch the intent service to get it.
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio216935_track_files);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio216935_track_titles);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio216935_track_descriptions);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio216935_track_types);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopProgress.
        startProgress();
    }

    /**
     * Sets up the adapter that will be used by the recycler view to show a list of songs.
     */
    private void setupAdapter()
    {
        // The adapter is created once; later calls only swap in the current playlist, and the list
        // then scrolls back to its saved row.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio216935.this, Audio216935.this, Audio216935.this, playlist,
                    R.layout.audio_list_row_audio216935);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Handle a pending autoplay request.

        if (playlist != null && audioService != null)
        {
            // An autoplay request plays only when the service is stopped, or paused on another
            // playlist; the index is cleared even when nothing plays.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending track-0 request, nothing remains to do.
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Makes the given playlist the audio service's playlist, keeping the current
     * track and playback state if the service is playing the same playlist.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        // The service gets the new playlist whenever it is bound, but the current track is aligned
        // only when the service already holds a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkIntegrity();

                // When sameAs reports the service's playlist differs from the current field,
                // alignment happens only if it matches the new one; otherwise the method returns
                // without touching the service.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's index does not point at the service's current item, that
                    // item is searched in the new playlist, first as an item and then by URI. For
                    // example, a track at 3 in the old list and 5 in the new one becomes index 5.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index not found in the new playlist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes on the service's playback state, so the rows show playing
                // or paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns true if the cache service has a file at the given cache path.
     */
    private boolean isCachedFile(String path)
    {
        // An empty or null path and an unbound cache service both count as not cached.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void savePlaylist()
    {
        // The playlist goes through the manager's static current playlist, not the intent; the
        // manager answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.action.SAVE", null, Audio216935.this, Audio216935_PlaylistManager.class);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        Audio216935_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load a saved playlist, updating metadata if requested.
     *
     * @param tooOld How old the playlist can be before we get a fresh copy.
     */
    private void loadPlaylist(long tooOld)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit is in
        // milliseconds.
        Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.action.LOAD", null, Audio216935.this, Audio216935_PlaylistManager.class);

        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", tooOld);
        startService(intent);
    }

    /**
     * Builds the now-playing string from the title, artist, album and year,
     * adding the URL for podcasts.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Artist, album and year go in parentheses after the title, separated by commas, and the
        // URI is added for remote items. With no title, the URI is used alone. Any result is
        // wrapped in the listening_to string, and an empty one stays empty.
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album  = audioItem.album;
                String year   = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album != null && album.length() > 0);
                boolean hasYear   = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    // Just the title.
                    nowPlaying = title;
                }

                // For podcasts, include the URL.

                if (audioItem.isRemote()) {
                    String url = audioItem.uri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += url;
                }
            }
            else {
                // No track info -- return the URL.
                nowPlaying = audioItem.uri;
                // A missing URI leaves the text empty, so the caller's fallback applies.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = "";
                }
            }
        }
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return nowPlaying;
    }

    /***** ENSURE STORAGE *****/

    /**
     * Ensures that we can write to external storage.
     *
     * @param type  One of the request codes (SETUP_RINGTONE_REQUEST, SETUP_NOTIFICATION_REQUEST, SETUP_ALARM_REQUEST).
     * @param index Index of the playlist entry.
     */
    private void ensureStoragePermission(int type, int index)
    {
        // The request is recorded first, so the rationale dialog and onRequestPermissionsResult
        // know which sound and track to set.
        permissionRequestType = type;
        permissionRequestIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Get permission if needed.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type becomes the request code, which
                                        // onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio216935.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the request type.
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audio216935.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Ready to roll.
            int ringtoneType;

            // With permission already granted, the sound is set at once and the pending request is
            // cleared.
            switch (type) {
                case SETUP_RINGTONE_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, ringtoneType);
                    break;

                case SETUP_NOTIFICATION_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, ringtoneType);
                    break;

                case SETUP_ALARM_REQUEST:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, ringtoneType);
                    break;

                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestIndex = -1;
        }
    }

    /**
     * Tries to set the specified sound type to the file in the given track index.
     *
     * @param index Index of track to set as sound.
     * @param type  One of the RingtoneManager types.
     */
    private void setAsSound(int index, int type)
    {
        // Sanity check.

        if (!isExternalStorageMounted()) {
            // Checked first; without mounted external storage, the sound cannot be set and a toast
            // names the sound type.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));

            Toast.makeText(Audio216935.this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            // An invalid index yields null and shows the could-not-get-item toast.
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (audioItem != null)
            {
                // Don't allow live streams.

                if (audioItem.type.isLiveStream()) {
                    String errorMessage = getString(R.string.unable_to_set_live_stream, soundTypeName(type));

                    Toast.makeText(Audio216935.this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio216935.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService does the work; its result comes back as a RINGTONE_SET or
                // ERROR broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(Audio216935.this, SetRingtoneService.class);

                intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else {
                Toast.makeText(Audio216935.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio216935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the localized name of the sound type, defined in RingtoneManager.
     *
     * @param type One of the sound type constants in RingtoneManager.
     * @return (String) the localized name.
     */
    private String soundTypeName(int type) {
        String name;

        // Maps the three RingtoneManager types to localized names and throws
        // IllegalArgumentException for any other value.
        switch (type) {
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
                // Can't happen, so force a crash.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Is external storage mounted?
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; read-only and other states are treated as
        // unavailable.
        String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Is this a telephony device?
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A device counts as telephony-capable when its phone type is not PHONE_TYPE_NONE; a
        // missing TelephonyManager also counts as capable.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static String getEventKey() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }
}
