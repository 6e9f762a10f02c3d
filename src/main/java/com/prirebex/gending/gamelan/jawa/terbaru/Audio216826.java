/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and hands playback to
 * AudioService. A fixed playlist is built straight from the track resource arrays. An expandable
 * one is loaded from, or expanded into, a JSON file by Audio216826_PlaylistManager, which runs as
 * a service. Both services are bound in onStart and released in onStop. The manager's results and
 * the player's state, position, title and error updates arrive as local broadcasts. The inner
 * receivers copy these into the shared playlist field, the adapter, the seek bar and the time and
 * title views. Shuffle and repeat choices live in a private preferences file and are put back onto
 * every playlist that arrives, while a background CacheSyncTask brings cache item states in line
 * with files on disk once the cache service connects.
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
 * Plays the tracks of this activity's playlist through AudioService and shows
 * the player controls, the track list and track information.
 */
public class Audio216826
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuCreator,
        PlaylistAdapter.ItemClickListener
{
    private static boolean sEnabled = true;
    /**
     * Static, so one helper serves every instance of this screen; checkNavigation passes it this
     * activity and the string "none".
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    // Receiver to get playing status and progress from the playback service.
    private AudioServiceReceiver audioReceiver;

    /**
     * Receiver to get status information from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Picks a branch by the action string, and each handled branch returns, so at most one
         * runs per broadcast. The loaded and expanded branches both replace the playlist with the
         * manager's current one but keep the user's shuffle and repeat choices. Only the loaded
         * branch also saves the playlist and refreshes the playback controls. Only the expanded
         * branch collapses the refresh spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Ends up true only when the service is bound and holds either no playlist or one that
            // matches this screen's playlist; in that case the new playlist is pushed into the
            // service below.
            boolean serviceWillPlayTrack = true;
            final String action = intent.getAction();
            if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Compares against the playlist this screen held before it is replaced below. For
                // example, a service playing another screen's playlist makes matches return false,
                // so the flag turns false and that playback is left alone.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    serviceWillPlayTrack = false;
                }

                // Get the current playlist options set by the user.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Like the repeat mode on the line above, this is read before the playlist field
                // changes, because both getters fall back on the current playlist's value when no
                // preferences object is available.
                Playlist.PlaybackMode savedShuffleMode = getShuffleMode();

                // The manager hands over its result through a static slot. A null result means
                // nothing below runs and the branch just returns.
                Playlist newPlaylist = Audio216826_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The modes stored in the loaded playlist are overwritten with the user's
                    // choices, so the file cannot change what the shuffle and repeat buttons show.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackMode = savedShuffleMode;
                    // Gives the bound service the new playlist and keeps the track it is on when
                    // the service's playlist matches; it does nothing while audioService is null.
                    updateServicePlaylist(playlist);

                    // Creates the adapter on first use or swaps in the new playlist, and may start
                    // an autoplay that was waiting for a playlist.
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the playlist back through the manager, so the user's modes that were
                    // just applied end up in the saved file as well.
                    savePlaylist();
                    // audioService is known to be non-null here, because the flag is cleared
                    // whenever it is null.
                    if (serviceWillPlayTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Reruns the controls refresh now that isPlayingPlaylist may give a different
                    // answer for the new playlist.
                    updatePlaybackUi();

                    // A paused track of this playlist starts the blinker, whose runnable toggles
                    // the current time view, as the state receiver does on Paused.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // The manager could not provide a stored playlist, so the tracks are rebuilt from the
            // resource arrays through the EXPAND action.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same replacement as the loaded branch, minus the save and the playback refresh;
            // expandPlaylist already asked the manager to save after expanding.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    serviceWillPlayTrack = false;
                }

                // Get the current playlist options set by the user.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.PlaybackMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio216826_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Replaces this screen's playlist object; the adapter is pointed at it by
                    // refreshAdapter a few lines below.
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.playbackMode = savedShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only reached with a bound service, for the same reason as in the loaded
                    // branch.
                    if (serviceWillPlayTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the spinner that
                // expandPlaylist started is collapsed in either case.
                stopRefreshIndicator();

                return;
            }

            // A finished save needs no change on this screen.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            // The status extra carries a PlaylistStatus constant name; a missing extra is skipped,
            // and a name that is not a constant makes valueOf throw IllegalArgumentException.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusString = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Converts the name back to the enum so the switch below can react to the
                    // specific failure.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // A failed expansion has to collapse the spinner, because the expanded
                        // broadcast that would normally stop it will not come.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver to get status information from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ring tone service's result and
     * error actions; neither branch changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Display state and position of current track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Returns at once unless this screen's playlist is the one loaded in the service, so
         * another screen's playback never moves this seek bar or title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // This gate runs before the action is even looked at, so it applies to every action
            // handled below.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.STATE");
                intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                // The state extra holds a PlaybackState constant name. A missing extra makes
                // valueOf throw NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // While the next track loads, the pause button shows, blinking stops so the
                    // zeroed time stays visible, and the bar and time are reset.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar field may be null here because onStop clears it, so it is
                    // looked up again before being reset.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If the title shows anything other than the no-track text, it is blanked;
                        // the no-track text itself is left in place.
                        final boolean trackLoaded = (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track));
                        if (trackLoaded)
                        {
                            setTrackTitleText("");
                        }
                        break;

                    // updatePlaybackUi copies the new duration and position from the service and
                    // schedules progressUpdater, which keeps the bar moving once a second.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A paused track keeps the play button visible and blinks the current time
                    // view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every handled state change rebinds all list rows.
                final RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Moves the bar and time text to the position the service reports; the extra defaults
            // to 0 when missing.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Uses the same units as getDuration, which set the bar's maximum in
                    // updatePlaybackUi, so the value can be passed straight to setProgress.
                    final int position = intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Null or empty text shows the no-track string. While the service is stopped, a real
            // title is blanked if something other than no-track is already shown, matching the
            // Stopped branch.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.NOW_PLAYING_TEXT");
                // An empty string counts as no title, so the no-track string is shown for both
                // null and empty text.
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = getString(R.string.no_track);
                }
                else
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        final boolean trackLoaded = (statusText != null) &&
                                !statusText.equals(getString(R.string.no_track));
                        if (trackLoaded)
                        {
                            trackTitle = "";
                        }
                    }

                setTrackTitleText(trackTitle);
                return;
            }

            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // The error message replaces the title. Because setTrackTitleText also stores it in
            // statusText, a later Stopped state blanks it like any other title.
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Reconciles cache item states with the cached files and with the player's current track on a
     * background thread. It is created and started each time the cache service connects and is
     * cancelled in onStop. The activity field must be set before execute, because doInBackground
     * reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio216826 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Brings the state of each cache item in line with the cached files
         * and with the track the player is on.
         */
        @Override
        protected final Object doInBackground(final Object[] objects)
        {
            // Reads the playlist and the service into locals once, so a reassignment on the main
            // thread does not switch the playlist halfway through the walk; the objects themselves
            // are still shared with the main thread.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Becomes true whenever any item state is changed; it is returned and decides whether
            // onPostExecute redraws the list.
            boolean refreshAdapter = false;
            if ((playlist != null) && (activity.cacheService != null))
            {
                // With keepCachedFiles off, no file check is made and isUriCached stays false
                // below. So every pinned item has its flag cleared and every DOWNLOADED item drops
                // to NONE.
                boolean checkSpace = CacheSettings.keepCachedFiles();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

                // With a bound player, the loop also moves play states (queued, playing, paused,
                // stopped). Without one, the else branch below only reconciles file-backed states.
                if (audioService != null)
                {
                    // Tracks from a different playlist never count as playing: nowPlayingItem
                    // becomes AudioItem.empty(), and the play-state branches below also test
                    // areTracksFromSamePlaylist.
                    boolean areTracksFromSamePlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem nowPlayingItem = (areTracksFromSamePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // isCancelled is checked on every step, so cancel in onStop ends the walk at
                    // the next track instead of finishing the whole list.
                    for (int i = 0; (i < trackCount) && (!this.isCancelled()); i++)
                    {
                        // Null entries are skipped rather than stopping the loop.
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;

                            boolean trackIsNowPlaying = track.isSameTrack(nowPlayingItem);

                            // Items the cache service does not know about skip the file checks,
                            // but can still get a play state further down.
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A pinned item keeps its flag only while its cached file is
                                // confirmed to exist; otherwise the flag is cleared and the list
                                // is marked for redraw.
                                if (item.pinned) // This is a persisted item.
                                {
                                    boolean isUriCached = false;

                                    if (checkSpace && (activity.cacheService != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0))
                                    {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        isUriCached = file.exists();
                                    }

                                    // The list redraw is requested only when the flag is cleared,
                                    // not when a confirmed file leaves it as it was.
                                    if (!isUriCached)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refreshAdapter = true;
                                    }
                                }

                                else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A downloaded, unpinned item gets its flag set when its file
                                    // exists and drops to status NONE when it does not; either way
                                    // the list is redrawn.
                                    boolean isUriCached = false;
                                    if ( checkSpace && (activity.cacheService != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0))
                                    {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        isUriCached = file.exists();
                                    }

                                    // Setting the flag here turns a confirmed download into the
                                    // same state as a pinned item for the next pass.
                                    if (isUriCached)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    refreshAdapter = true;
                                }

                                CacheItem.CacheItemStatus itemStatus = item.status;
                                // itemStatus comes from the item object read before the changes
                                // above. Queued items are handed to the download queue only when
                                // auto-download is on, and never for live streams or tracks that
                                // are not streamable.
                                if (startDownloads  && (itemStatus == CacheItem.CacheItemStatus.QUEUED))
                                {
                                    if (track.isStreamable() && (!track.type.isLiveStream()))
                                    {
                                        activity.cacheService.enqueueDownload(track.uri);
                                    }
                                }
                                else
                                if ((itemStatus == CacheItem.CacheItemStatus.PLAYING) ||
                                        (itemStatus == CacheItem.CacheItemStatus.STREAMING))
                                {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is switched to STOPPED, which clears
                                    // leftover play markers from earlier sessions.
                                    if (!areTracksFromSamePlaylist || !trackIsNowPlaying)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }

                            // Then the current track's status is set from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused. A stopped
                            // service changes nothing here.
                            if (areTracksFromSamePlaylist)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (trackIsNowPlaying)
                                    {
                                        // isStreaming picks which of the two playing states the
                                        // row shows.
                                        CacheItem.CacheItemStatus status = (audioService.isStreaming()) ?
                                                CacheItem.CacheItemStatus.STREAMING :
                                                CacheItem.CacheItemStatus.PLAYING;
                                        activity.cacheService.setItemStatus(uri, status);
                                        refreshAdapter = true;
                                    }
                                }
                                else
                                if (audioService.isPaused())
                                {
                                    // The paused track is marked PAUSED so its row shows the
                                    // pause.
                                    if (trackIsNowPlaying)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                        refreshAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Service-less pass: the same pinned and downloaded file checks as above, with
                    // no queue or play-state changes.
                    int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && (!this.isCancelled()); i++)
                    {
                        AudioItem track = playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.pinned) // This is a persisted item.
                                {
                                    boolean isUriCached = false;
                                    if (checkSpace && (activity.cacheService != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0))
                                    {
                                        File file = new File(activity.cacheService.getFilePath(item.fileName));
                                        isUriCached = file.exists();
                                    }

                                    if (!isUriCached)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        refreshAdapter = true;
                                    }
                                }
                                else // Regular and unreferenced item.
                                if (item.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean isUriCached = false;
                                    if (checkSpace && (activity.cacheService != null) &&
                                            (item.fileName != null) && (item.fileName.length() > 0))
                                    {
                                            File file = new File(activity.cacheService.getFilePath(item.fileName));
                                            isUriCached = file.exists();
                                        }

                                    if (isUriCached)
                                    {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed into a Boolean for onPostExecute.
            return refreshAdapter;
        }

        @Override
        protected final void onPostExecute(Object object)
        {
            // doInBackground returns a boxed boolean on every path, so this cast holds for every
            // result.
            Boolean changeFlag = (Boolean) object;
            if (this.isCancelled())
            {
                return;
            }

            // The list is redrawn only when something changed and the activity still has its
            // RecyclerView.
            if (changeFlag && (activity.recycler != null))
            {
                final RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Select the file cache service.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Bound in onStart and unbound in onStop on every visit. Each connection starts a fresh
     * CacheSyncTask, so cache states are reconciled every time the screen becomes visible.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service object out of the binder's serviceRef and keeps it in cacheService
            // for the sync task and the context menu actions.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects "audio_cache.dat" before calling mergeAndDelete with this screen's own cache
            // file name. Both calls come before the sync task reads any item, so the task works on
            // the result of both.
            cacheService.selectCacheFile("audio_cache.dat");

            cacheService.mergeAndDelete("Audio216826_cache.dat");
            // A new task is needed because an AsyncTask can execute only once; the cacheTask field
            // lets onStop cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio216826.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its reference here, so code that checks it for null still sees
            // the old service object.
            cacheBound = false;
            playlistHelper = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheTask;
    int activityIndex = -1;

    /**
     * Inflated by onCreateDialog for dialog 2. It is read by onPrepareDialog to fill the sections
     * and by onSaveInstanceState to read the description scroll.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfoDialog until the info dialog's OK button or cancel. It is saved
     * across recreation and, together with a pending item, makes onCreate reload the playlist with
     * no age limit.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's scroll view. It is reset to 0 for each new item, saved
     * only while the dialog shows, and applied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The title and the other info texts below are what dialog 2 shows. fillTrackInfo sets artist,
     * album and year to empty strings on every call, so their rows show only when a saved state
     * brings back non-empty values.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when the dialog
     * opens or the fetch is cancelled, and saved so a recreated activity can fetch it again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; it is cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoLoader;
    /**
     * Volatile so a write from another thread is seen here. It is saved and restored with the
     * instance state, and isNewHtml skips the stream fetch for a URI equal to it.
     */
    volatile String lastBadHtml;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the manager must load or expand. It
     * controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only after playerConnection connects; onDestroy clears it, and most actions check
     * it before talking to the player.
     */
    private AudioService audioService;
    /**
     * Null until the options menu is built, or when the refresh item is removed; the spinner
     * methods test it before touching the action view.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    private AudioCacheController playlistHelper;

    /**
     * The seek bar and the views below are looked up lazily and cached. onStop clears the seek bar
     * and title fields, so the next lookup finds the views of the current layout.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitleText. Several branches compare it with the no-track string
     * to tell whether a real title or message is shown.
     */
    private String statusText;

    /**
     * With pendingItemIndex, carries a sound request across permission prompts: 1 ringtone, 2
     * notification, 3 alarm, and -1 for none. Every way out of a prompt resets both to -1.
     */
    private int pendingRequest = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is reused, so quick toggles of shuffle or repeat replace the text shown instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    /**
     * applyThemeColors may replace this and activeTintColor; onCreate calls it once with -1.
     */
    private int tintColor = -536870913;
    private int activeTintColor = -536870913;

    /**
     * Tracks whether playerConnection is connected; playTrack uses it to decide whether it must
     * bind again.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is started; it keeps setupPlayer from binding twice and tells onStop whether
     * the player must be unbound.
     */
    private boolean bindRequested = false;
    /**
     * These feature flags decide which context and options menu entries appear and whether the
     * chosen ones run; nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blinker tick, so the current time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    private int bgColor;

    private boolean configChanging;

    /**
     * Created with the activity on the main thread, so runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once,
     * by whichever of onServiceConnected and refreshAdapter runs first with both the playlist and
     * the service present.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Called on the main thread once the bind from setupPlayer or playTrack completes. It may
        // arrive before or after the playlist, which is why both this method and refreshAdapter
        // handle autoplay.
        @Override
        public void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
            /*
             * Initialize the service.
             */
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The flag is set before updatePlaybackUi, so the controls see a bound service.
            serviceBound = true;
            updatePlaybackUi();

            if ((audioService != null) && (isPlayingPlaylist()))
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            /*
             * Update the audio service playlist.
             */
            if ((playlist != null) && (audioService != null))
            {
                // If the service already holds a non-empty playlist that matches, this screen
                // adopts that object, so both sides share its current index and order. A non-empty
                // playlist that does not match is left as it is.
                Playlist sharedPlaylist = audioService.getPlaylist();
                if ((sharedPlaylist != null) && (sharedPlaylist.size() != 0))
                {
                    // Adopting the service's copy also hands its current index to the adapter, so
                    // the list highlights the track the service is on.
                    if (playlist.matches(sharedPlaylist))
                    {
                        playlist = sharedPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                }
                else
                /*
                 * No playlist in the service, so pass it the user's.
                 */
                {
                    // The service holds no playlist, or an empty one, so this screen's playlist
                    // becomes the service's without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent takes precedence over the generic
                // first-track autoplay. playTrack pushes this screen's playlist into the service,
                // even when the service's playlist did not match.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are redrawn because getShuffleMode and getRepeatMode can now fall back on
            // the service when neither preferences nor a playlist give a mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // bindRequested stays set, so setupPlayer will not bind again until onStop resets it.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current time view between visible and invisible; stopBlinking stops the
     * controller and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself on the seek bar every 1000 ms while the service reports playing, so the chain
     * ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int currentPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar is still given
                    // that value, and the time text shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Checked after the update, so a track that ended during this tick gets no
                    // further updates.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it records
     * the request in startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefreshIndicator()
    {
        boolean needsReadyNotify = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsReadyNotify = false;
        }
        startProgressWhenReady = needsReadyNotify;
    }

    /**
     * Also clears a recorded request, so a menu built later does not start a spinner for work that
     * has already finished.
     */
    private void stopRefreshIndicator()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. Only when this screen's playlist is loaded in the
     * service does it enable the bar and copy duration, position and title from the service.
     * Otherwise it disables and zeroes the controls, shows the no-track text and stops blinking.
     * For example, a duration of 185000 and a position of 60000 set the bar's max and progress to
     * those numbers, and TimeFormatter turns them into the two time texts.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A title other than the no-track text is kept, so a message set by the error
                    // broadcast is not overwritten here.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet, which is shown as 0 and 0:00.
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00 instead of formatting -1.
                    final int totalTime = audioService.getDuration();
                    final String totalTimeText = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(totalTimeText);

                    // Starts the once-a-second refresh only while playing; a paused track keeps
                    // its last position.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call and replaces the previous one on
                // the same bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        // Only drags by the user seek. The service is asked to seek only while it
                        // still holds this playlist, but the time text follows the drag either
                        // way.
                        if (fromUser && (audioService != null))
                        {
                            // If this player has never been started, *do not* start it.
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Another screen's playlist, or no service: the bar stays disabled so dragging
                // cannot seek someone else's track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // Rows are rebound so they stop showing play markers from a playlist that is no
                // longer loaded.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static slot and then starts the SAVE action
     * with the JSON file name. The slot is filled before the service is started, so the playlist
     * is in place by the time the intent is delivered.
     */
    private void savePlaylist()
    {
        final Intent saveIntent = new Intent(
                "com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.SAVE",
                null,
                this,
                Audio216826_PlaylistManager.class);
        saveIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME",
                "Audio216826_playlist.json");

        // The static slot is shared, so this also replaces whatever playlist the manager held
        // before.
        Audio216826_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Does nothing without the time view, so the blinker is left running until a view exists to
     * make visible again.
     */
    private void stopBlinking()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three extras are non-empty, adds
     * the URI for remote items, and wraps the result in the listening_to string. For example,
     * title "Song", artist "Band", no album and year "1990" give "Song (Band, 1990)". Without a
     * title the URI is used alone, and with neither an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String artistAlbumText = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                artistAlbumText = title;

                String albumArtist = item.artist;

                String albumTitle = item.album;
                String albumYear = item.year;

                boolean hasAlbumArtist = (albumArtist != null) && (albumArtist.length() > 0);
                boolean hasAlbumTitle = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasAlbumYear = (albumYear != null) && (albumYear.length() > 0);
                // The parentheses appear only when at least one of the three extras is present,
                // and commas go only between the parts that are present.
                if (hasAlbumArtist || hasAlbumTitle || hasAlbumYear)
                {
                    artistAlbumText += " (";
                    // The artist leads when present; otherwise the album or the year opens the
                    // parentheses without a leading comma.
                    if (hasAlbumArtist)
                    {
                        artistAlbumText += albumArtist;
                        if (hasAlbumTitle)
                        {
                            artistAlbumText += ", " + albumTitle;
                        }

                        if (hasAlbumYear)
                        {
                            artistAlbumText += ", " + albumYear;
                        }
                    }
                    else
                    {
                        if (hasAlbumTitle)
                        {
                            artistAlbumText += albumTitle;

                            if (hasAlbumYear)
                            {
                                artistAlbumText += ", " + albumYear;
                            }
                        }
                        else
                        {
                            if (hasAlbumYear)
                            {
                                artistAlbumText += albumYear;
                            }
                        }
                    }

                    artistAlbumText += ")";
                }

                // A remote item also gets its URI after a space, so shared text points at the
                // stream. This runs only for items that have a title.
                if (item.isRemote())
                {
                    if (artistAlbumText.length() > 0)
                    {
                        artistAlbumText += " ";
                    }
                    artistAlbumText += item.uri;
                }
            }
            else
            {
                // A title-less item falls back to its URI, without the parentheses or the remote
                // suffix.
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    artistAlbumText = item.uri;
                }
            }
        }

        // An empty result is returned as "" rather than the formatted string, so callers can test
        // its length and use a fallback.
        return (artistAlbumText.length() > 0) ? getString(R.string.listening_to, artistAlbumText) : "";
    }

    /**
     * Starts the manager's LOAD action for the playlist JSON file. The receiver registered in
     * onStart handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent loadIntent = new Intent(
                "com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.LOAD",
                null,
                this,
                Audio216826_PlaylistManager.class);

        loadIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME",
                "Audio216826_playlist.json");

        // The age is in milliseconds: onCreate passes 0 when a track info dialog is shown or
        // pending and a day otherwise, and onRestart passes a day.
        loadIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAge);

        startService(loadIntent);
    }

    /**
     * With stream metadata present, the title gets the current song as a paragraph of its own, and
     * a status block lists online state, current and unique listeners, peak, maximum and bitrate.
     * Otherwise only the item title is used and that block is empty. Artist, album and year are
     * cleared on every call, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcastText;
        if ((metadata != null) && (metadata != StreamMetadata.empty()))
        {
            final String lineSeparator = System.getProperty("line.separator");
            // For example, item title "Radio" and song "Tune" give "Radio", an empty line, then
            // "Tune"; an empty song title leaves just "Radio".
            if (metadata.getSongTitle().length() > 0)
            {
                this.trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            else
            {
                this.trackTitle = item.title;
            }
            // Any non-zero status selects the online string; 0 selects the offline one. The block
            // holds five lines joined with the system line separator.
            shoutcastText =
                    getString((metadata.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
        }
        else
        {
            this.trackTitle = item.title;
            shoutcastText = "";
        }
        this.trackShoutcast = shoutcastText;
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";

        this.trackDescription = item.description;
    }

    /**
     * Clears the loader state at once and posts the dialog swap to the main handler. There,
     * progress dialog 3 is removed and info dialog 2 is filled and shown with its scroll reset to
     * the top.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata)
    {
        infoLoader = null;
        pendingItem = null;
        // handler is a final field set at construction, so the post goes through.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog destroys the progress dialog instead of only hiding it, so the
                    // next showDialog(3) builds a fresh one and prepares a new fetch.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // The scroll resets for a new item; only a restored state brings back an
                    // earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Gives the service a new playlist object without losing the track it is on. When the
     * service's playlist is a different object but matches the new one, the service's current
     * track is looked up in the new playlist, first by reference and then by URI. The index found
     * becomes current there. The service's playback state is copied over before the swap.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.checkIntegrity();
                /*
                 * If the service's playlist is another one, look for the now playing
                 * track in the new playlist so the position in the track is kept.
                 */
                if (!currentPlaylist.sameAs(playlist))
                {
                    // A non-matching playlist belongs to other playback, so the service is left
                    // untouched and nothing is set.
                    if (!currentPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. For example, index 4 whose item is the current item gives 4
                    // directly.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        /*
                         * Check for a now playing item by object reference first
                         */
                        if (nowPlaying != null)
                        {
                            // Otherwise the item is searched for. For example, an item found
                            // nowhere by reference but whose URI sits at index 2 of the new list
                            // makes 2 current.
                            trackIndex = newPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1)
                            {
                                /*
                                 * Now playing item may have been copied, so
                                 * compare the uri's.
                                 */
                                trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // -1, or any index outside the new list, leaves the new playlist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the player state into the new object, so code reading playerState, such
                // as saveListPosition, stays correct after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service has no playlist or the playlists match; startPosition is
            // set to 0 after the swap.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in activeTintColor and SHUFFLE in tintColor, so the two
     * modes differ only by color. Any other mode gets activeTintColor and returns early.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode shuffleMode)
    {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = activeTintColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = tintColor;
                    break;
                }

                default:
                {
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in activeTintColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in tintColor. The final setColorFilter call decides the
     * color the icon keeps.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = activeTintColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(
                           R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.resolveColor(
                            this,
                            R.attr.colorPrimary));
                    color = tintColor;
                    break;
                }

                default:
                {
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(activeTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Preferences win. The playlist's mode and then the service's are consulted only when
     * loadShuffleMode returns null, which happens only when getAudioPrefs returns null. With
     * nothing stored, loadShuffleMode returns SEQUENTIAL.
     */
    private Playlist.PlaybackMode getShuffleMode()
    {
        Playlist.PlaybackMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playbackMode;
            }
            else
            if (audioService != null)
            {
                mode = audioService.getPlaybackMode();
            }
            else
            {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Private file holding PLAYLIST_MODE and REPEAT_MODE as enum constant names; the list position
     * is stored separately through getPreferences.
     */
    private SharedPreferences getAudioPrefs()
    {
        return this.getSharedPreferences(
                "com.prirebex.gending.gamelan.jawa.terbaru.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
     * stores the mode and shows the optional toast. Turning shuffle on reshuffles this playlist,
     * and reshuffles the service's too unless isIdentical reports it the same as this one.
     */
    private void setShuffleMode(final Playlist.PlaybackMode shuffleMode, final String text)
    {
        if (playlist != null)
        {
            playlist.playbackMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingPlaylist != null)
        {
            playingPlaylist.playbackMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE)
            {
                // Skipping the second shuffle when the two playlists are identical keeps the one
                // shuffle above from being undone by another.
                if (!((playlist != null) && playingPlaylist.isIdentical(playlist)))
                {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes at once, so a getShuffleMode call right after this sees the new
                // value.
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    /**
     * Pushes the mode to the service through its setter and to this screen's playlist through its
     * field, then updates the icon, stores the mode and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        final SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0))
        {
            showToast(text);
        }
    }

    /**
     * Falls back to OFF when nothing is stored. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            String prefValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored value is a constant name written by setRepeatMode.
            mode = Playlist.RepeatMode.valueOf(prefValue);
        }
        return mode;
    }

    private Playlist.PlaybackMode loadShuffleMode()
    {
        Playlist.PlaybackMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            String prefValue = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
            mode = Playlist.PlaybackMode.valueOf(prefValue);
        }
        return mode;
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition()
    {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible, for example on an empty
     * list, NO_POSITION is stored as 0. The player state name and current track index are added
     * only when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is replaced by 0 so restoreListPosition never scrolls to a negative
            // index.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist matches this one; most
     * reactions to the service are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install, so this returns true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the request so the permission callbacks can finish it. With storage permission
     * already granted, the sound is set right away and the pending pair is cleared. Otherwise the
     * permission is requested, first through an explanation dialog when the platform says a
     * rationale should be shown.
     */
    private void setSoundWithPermission(final int requestCode, final int itemIndex)
    {
        pendingRequest = requestCode;
        pendingItemIndex = itemIndex;
        final int granted = PackageManager.PERMISSION_GRANTED;
        final int permissionCheck =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only WRITE_EXTERNAL_STORAGE is checked here; write-settings permission was handled
        // before this call.
        if (permissionCheck != granted)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The stored request code is passed as the permission request
                                // code, so onRequestPermissionsResult can map the answer back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(
                                    Audio216826.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequest);
                                break;
                            }

                            // Declining or dismissing the explanation drops the request, so a
                            // later permission result cannot act on a stale item index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Back or an outside tap cancels the dialog without a button press, which this
                // listener covers.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(
                        message,
                        listener,
                        cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other code does nothing.
            switch (requestCode)
            {
                case 1:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            // Cleared after the direct path, as the permission callbacks do after theirs.
            pendingRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need for write-settings permission. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult rechecks the permission and
     * resumes with the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex)
    {
        pendingRequest = requestCode;
        pendingItemIndex = itemIndex;

        final String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // startActivityForResult is used so the return from the settings screen
                        // reaches onActivityResult with code 50.
                        final Intent modifyAudioSettingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        modifyAudioSettingsIntent.setData(Uri.parse("package:com.prirebex.gending.gamelan.jawa.terbaru"));
                        startActivityForResult(modifyAudioSettingsIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(
                message,
                listener,
                cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; cancel goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(
            final String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Only one of play and pause is visible at a time. Pause shows only when the caller reports
     * playing and this screen's playlist is in the service. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        final boolean aboutToPlay = isPlaying && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (aboutToPlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (aboutToPlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between fetching stream metadata and opening the info dialog with empty metadata.
     */
    private boolean isNewHtml(String uri)
    {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Create and bind an intent to the AudioService service.
     */
    private void setupPlayer()
    {
        // The player type preference is read on every call, even when no bind happens.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            // bindRequested stays set until onStop unbinds, so repeated calls while a bind is in
            // progress or already done start no second bind.
            if (!bindRequested)
            {
                bindRequested = true;
                final Intent startIntent = new Intent(
                        "com.prirebex.gending.gamelan.jawa.terbaru.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                startIntent.putExtra(
                        "com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE",
                        0);
                // BIND_AUTO_CREATE creates the service if needed; the START intent with player
                // type 0 is what the service receives with the bind.
                bindService(
                        startIntent,
                        playerConnection,
                        BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * -1 means the tint comes from the toolbar theme; any other value is used as given.
     * activeTintColor then comes from the theme with tintColor as the second argument. Play,
     * pause, previous, next and the texts get tintColor, while shuffle and repeat get
     * activeTintColor.
     */
    private void applyThemeColors(final int tintColor)
    {
        if (tintColor == -1)
        {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.tintColor = ThemeUtils.themeColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.tintColor = tintColor;
        }
        // Set here first, so activeTintColor equals tintColor when no toolbar theme is defined.
        activeTintColor = this.tintColor;

        // Resolved a second time because the first lookup runs only in the -1 case.
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.activeTintColor = ThemeUtils.themeColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.tintColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.tintColor);
        }

        final TextView currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.tintColor);
        }

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(this.activeTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(this.tintColor);
        }
    }

    /**
     * Null or empty text shows nothing. The single toast is created on first use and has its text
     * replaced afterwards.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three listed.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        final int stringResource;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                stringResource = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringResource = R.string.ringtone;
                break;

            default:
                // Thrown for a type none of the cases cover.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResource);
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a device
     * without a phone, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for ringtones the device has a phone. The first failing
     * check shows a long toast. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the ringtone type.
     */
    private void startSetRingtone(final int itemIndex, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(itemIndex)) ?
                        playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone; only the ringtone type is refused.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The playlist folder is sent along with the item.
                            final Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(
                    this,
                    message,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitleText(String trackTitle)
    {
        // statusText is updated even when the view is missing, so no-track comparisons and
        // onSaveInstanceState still see the latest text.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Same lazy lookup and caching as setTrackTitleText; the time is simply not shown when the
     * view is absent.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or missing storage returns false.
     */
    private static boolean isExternalStorageMounted()
    {
       return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Makes trackIndex current in the playlist. Then, if the adapter has an item there and
     * audioService is set, it pushes the playlist to the service and starts the play action with
     * TRACK_INDEX. If the connection has dropped while audioService is still set, the same intent
     * is used to bind again, and the controls refresh waits for onServiceConnected.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the playlist, so an index outside the
        // adapter gives no item and no playback.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra(
                    "com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX",
                    trackIndex);

            startService(intent);

            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            // Returning here skips updatePlaybackUi until the new connection calls it.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(
                        intent,
                        playerConnection,
                        BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Dialog 2 is the track info dialog and 3 the progress dialog shown while metadata loads. For
     * 2, each section (artist, album, year, stream status, description) shows its heading, rule
     * and text only when its field is non-empty. For 3, preparing the dialog starts the fetch,
     * which ends in showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    String text = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (scHeadingView != null)
                    {
                        scHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (scLineView != null)
                    {
                        scLineView.setVisibility(View.VISIBLE);
                    }
                    if (scView != null)
                    {
                        scView.setText(trackShoutcast);
                        scView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (scHeadingView != null)
                    {
                        scHeadingView.setVisibility(View.GONE);
                    }
                    if (scLineView != null)
                    {
                        scLineView.setVisibility(View.GONE);
                    }
                    if (scView != null)
                    {
                        scView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its content;
                        // scrolling before layout would have nothing to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == 3)
        {
            // The item is read before the field is reassigned below, so a fetch started here
            // cannot be confused with a later one.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams fetch stream metadata unless their URI equals lastBadHtml, in
                    // which case the dialog opens at once with empty metadata.
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;
                        Audio216826Closure16 streamListener = new Audio216826Closure16(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        infoLoader = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Shows the info dialog with StreamMetadata.empty(), so fillTrackInfo uses
                        // the item title alone and no status block.
                        showTrackInfoDialog(item, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    Audio216826Closure17 fileListener = new Audio216826Closure17(this, item);

                    if (item.isAsset())
                    {
                        final AssetMetadataTask metadataTask = new AssetMetadataTask(fileListener);
                        infoLoader = metadataTask;
                        try
                        {
                            String uri = item.uri;
                            // Asset tracks are opened relative to the playlist folder when there
                            // is one. For example, folder "tracks" and URI "a.mp3" open
                            // "tracks/a.mp3"; an empty or missing folder opens the URI as is.
                            final String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder)))
                            {
                                uri = folder + "/" + uri;
                            }
                            final AssetFileDescriptor assetFd = getAssets().openFd(uri);
                            metadataTask.execute(new AssetFileDescriptor[]{assetFd});
                        }
                        catch (IOException e)
                        {
                            // On an open failure the loader state is cleared before the closure is
                            // posted.
                            e.printStackTrace();
                            infoLoader = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio216826Closure18(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask metadataTask = new FileMetadataTask(fileListener);
                        infoLoader = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item, nothing is fetched and a closure is posted to the handler
                // instead.
                if (handler != null)
                {
                    handler.post(new Audio216826Closure19(this));
                }
            }
        }
    }

    /**
     * Returns "audio_event", the lowercase type name joined with "_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist built with only this screen's id, modes and name into the manager's static
     * slot. It then starts the EXPAND action with the resource ids of the track file, title,
     * description and type arrays and asks for a save afterwards. The spinner starts here and is
     * stopped by the expanded or error broadcast.
     */
    private void expandPlaylist()
    {
        final Intent expandIntent = new Intent(
                "com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio216826_PlaylistManager.class);

        // The id matches the one onCreate gives a fixed playlist, so both paths describe the same
        // playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio216826/playlist_9";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Playlist markerPlaylist = builder.build();

        // The slot is filled before startService, so the playlist is in place before the intent is
        // delivered.
        Audio216826_PlaylistManager.setCurrentPlaylist(markerPlaylist);

        expandIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio216826_track_files);
        expandIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio216826_track_titles);
        expandIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio216826_track_descriptions);
        expandIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio216826_track_types);
        expandIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME",
                "Audio216826_playlist.json");
        // The save is requested here, which is why the expanded branch of the playlist receiver
        // does not save again.
        expandIntent.putExtra(
                "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        // If the menu is not built yet, the request is recorded and started in
        // onCreateOptionsMenu.
        startRefreshIndicator();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll. With a bound service it runs a pending autoplay: the intent's track first,
     * else track 0 when pendingAutoPlay is set. Playback starts only if the service is stopped, or
     * paused on a different playlist, so a paused track of this playlist is not restarted.
     */
    private void refreshAdapter()
    {
        if (recycler == null)
        {
            return;
        }

        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio216826));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter has the playlist, so the saved row index exists to scroll to.
        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // For example, a service paused on this playlist gives playTrack false and leaves
                // the pause in place, while one paused on another screen's playlist gives true.
                final boolean canPlayThisTrack =
                        playlist.matches(audioService.getPlaylist());
                final boolean playTrack =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !canPlayThisTrack);
                if (playTrack)
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track was played, so the intent's request is acted on
                // only once.
                autoPlayTrack = -1;
            }
            else
            {
                // Without an autoplay request, this returns before pendingAutoPlay is reset.
                if (!pendingAutoPlay)
                {
                    return;
                }

                final boolean canPlayThisTrack =
                        playlist.matches(audioService.getPlaylist());
                final boolean playTrack =
                        audioService.isStopped() ||
                                (audioService.isPaused() && !canPlayThisTrack);
                if (playTrack)
                {
                    playTrack(0);
                }
            }
            // Reached only when the service and playlist are both present, so a request waits
            // until both exist.
            pendingAutoPlay = false;
        }
    }

    /**
     * The class names come from a string array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio216826_activity_title);
    }

    /**
     * A bgColor of -1 keeps the controls' current background; the text color is always passed to
     * applyThemeColors, where -1 means the theme's tint.
     */
    @Override
    protected final void applyColors(int bgColor, int textColor)
    {
        // The color is stored in bgColor as well as applied to the music_controls layout.
        if (bgColor != -1)
        {
            this.bgColor = bgColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.bgColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Delegates to the shared static helper with "none".
     */
    @Override
    protected final boolean checkNavigation()
    {
        return navigationHelper.handle(this, "none");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Adds the banner in contentAdLayout after the base class's own ad loading.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, container);
    }

    /**
     * The call below ignores the result; only playTrack has an effect.
     */
    @Override
    public final void onItemClick(final int position)
    {
        // Good possibility that the extra was not set if position is < 0.
        // Just ignore it.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        buildEventName();
        getString(R.string.Audio216826_activity_title);
    }

    /**
     * Menu items carry the action in their group id and the track index as their item id, which
     * onContextItemSelected reads back. Group 6 is track info (only for a non-null item), 1
     * ringtone, 2 notification sound, 3 alarm and 4 share. Each appears only when its flag allows
     * it.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int menuPosition)
    {
        if (playlist == null)
        {
            return;
        }

        if (!playlist.isValidIndex(menuPosition))
        {
            return;
        }
        // Build a context menu for the list item.
        AudioItem item = playlist.getItem(menuPosition);
        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with a phone, as startSetRingtone does.
        if (ringtoneEnabled && hasTelephony())
        {
            contextMenu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            contextMenu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            contextMenu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextEnabled)
        {
            contextMenu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Groups 1 to 3 set a sound, asking for write-settings permission before storage permission.
     * Group 4 shares, 6 shows track info, and 11 to 19 download, cancel, delete, play, pause, stop
     * or rewind the chosen track. An item id of -1 or any other group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();

        switch (groupId)
        {
            // Without write-settings permission, the user is sent to the system screen first;
            // onActivityResult resumes from there.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 4:
            {
                if (shareContextEnabled)
                {
                    // Shares the track's description text, or "listening to" plus the activity
                    // name when the text comes out empty. A null item or playlist shows an error
                    // toast instead of sharing.
                    String shareText = null;
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            shareText = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns "" when the item has neither title nor
                            // URI, which triggers the fallback.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        ActivityMenuHelper.getActivityName(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // showDialog(3) opens the progress dialog, and preparing it starts the
                        // metadata fetch for this item.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Downloads the track and plays it afterwards. A PendingIntent for the service's PLAY
            // action carries the track index, playlist id, manager prefix, title and a second
            // PendingIntent that loads the playlist file. It goes to the bound cache service, or
            // through a DOWNLOAD intent when the cache service is unbound.
            case 11:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code per PendingIntent keeps two of them from being
                        // treated as the same one; PendingIntent equality ignores extras.
                        int startPlayRequestCode = UniqueIds.next();
                        Playlist queuedPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startPlay =
                                new Intent(
                                        "com.prirebex.gending.gamelan.jawa.terbaru.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        startPlay.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", itemId);
                        startPlay.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                        if (queuedPlaylist != null)
                        {
                            startPlay.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_ID", queuedPlaylist.id);
                        }
                        final String actionPrefix = Audio216826_PlaylistManager.getActionPrefix();
                        startPlay.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                        if ((title != null) && (!title.isEmpty()))
                        {
                            startPlay.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TITLE", title);
                        }

                        // Flags of 0 are used for both PendingIntents.
                        int explicitPendingIntentFlag = 0;
                        Intent loadPlaylistIntent = Audio216826_PlaylistManager.createLoadIntent(this, "Audio216826_playlist.json");
                        // The load intent also gets its own request code from UniqueIds.
                        startPlay.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadPlaylistIntent, explicitPendingIntentFlag));

                        PendingIntent pendingStartPlay = PendingIntent.getService(this, startPlayRequestCode, startPlay, explicitPendingIntentFlag);
                        if (pendingStartPlay != null)
                        {
                            // The bound service is called directly; otherwise the same arguments
                            // travel in the DOWNLOAD intent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingStartPlay);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY_INTENT", pendingStartPlay);
                                startService(cacheIntent);
                            }
                            buildEventName();
                            getString(R.string.Audio216826_activity_title);
                        }
                        else
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues a download with no autoplay, under the same streamable and non-live rules.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isStreamable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
            {
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the chosen track.
            case 14:
            case 15:
            {
                playTrack(itemId);
                buildEventName();
                getString(R.string.Audio216826_activity_title);
                break;
            }

            // Pauses only when the chosen row is the current track of the playlist the service
            // holds; other rows do nothing.
            case 16:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Same guard as pause, sending the service's stop action instead.
            case 17:
            {
                if ((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Rewinds the current track of the playing playlist and sets the cache item's size to
            // 0. A track that is not playing only has its size set, and only when the cache
            // service is bound.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean refreshView = false;
                    boolean currentTrackIsPlaying =
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (currentTrackIsPlaying)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            // The cache service call is skipped when it is unbound, but the seek
                            // back to 0 still counts as a change.
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        refreshView = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        refreshView = true;
                    }

                    if (refreshView)
                    {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the cache service is unbound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // True for every handled group, even when a guard above let nothing happen.
        return true;
    }

    /**
     * Share is shown as an action with its icon, or removed when disabled. Refresh is kept only
     * when needRefreshAction is set, and a spinner request that arrived before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored so the spinner methods can expand and collapse its action
        // view.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // startProgressWhenReady was set by an earlier startRefreshIndicator that found no
            // menu item.
            if (startProgressWhenReady)
            {
                startRefreshIndicator();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Dialog 2 is the track info dialog; OK and cancel both clear showingTrackInfo. Dialog 3 is
     * the indeterminate progress dialog; cancelling it stops the loader, clears the pending item
     * and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDlg = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).
                    create();

                return trackInfoDlg;

            // The progress dialog is built once and kept until removeDialog(3), while
            // onPrepareDialog runs on every show.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no loader running, cancelling just hides the dialog without
                        // removing it.
                        if (infoLoader != null)
                        {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Repeat items count as handled only when a playlist exists. The shuffle items never set
     * handled, so after changing the mode they also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaybackMode shuffleMode;

        switch (item.getItemId())
        {
            // Only shows a toast.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the list position before re-expanding, so the rebuilt list scrolls back to
            // where the user was.
            case R.id.refresh:
            {
                handled = true;
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio216826_activity_title);
                break;
            }

            // With no playlist, the item falls through to the base class unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Shares the service's now-playing text plus the URI of a remote item. Without a track
            // in the service, the playlist's current item is used. If both give nothing,
            // "listening to" plus the activity name is shared.
            case R.id.share:
            {
                handled = true;
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0))
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if ((nowPlaying != null) && nowPlaying.isRemote())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += nowPlaying.uri;
                    }
                }
                else
                {
                    // A current index of -1 means no track is selected, and the fallback below is
                    // used.
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            shareText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }
                // The fallback keeps the share intent from being sent with empty text.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ActivityMenuHelper.getActivityName(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            // Both shuffle items go through setShuffleMode with no toast text.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaybackMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Sends the service's stop action when bound and counts as handled either way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Code 50 is the return from the write-settings screen. With the permission now granted, the
     * stored request continues to the storage check; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            boolean haveWriteSettingsPermission = canWriteSettings();
            if (haveWriteSettingsPermission)
            {
                if (pendingRequest != -1)
                {
                    if (pendingItemIndex != -1)
                    {
                        setSoundWithPermission(pendingRequest, pendingItemIndex);
                    }
                }
            }
            else
            {
                // Dropping the request keeps a later storage permission result from acting on it.
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * For codes 1 to 3, a granted first result sets the sound for the stored item index. The
     * pending pair is cleared after every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, so a stale index never carries over to a later request.
        pendingRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        MenuItem shuffleModeItem = null;
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.PlaybackMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the "on" item.
                shuffleModeItem = shuffleMenu.findItem(
                        (mode == Playlist.PlaybackMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int repeatItemId;
                // Any mode other than ALL_TRACKS and ONE_TRACK checks the "off" item.
                switch (mode)
                {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        repeatItemId = R.id.repeat_mode_off;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatItemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists. An EXPANDED status expands from resources again, and a SAVED
     * status reloads the file with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A fixed playlist is built in memory in onCreate, so there is nothing to reload here.
        if (playlistExpandable)
        {
            AdHelper.resume();
            final PlaylistStatus status = Audio216826_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                // DAY_IN_MILLIS is 86400000 ms.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Saves the scroll position and current track on every pause, and clears configChanging.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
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
     * Inflates the controls stub, wires click listeners, sets up the list and restores the dialog
     * and status state. It then reads AutoPlayTrack from the launching intent and chooses the
     * playlist source. When the manager is idle, an expandable playlist is loaded through it,
     * while a fixed one is built from the resource arrays at once. When the manager is busy, only
     * the flags and spinner are set, and the result arrives by broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio216826_activity_title);

        // Looked up under R.id.music_controls, the id the stub carries before it is inflated.
        final ViewStub controlStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout instead of taking the
            // stub's.
            controlStub.setInflatedId(View.NO_ID);
            final View playerView = controlStub.inflate();

            if (playerView == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once here and cached for updatePlayPauseButtons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);

        // use a linear layout manager
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Set when the saved state holds an item whose info was still being fetched; it later
        // forces a playlist load with no age limit.
        boolean hasPendingTrackInfo = false;

        if (savedInstanceState != null)
        {
            // The info dialog fields come back so onPrepareDialog can refill a dialog the system
            // restores.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                hasPendingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent playIntent = getIntent();
        if (playIntent != null)
        {
            // -1 means no track was asked for.
            autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
            playIntent.getBooleanExtra("fromNotification", false);
        }

        // No path in this method sets it, so only the intent's track can autoplay from here.
        pendingAutoPlay = false;

        // Skipped while the manager is still working, so a second load or expansion is not started
        // on top of it.
        if (!Audio216826_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio216826_track_types,
                    R.array.Audio216826_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                boolean needsTrackInfo = showingTrackInfo || hasPendingTrackInfo;
                // 0 for a shown or pending track info dialog, otherwise a day.
                long maxPlaylistAge = (needsTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // A playlist that is not expandable is built here with its tracks and the user's
                // modes, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio216826/playlist_9";

                Playlist.PlaylistBuilder trackBuilder = builder.withTracks(
                        this,
                        R.array.Audio216826_track_files,
                        R.array.Audio216826_track_titles,
                        R.array.Audio216826_track_descriptions,
                        R.array.Audio216826_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playbackMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.name = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // With a saved state, the flags restored above are kept; otherwise they are computed
            // from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio216826_track_types,
                        R.array.Audio216826_track_files);

                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its spinner back; its broadcast will stop it.
            if (Audio216826_PlaylistManager.isExpanding(this))
            {
                startRefreshIndicator();
            }
        }

        // Makes the volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        /*
         * Add a banner ad to the bottom of the List.
         */
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded in lastRotation once, at creation.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Binds the player and the cache service, registers the three local receivers and refreshes
     * the controls. Each receiver field is null after onStop, so each start registers a new set.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        setupPlayer();
        // Bound on every start and unbound in onStop, so each visit reconnects the cache and
        // reruns the sync.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        /*
         * Initialize the receiver if it is not set.
         */
        if (audioReceiver == null)
        {
            // The player's state, title, position, track and error actions all go to one
            // AudioServiceReceiver.
            final IntentFilter filter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        /*
         * Initialize the receiver if it is not set.
         */
        if (ringtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        /*
         * Initialize the receiver if it is not set.
         */
        if (playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216826.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the player connects, so the controls start disabled until onServiceConnected
        // refreshes them.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy. Then it cancels the sync task,
     * unbinds both services, unregisters the receivers and drops cached views, so onStart starts
     * afresh.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A fixed playlist is rebuilt from resources each time and is not saved.
        if (playlistExpandable)
        {
            if (!Audio216826_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling stops the walk at its next isCancelled check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Matches the unconditional bind in onStart.
        unbindService(cacheConnection);
        // The player is unbound only when a bind was made, since unbindService throws
        // IllegalArgumentException for a connection that was never bound.
        if (bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next start looks up fresh views.
        trackTitleView = null;
        seekBar = null;

        // Also clears a recorded spinner request.
        stopRefreshIndicator();
    }

    /**
     * Cancels a running info fetch, then drops the pending item and the service reference before
     * the base class is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (infoLoader != null)
        {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        // Cleared so nothing in this class keeps using the service object after destruction.
        audioService = null;

        super.onDestroy();
    }

    /** Called when the user clicks a view */
    @Override
    public void onClick(View view)
    {
        /*
         * If there's no view passed, quit.
         */
        if (view == null)
        {
            return;
        }

        /*
         * Otherwise, check the possible button clicks.
         */
        int viewId = view.getId();

        /*
         * Start playing the track.
         */
        if (viewId == R.id.play)
        {
            // Plays the playlist's current index, or 0 without a playlist, after pushing this
            // playlist into the service. Nothing happens before the service connects.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The index comes from the playlist, so previous and next taps while nothing plays
                // choose which track play starts.
                intent.putExtra(
                        "com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE",
                        0);

                startService(intent);
                buildEventName();
                getString(R.string.Audio216826_activity_title);
            }
        }
        else
        /*
         * Pause the track.
         */
            if (viewId == R.id.pause)
            {
                // Sends the pause action; the state broadcast then swaps the buttons.
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else
            /*
             * Stop the track playing.
             */
                if (viewId == R.id.stop)
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                else
                /*
                 * Play the previous track.
                 */
                    if (viewId == R.id.prev)
                    {
                        // While the service holds this playlist, it is told to step back.
                        // Otherwise only the local selection moves and the list is redrawn,
                        // without starting playback.
                        if (isPlayingPlaylist())
                        {
                            Intent intent = new Intent(
                                    audioService.getPrevAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        else
                        if (playlist != null)
                        {
                            // Moves the selection only; the next play tap starts from it.
                            playlist.previous();
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    /*
                     * Play the next track.
                     */
                    if (viewId == R.id.next)
                    {
                        // Same split as previous: the service advances when it holds this
                        // playlist, and otherwise the local playlist advances with reason MANUAL.
                        if (isPlayingPlaylist())
                        {
                            Intent intent = new Intent(
                                    audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        else
                        if (playlist != null)
                        {
                            // MANUAL is passed as the reason for this move.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    if (viewId == R.id.indicator_shuffle)
                    {
                        // Flips between SEQUENTIAL and SHUFFLE and shows a toast for the new
                        // state.
                        Playlist.PlaybackMode shuffleMode = getShuffleMode();
                        if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL)
                        {
                            shuffleMode = Playlist.PlaybackMode.SHUFFLE;
                            String shuffleText = getString(R.string.audio_shuffle_is_on);
                            setShuffleMode(shuffleMode, shuffleText);
                        }
                        else
                        {
                            shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
                            String shuffleText = getString(R.string.audio_shuffle_is_off);
                            setShuffleMode(shuffleMode, shuffleText);
                        }
                    }
                    else
                    if (viewId == R.id.indicator_repeat)
                    {
                        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                        // each.
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        switch (repeatMode)
                        {
                            case OFF:
                            {
                                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                String repeatText = getString(R.string.repeating_current_song);
                                setRepeatMode(repeatMode, repeatText);
                                break;
                            }

                            case ONE_TRACK:
                            {
                                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                String repeatText = getString(R.string.repeating_all_songs);
                                setRepeatMode(repeatMode, repeatText);
                                break;
                            }

                            case ALL_TRACKS:
                            {
                                repeatMode = Playlist.RepeatMode.OFF;
                                String repeatText = getString(R.string.repeat_is_off);
                                setRepeatMode(repeatMode, repeatText);
                                break;
                            }

                            default:
                                break;
                        }
                    }
    }

    /**
     * Called for configuration changes only; marks that the activity is being
     * recreated for one.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the status text and the playlist flags.
     *
     * @param outState - The collected properties of interest in case of re-activation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is under way; onCreate then treats the
        // dialog as pending.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the info dialog shows; otherwise no
        // offset is saved and the restore falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The info texts are saved even when the dialog is closed, so a reopened dialog can show
        // them.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Saved so onCreate can restore the title text before any service broadcast.
        outState.putString("StatusText", statusText);
    }
}
