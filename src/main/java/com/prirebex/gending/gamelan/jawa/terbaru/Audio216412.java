/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound playback service and a bound cache service through intents and direct calls.
 * onStart binds both services and registers three local broadcast receivers; onStop saves the
 * playlist, cancels the cache task, unbinds and unregisters, so every service path must cope with
 * audioService or cacheService being null. Loading and expanding go through
 * Audio216412_PlaylistManager, whose broadcasts replace the shared playlist field and push it to
 * the service. Shuffle and repeat modes persist in shared preferences, and setting a ringtone,
 * notification or alarm sound passes through write-settings and storage permission requests before
 * reaching SetRingtoneService.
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the transport buttons and as the adapter's context-menu
 * creator and item click listener, so PlaylistAdapter calls back into onCreateItemContextMenu and
 * onItemClick below.
 */
public class Audio216412 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuCreator, PlaylistAdapter.ItemClickListener {
    /**
     * serviceBound is set once the playback connection reports connected. bindRequested keeps
     * onStart from binding twice and tells onStop whether unbindService must run for both
     * connections.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * a stop blanks the title, and it is saved as StatusText across recreation.
     */
    private String trackTitle;

    /**
     * These flags decide both which context-menu entries are added and whether a selected entry is
     * acted on; shareActionEnabled instead decides whether the toolbar share item stays in the
     * options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    private int controlsBackgroundColor;
    private boolean playlistExpandable;
    /**
     * True while the track info dialog should be up; its OK and cancel handlers clear it. It is
     * saved in the instance state, and when restored as true it makes onCreate load the playlist
     * with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Static, so one helper is shared by every instance of this activity; checkNavigation hands it
     * the current activity.
     */
    private static AndromoActivity.NavigationHelper mainActivityHelper = new AndromoActivity.NavigationHelper();
    private static boolean enabled = true;

    int pendingTrackIndex = -1;
    /**
     * A value of -1 means nothing is pending. pendingType holds 1, 2 or 3 (ringtone, notification,
     * alarm, matching the context-menu groups) and pendingItemIndex holds the row position while a
     * permission request is outstanding; both return to -1 once the request is granted, refused or
     * dismissed.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already showing instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * The activity's current track list. Playlist-manager broadcasts replace it, and
     * onServiceConnected swaps in the service's own instance when the two match, so code must not
     * hold on to an older reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheController cacheController;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * track-info callbacks run where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra, -1 for none. refreshPlaylistView or
     * onServiceConnected consumes it, whichever first finds both playlist and service, and resets
     * it to -1 so the track plays once.
     */
    private int autoPlayTrack = -1;
    /**
     * Created each time the cache service connects and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected final boolean checkNavigation() {
        return mainActivityHelper.handle(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio216412_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the superclass ads first, then the banner into contentAdLayout; onCreate also loads a
     * banner into the same layout.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback started from another list never moves this screen's controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.STATE_CHANGED".equals(action)) {
                String statusString = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.STATE");
                intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState constant, so the service has to send a constant's name.
                switch (AudioService.PlaybackState.valueOf(statusString)) {
                    // Preparing shows the pause button and zeroes the seek bar and time before
                    // sound starts. Only Paused starts the blinking time display; Preparing,
                    // Stopped and Playing all stop it.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio216412.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title only when it shows real track text, leaving the
                        // no_track message in place.
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws every row so the list reflects the new playback state;
                // recyclerView is set in onCreate before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // updateMusicControls takes from getDuration; TimeFormatter turns it into the
                    // time text.
                    int seekPosition = intent.getIntExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audio216412.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. When the service is stopped and the title
                // already shows track text, the title is blanked instead, matching the Stopped
                // branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing message leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * URI of the last live stream whose info lookup failed. hasNewHtml compares against it, so
     * opening info for the same stream again skips the network lookup and shows the dialog with
     * empty metadata.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;  /* non-null means the task is running */
    /**
     * Text for the track info dialog, filled by showTrackInfo and restored from the instance state
     * so onPrepareDialog can redraw the dialog after recreation. A null or empty field hides its
     * section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before GET_TRACK_INFO_DIALOG is shown,
     * because onPrepareDialog reads it to start the task, and it is saved so a recreated activity
     * knows a lookup was under way.
     */
    AudioItem gettingTrackInfo;
    private View trackInfoView;

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for ringtones a phone radio. The first failing check shows a toast and
     * nothing is sent. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type; its RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears trackInfoTask and gettingTrackInfo at once, which also makes both listeners'
     * isCancelled report true for any later callback. The dialog work is posted to the handler so
     * removeDialog and showDialog run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String lineSeparator = System.getProperty("line.separator");
                    // Null, or the shared empty() instance compared by reference, means no stream
                    // metadata: only the item title is shown and the statistics section stays
                    // hidden because its text is empty.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String title = metadata.getSongTitle();
                        // With item title Radio and song title Song the dialog title becomes
                        // Radio, two line separators, then Song; an empty song title leaves just
                        // Radio.
                        trackInfoTitle = (title.length()) > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
                        // Builds five lines: online or offline from status (any non-zero value
                        // counts as online), current with unique listeners, peak listeners,
                        // maximum listeners and bitrate, each through a formatted string resource.
                        StringBuilder shoutcastInfo = new StringBuilder()
                                .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                                .append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = shoutcastInfo.toString();
                    }
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A freshly fetched dialog opens scrolled to the top; only a restored instance
                    // carries a saved offset.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Joins the title with whichever of album, artist and year are present, in that order, inside
     * parentheses and separated by commas: title Song, album Hits, year 1999 gives Song (Hits,
     * 1999); a title alone stays Song. Remote items append a space and their URI, and an item with
     * no title uses its URI alone. A non-empty result is wrapped in listening_to; an empty one
     * stays empty so callers can fall back.
     */
    private String buildTrackTitle(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String titleAddon = title + " (";
                    if (hasAlbum) {
                        titleAddon += album;
                        if (hasArtist) {
                            titleAddon += ", " + artist;
                        }
                        if (hasYear) {
                            titleAddon += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            titleAddon += artist;
                            if (hasYear) {
                                titleAddon += ", " + year;
                            }
                        } else if (hasYear) {
                            titleAddon += year;
                        }
                    }
                    titleAddon += ")";
                    trackTitle = titleAddon;
                } else {
                    trackTitle = title;
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        trackTitle = trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
        return trackTitle;
    }

    /**
     * Receives the live-stream lookup result for one item. A result is shown only while the task
     * is still current; a failure records the URI in lastBadHtml, then dismisses the progress
     * dialog and shows a toast on the main thread.
     */
    private class StreamInfoListener implements StreamInfoTask.Listener {
        final Audio216412 activity;
        final AudioItem item;

        StreamInfoListener(Audio216412 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfoPre(AudioItem trackItem) {
        }

        public void onTrackInfoRead(final StreamMetadata metadata) {
            if (!isCancelled()) {
                activity.showTrackInfo(item, metadata);
            }
        }

        public void onTrackInfoFail(Exception exception) {
            lastBadHtml = item.uri;
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        activity.removeDialog(GET_TRACK_INFO_DIALOG);
                        Toast.makeText(activity, R.string.track_info_failed, Toast.LENGTH_SHORT).show();
                        gettingTrackInfo = null;
                    }
                });
            }
        }

        /**
         * Reports cancelled unless trackInfoTask is non-null and not cancelled. showTrackInfo, the
         * progress dialog's cancel handler and onDestroy all null that field, so a result arriving
         * after a cancel or destroy is dropped.
         */
        public boolean isCancelled() {
            boolean cancelled = true;
            if (activity != null) {
                if (trackInfoTask != null && !trackInfoTask.isCancelled()) {
                    cancelled = false;
                }
            }
            return cancelled;
        }
    }

    /**
     * Same flow as StreamInfoListener for asset and file items, except that a failure does not
     * record the URI in lastBadHtml and also clears trackInfoTask.
     */
    private class FileInfoListener implements StreamInfoTask.Listener {
        final Audio216412 activity;
        final AudioItem item;

        FileInfoListener(Audio216412 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onTrackInfoPre(AudioItem trackItem) {
        }

        public void onTrackInfoRead(final StreamMetadata metadata) {
            if (!isCancelled()) {
                activity.showTrackInfo(item, metadata);
            }
        }

        public void onTrackInfoFail(Exception exception) {
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        activity.removeDialog(GET_TRACK_INFO_DIALOG);
                        Toast.makeText(activity, R.string.track_info_failed, Toast.LENGTH_SHORT).show();
                        activity.trackInfoTask = null;
                        gettingTrackInfo = null;
                    }
                });
            }
        }

        public boolean isCancelled() {
            boolean cancelled = true;
            if (activity != null) {
                if (trackInfoTask != null && !trackInfoTask.isCancelled()) {
                    cancelled = false;
                }
            }
            return cancelled;
        }
    }

    /**
     * Posted when the asset behind an item cannot be opened; dismisses the progress dialog and
     * reports no_track_info.
     */
    private class MissingTrackInfoRunnable implements Runnable {
        final Audio216412 activity;
        final AudioItem item;

        MissingTrackInfoRunnable(Audio216412 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(GET_TRACK_INFO_DIALOG);
            Toast.makeText(activity, R.string.no_track_info, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item in gettingTrackInfo; dismisses it
     * and reports an internal error.
     */
    private class NoInfoItemRunnable implements Runnable {
        final Audio216412 activity;

        NoInfoItemRunnable(Audio216412 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(GET_TRACK_INFO_DIALOG);
            Toast.makeText(activity, R.string.track_info_internal_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns audio_event, built from the lower-cased activity type.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Binds the playlist to the list, creating the PlaylistAdapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. A pending auto-play runs only
     * when the service is stopped, or paused on a different playlist, so a track already playing
     * or paused from this list is left alone; the pending request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, Audio216412.this, Audio216412.this, playlist, R.layout.audio_list_row_audio216412);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingTheSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingTheSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingTheSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingTheSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each action answers a request sent by savePlaylist, expandPlaylist or
            // requestPlaylistLoad.
            String action = intent.getAction();
            if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tells whether the service was on the
                // old list. A service with no playlist counts as the same and is given the new
                // one; an unbound service counts as not the same.
                boolean playingTheSame = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));
                // Modes come from preferences and override the modes the loaded playlist carried,
                // so the user's shuffle and repeat choice survives every reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode playbackMode = getShuffleMode();
                Playlist loadedPlaylist = Audio216412_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    // Hands the new list to the service, keeping the service on its current track,
                    // before the list view and indicators are redrawn from it.
                    updatePlaylistForService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager; the expanded branch below
                    // does not, because expandPlaylist already asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // audioService is non-null whenever playingTheSame is true, since an unbound
                    // service made it false.
                    if (playingTheSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateMusicControls();
                    // Restarts the blinking time display for a service paused on this list, as
                    // updateMusicControls does not start it.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is expanded from resources; the
                // result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as the loaded branch, without saving, since the expansion request
                // already saves its result.
                boolean playingTheSame = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode playbackMode = getShuffleMode();
                Playlist expandedPlaylist = Audio216412_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;
                    updatePlaylistForService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingTheSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not an expanded list was available.
                stopRefreshAnimation();
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING gets a reaction, stopping the refresh animation started by
                // expandPlaylist; valueOf throws on a status name that is not a PlaylistStatus
                // constant.
                String statusString = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Flipped on every blink tick; true means the next tick makes the time view visible.
     */
    private boolean blinkState = false;
    /**
     * Looked up lazily by the setters below. onStop clears trackTitleView and seekBar so the next
     * use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Looks the view up once and caches it; when the layout has no such view the text is dropped.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Records the text in trackTitle even without a view, so title comparisons elsewhere and the
     * saved StatusText still see it.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then
     * reused.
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
     * Both start as 0xdfffffff and are replaced by applyThemeColors. activeColor tints the
     * transport controls, times and title; inactiveColor tints the shuffle and repeat indicators
     * when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE keeps the current icon and
     * tints it active; any other value resets the icon, tints it inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it for SHUFFLE, then to the service's
     * playlist, shuffling that one too unless isIdentical reports it identical to the activity's,
     * so one list is not shuffled a second time. The mode name is committed to preferences, where
     * getShuffleMode looks first, and an optional message is shown.
     */
    private void setShuffleMode(Playlist.PlaybackMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.playbackMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackMode = shuffleMode;
            if (shuffleMode == Playlist.PlaybackMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
     * tint, and ALL_TRACKS the repeat icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service directly and on the activity's playlist, redraws the indicator
     * and commits the mode name to preferences for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A base of -1 means the active color comes from the toolbar theme; when that theme attribute
     * resolves to 0, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and is replaced by ThemeUtils.themeColor of the toolbar theme, given
     * activeColor, when the theme exists.
     */
    private void applyThemeColors(int base) {
        if (base == -1) {
            int resource = ThemeUtils.resolveAttr(Audio216412.this, R.attr.toolbar_theme);
            if (resource != 0) {
                base = ThemeUtils.themeColor(ThemeUtils.getThemedContext(this, resource));
                activeColor = base;
            }
        } else {
            activeColor = base;
        }
        inactiveColor = activeColor;
        int resource = ThemeUtils.resolveAttr(Audio216412.this, R.attr.toolbar_theme);
        if (resource != 0) {
            inactiveColor = ThemeUtils.themeColor(ThemeUtils.getThemedContext(this, resource), activeColor);
        }

        ImageView imageView;

        // Transport buttons, title and both times take the active color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    /**
     * A base other than -1 colors the music_controls background; the overlay always goes to
     * applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected final void applyColors(int base, int overlay) {
        if (base != -1) {
            controlsBackgroundColor = base;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(overlay);
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
     * which holds the list scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.prirebex.gending.gamelan.jawa.terbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * The stored preference wins. The playlist, service and OFF fallbacks apply only when the
     * preference lookup returns null, which happens only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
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
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws if the stored name is not a
     * PlaybackMode constant.
     */
    private Playlist.PlaybackMode loadShuffleModePref() {
        Playlist.PlaybackMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(KEY_PLAYLIST_MODE, Playlist.PlaybackMode.SEQUENTIAL.name());
            mode = Playlist.PlaybackMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode mode = loadShuffleModePref();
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

    /* toggles the current time display on and off while playback is paused */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick flips the time view between visible and invisible; nothing happens before the
        // view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                int newVisibility = blinkState ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(newVisibility);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Also forces the time view visible, since blinking may have stopped on an invisible tick; it
     * does nothing before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, set before the SAVE
     * intent starts the service; the intent carries only the file name. Completion is reported as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.action.SAVE", null, Audio216412.this, Audio216412_PlaylistManager.class);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", "Audio216412_playlist.json");
        Audio216412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * removeDialog discards the instance, so the next showDialog builds a new one.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * progressPending records a refresh animation asked for before the options menu existed, and
     * onCreateOptionsMenu starts it once refreshItem is found. needRefreshAction keeps the refresh
     * item in the menu and is true only for expandable playlists. Both survive recreation through
     * the instance state.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * The refresh item's expanded action view serves as the progress indicator; without a menu
     * item yet, only progressPending is recorded.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Request codes 1, 2 and 3 are the pending types used by requestStoragePermission, mapping to
     * ringtone, notification and alarm. The sound is set only when the first result is a grant,
     * using the saved pendingItemIndex. The pending values are cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service when it plays
     * this playlist; otherwise it disables the seek bar and shows zero times and the no_track
     * title. While the service is playing it schedules progressUpdater one second ahead to keep
     * the bar moving.
     */
    private void updateMusicControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum comes from getDuration, so positions from getPosition and
                // POSITION_CHANGED have to use the same units.
                seekBar.setMax(audioService.getDuration());
                // Takes the title from the service only when nothing real is shown yet, so a title
                // set by a broadcast is kept.
                if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String currentTime;
                int position = audioService.getPosition();
                // A position of -1 means none is known and is shown as 0:00; the total time treats
                // a duration of -1 the same way.
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);
                int duration = audioService.getDuration();
                String totalTime = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(totalTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only when the service plays this playlist; the time text
            // follows the drag while a service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // recyclerView is set in onCreate before onStart first calls this method.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing, so a pause or stop ends
     * the loop at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    Audio216412.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    Audio216412.this.setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Reads the service instance from the binder's serviceRef, redraws the controls and
        // restarts the blinking time display for a service paused on this list.
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updateMusicControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            // An empty service receives the activity's list. A service on a matching list supplies
            // its own instance, which the activity and adapter adopt so all share one current
            // index. Both paths turn autoStart off and reset startPosition; a service on a list
            // that does not match is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play here plays without checking the service state, unlike the
                // same step in refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears serviceBound; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio216412_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio216412.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceName) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Reconciles the cache service's records with the playlist in the background and reports
     * whether any record changed, so onPostExecute redraws the list only then. activity must be
     * assigned before execute, and both loops stop early once the task is cancelled, which onStop
     * does.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio216412 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            // Reads the activity's playlist and service once, so a playlist replaced during the
            // run does not affect this pass.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean somethingHappened = false;
            if (playlist != null && activity.cacheService != null) {
                // Settings are read once per run; keepCached decides whether existing files are
                // kept, and autoDownload whether queued records start downloading.
                boolean keepCached = CacheSettings.keepCachedFiles();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no track in this list is treated as playing.
                    boolean playingTheSame = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = playingTheSame ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int ii = 0; ii < size && !isCancelled(); ii++) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentlyPlaying = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned record stays pinned only when keepCached is on, its
                                // file name is non-empty and the file exists; otherwise the pin is
                                // released. With keepCached off, every pinned record is released.
                                if (cacheItem.pinned) {
                                    boolean releasePinned = true;
                                    if (keepCached) {
                                        if (activity.cacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(fileName));
                                                if (file.exists()) {
                                                    releasePinned = false;
                                                }
                                            }
                                        }
                                    }
                                    if (releasePinned) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        somethingHappened = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // An unpinned downloaded record is pinned when keepCached is
                                    // on and its file exists; otherwise its status goes back to
                                    // NONE. Both outcomes count as a change.
                                    boolean scavenge = true;
                                    if (keepCached) {
                                        if (activity.cacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(fileName));
                                                if (file.exists()) {
                                                    scavenge = false;
                                                }
                                            }
                                        }
                                    }
                                    if (scavenge) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    somethingHappened = true;
                                }
                                // Queued records start downloading when auto download is on and
                                // the item is streamable and not a live stream.
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isStreamable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING record for any track other than the
                                    // service's current one is set to STOPPED.
                                    if (!playingTheSame || !currentlyPlaying) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        somethingHappened = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; any other service state moves on to the next item
                            // without a change.
                            if (playingTheSame && currentlyPlaying) {
                                AudioCacheService cacheService;
                                CacheItem.CacheItemStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService = activity.cacheService;
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setItemStatus(uri, newStatus);
                                somethingHappened = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the pin and downloaded rules run, and
                    // no record is updated for playback.
                    int size = playlist.size();
                    for (int ii = 0; ii < size && !isCancelled(); ii++) {
                        AudioItem item = playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean releasePinned = true;
                                    if (keepCached) {
                                        if (activity.cacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(fileName));
                                                if (file.exists()) {
                                                    releasePinned = false;
                                                }
                                            }
                                        }
                                    }
                                    if (releasePinned) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        somethingHappened = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean scavenge = true;
                                    if (keepCached) {
                                        if (activity.cacheService != null) {
                                            String fileName = cacheItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                File file = new File(activity.cacheService.getFilePath(fileName));
                                                if (file.exists()) {
                                                    scavenge = false;
                                                }
                                            }
                                        }
                                    }
                                    if (scavenge) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    } else {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    somethingHappened = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return somethingHappened;
        }

        /**
         * Redraws the list only when the run finished uncancelled and changed at least one record.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * When both views exist, exactly one of play and pause is visible. Playing counts only when
     * the service plays this playlist, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the service or playlist is missing; otherwise Playlist.matches compares the
     * two lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private final static String KEY_RESTORE_INDEX = "listIndex";
    private final static String KEY_PLAYER_STATE = "playerState";
    private final static String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Scrolls to the row saved by saveListScroll, or to the top when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int restoreIndex = prefs.getInt(KEY_RESTORE_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * player state and current index, in the activity's own preferences; onPause and the refresh
     * menu item call it.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_RESTORE_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            /* no permission is needed before M */
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles the return from the system write-settings screen: if the permission is now granted,
     * the saved request continues to the storage permission step; otherwise it is dropped. Every
     * request code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_TO_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingType, pendingItemIndex);
                }
            } else {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Places a playlist built without tracks, with id Audio216412/playlist_8 and the saved modes,
     * in the manager, then sends EXPAND with the resource array ids for files, titles,
     * descriptions and track types. The manager saves after expanding and answers with
     * PLAYLIST_EXPANDED or ERROR; the refresh animation starts right away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio216412_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio216412" + '/' + "playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio216412_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio216412_track_files);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio216412_track_titles);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio216412_track_descriptions);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio216412_track_types);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", "Audio216412_playlist.json");
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than maxAgeMillisecs. onCreate and
     * onRestart pass 86,400,000 (24 hours); onCreate passes 0 while track info was showing or
     * being fetched. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.action.LOAD", null, Audio216412.this, Audio216412_PlaylistManager.class);
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME", "Audio216412_playlist.json");
        intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Request code for the write-settings screen, outside the 1 to 3 range that
     * requestStoragePermission uses for permission requests.
     */
    private static final int REQUEST_PERMISSION_TO_WRITE_SETTINGS = 50;

    /**
     * Stores the request as pending first. With storage permission already granted, the sound is
     * set at once and the pending values cleared; otherwise WRITE_EXTERNAL_STORAGE is requested
     * with the type (1 to 3) as request code, after a rationale dialog when Android says one
     * should be shown. The result arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int type, final int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        final int requestType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingType when the button is pressed, which equals type
                                // unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio216412.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            /* execute the desired operation */
            switch (type) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need in a dialog. OK opens the system screen for this package's write-settings
     * permission with request code 50, handled in onActivityResult; Cancel or dismissing the
     * dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingType = type;
        pendingItemIndex = itemIndex;
        final int requestType = REQUEST_PERMISSION_TO_WRITE_SETTINGS;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String packageName = "com.prirebex.gending.gamelan.jawa.terbaru";
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, requestType);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Each entry uses the row position as its item id and the group as the action: 6 track info
     * (only when the item exists), 1 ringtone (only with a phone radio), 2 notification sound, 3
     * alarm sound, 4 share. onContextItemSelected reads both back. An invalid position gets no
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Keeps the share action always shown with its icon, or removes it when sharing is off. The
     * refresh item stays only for expandable playlists, and an animation requested before the menu
     * existed starts now that the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The shuffle entries leave handled false, so they also reach the superclass; the repeat
     * entries count as handled only when a playlist is present.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                eventName();
                getString(R.string.Audio216412_activity_title);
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

            case R.id.share:
                // Share text prefers the service's now-playing text plus the URI of a remote
                // current item, then the playlist's current item through buildTrackTitle, and
                // finally the activity's name wrapped in listening_to.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String metaTitle = audioService.getNowPlayingText();
                    if (metaTitle != null && metaTitle.length() > 0) {
                        if (!metaTitle.equals(getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, metaTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackTitle(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityMenuHelper.getActivityName(this, pendingTrackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground, so
        // refreshPlaylistView can restore it later.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio216412_activity_title);
        // Inflates the music controls stub before the button lookups below, so they can find views
        // from the music_controls layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog and title state saved in onSaveInstanceState; a lookup that was in
        // progress marks wasGettingTrackInfo.
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                wasGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack chooses a row to play once both the playlist and the service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from the manager, while a
        // fixed one is built straight from the resource arrays and shown at once.
        if (!Audio216412_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio216412_track_types, R.array.Audio216412_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms; an open or pending track info dialog lowers
                // the limit to 0.
                long maxAgeMillisecs = 24L * 60L * 60L * 1000L;  /* 24 hours */
                if (showingTrackInfo || wasGettingTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio216412" + '/' + "playlist_8";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this, R.array.Audio216412_track_files, R.array.Audio216412_track_titles, R.array.Audio216412_track_descriptions, R.array.Audio216412_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.playbackMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.name = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, so its broadcast will deliver the
            // playlist. Only a fresh start recomputes the expandable flags, since a restored state
            // already holds them, and a running expansion restarts the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio216412_track_types, R.array.Audio216412_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio216412_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity hands over its non-configuration instance; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is read from the live view
     * only while the dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);

    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes from the adapter are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        eventName();
        getString(R.string.Audio216412_activity_title);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; a repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackMode mode = getShuffleMode();
                int resId = (mode == Playlist.PlaybackMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Binds the playback service with the START action and the cache service once per start,
     * registers each of the three local receivers that is not yet registered, and redraws the
     * controls from whatever state is known. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntents = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.STATE_CHANGED");
            audioIntents.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntents.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.POSITION_CHANGED");
            audioIntents.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.TRACK_CHANGED");
            audioIntents.addAction("com.prirebex.gending.gamelan.jawa.terbaru.broadcast.ERROR");
            audioIntents.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntents);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.Audio216412.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateMusicControls();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only expandable playlists, and skips the save while the manager reports saving or
        // expanding.
        if (playlistExpandable && !Audio216412_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task checks isCancelled on each item, so cancelling before unbinding ends its
        // loop early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (bindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next use looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancelling and clearing the task makes any late listener callback see itself as
        // cancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * For expandable playlists the manager's saved status decides: EXPANDED starts a new
     * expansion, SAVED a load with the 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio216412_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24L * 60L * 60L * 1000L;  /* 24 hours */
                requestPlaylistLoad(maxAgeMillisecs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog inflates a new view each time it is built and keeps it in trackInfoView
        // for onPrepareDialog and onSaveInstanceState.
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder;
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog
                // so a later request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Each of the five sections shows its heading, divider and text only when its
                // field is non-empty; otherwise all three are hidden.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            String title = trackInfoTitle;
                            if (title == null || title.length() <= 0) {
                                // A null or empty title shows the track_has_no_title text.
                                title = getString(R.string.track_has_no_title);
                            }
                            titleText.setText(title);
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
                                // The saved scroll offset is applied in a posted runnable so the
                                // scroll runs after the view has been laid out.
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
                break;

            // Preparing the progress dialog is what starts the info task, so showDialog must
            // follow an assignment to gettingTrackInfo.
            case GET_TRACK_INFO_DIALOG:
                AudioItem item = gettingTrackInfo;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new NoInfoItemRunnable(Audio216412.this));
                    }
                    break;
                }
                // A live stream is queried only when its URI is not the last failed one; otherwise
                // the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        StreamInfoListener listener = new StreamInfoListener(Audio216412.this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Assets and files both report through FileInfoListener, differing only in the
                    // task that reads the metadata.
                    gettingTrackInfo = item;
                    FileInfoListener taskListener = new FileInfoListener(Audio216412.this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(taskListener);
                        trackInfoTask = assetTask;
                        try {
                            // Assets are opened inside the playlist's folder when one is set:
                            // folder music with uri a.mp3 opens music/a.mp3.
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + '/' + uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the task state and reports
                            // missing info instead of starting the task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new MissingTrackInfoRunnable(Audio216412.this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(taskListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * True for a non-null URI that differs from the last failed live-stream lookup.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that row and a service is
     * bound, hands the playlist to the service with autoStart off and sends the play action with
     * the row index.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Cleared so the title view is looked up again on the next update.
                trackTitleView = null;
                // When the connection is gone, binds again with the same play intent; otherwise
                // redraws the controls now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updateMusicControls();
                }
            }
        }
    }

    /* hands a freshly loaded playlist to the service, keeping the track the service is on */
    private void updatePlaylistForService(Playlist newPlaylist) {
        // If the service's list is not sameAs the activity's playlist field and does not match the
        // new list, the service is left alone. Otherwise, when it is not sameAs, the service's
        // current track is found in the new list, first by item and then by URI, and made current
        // there. The service's playback state is copied onto the new list, which then replaces the
        // service's list with start position 0.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkIntegrity();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is searched for in the new
                    // list, and an absent current item leaves the index at -1.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio216412_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split for next: the service advances, or the local playlist advances with
                // the MANUAL reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows which mode is now active.
                Playlist.PlaybackMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaybackMode.SEQUENTIAL) {
                    shuffleMode = Playlist.PlaybackMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.PlaybackMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a message for the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu and the group id the
     * action; an invalid position of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int adapterMenuPosition = contextMenuItem.getItemId();
        if (adapterMenuPosition == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(contextMenuItem);
        }
        int itemOffset = adapterMenuPosition;
        switch (contextMenuItem.getGroupId()) {
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Ringtone, notification and alarm first need the write-settings permission and
                // then storage permission; the number passed (1 to 3) becomes the pending type and
                // later the permission request code.
                if (canWriteSettings()) {
                    requestStoragePermission(1, adapterMenuPosition);
                } else {
                    requestWriteSettingsPermission(1, adapterMenuPosition);
                }
                break;

            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, adapterMenuPosition);
                } else {
                    requestWriteSettingsPermission(2, adapterMenuPosition);
                }
                break;

            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(3, adapterMenuPosition);
                } else {
                    requestWriteSettingsPermission(3, adapterMenuPosition);
                }
                break;

            case 4:
                if (!shareContextEnabled) {
                    break;
                }
                // Shares one row's title, falling back to the activity's name wrapped in
                // listening_to when buildTrackTitle gives nothing.
                String title = "";
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterMenuPosition);
                    if (item != null) {
                        title = buildTrackTitle(item);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, ActivityMenuHelper.getActivityName(this, pendingTrackIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 11:
                /* download, then play when complete */
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemOffset);
                    if (selectedItem != null) {
                        // Downloads a streamable, non-live track and lets the cache service start
                        // playback through a pending intent once done. Each PendingIntent gets its
                        // own UniqueIds.next() request code so it is not merged with an earlier
                        // one for the same service. The play intent carries the row index,
                        // playlist id, manager prefix, title and a pending intent that loads the
                        // saved playlist.
                        if (selectedItem.isStreamable() && !selectedItem.type.isLiveStream()) {
                            int actionRequestId = UniqueIds.next();
                            Playlist playlist = this.playlist;
                            String trackTitle = selectedItem.title;
                            Intent playerIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.audio.action.PLAY", null, this, AudioService.class);
                            playerIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TRACK_INDEX", itemOffset);
                            playerIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playerIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_ID", playlist.id);
                            }
                            playerIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio216412_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && trackTitle.isEmpty() == false) {
                                playerIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TITLE", trackTitle);
                            }
                            Intent playlistIntent = Audio216412_PlaylistManager.createLoadIntent(this, "Audio216412_playlist.json");
                            playerIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), playlistIntent, 0));
                            PendingIntent playbackIntent = PendingIntent.getService(this, actionRequestId, playerIntent, 0);
                            if (playbackIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true carries the same pending intent.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true, playbackIntent);
                                } else {
                                    Intent cacherIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacherIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", selectedItem.uri);
                                    cacherIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", true);
                                    cacherIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY_INTENT", playbackIntent);
                                    startService(cacherIntent);
                                }
                                eventName();
                                getString(R.string.Audio216412_activity_title);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                /* add to cache queue */
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemOffset);
                    if (selectedItem != null) {
                        // Queues a download without playback, either directly or through a
                        // DOWNLOAD intent with AUTOPLAY false when no cache service is bound.
                        if (selectedItem.isStreamable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacherIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacherIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", selectedItem.uri);
                                cacherIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", false);
                                startService(cacherIntent);
                            } else {
                                cacheService.enqueueDownload(selectedItem.uri);
                            }
                        }
                    }
                }
                break;

            case 13:
                /* remove from cache queue */
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemOffset);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups simply play the selected row.
                playTrack(itemOffset);
                eventName();
                getString(R.string.Audio216412_activity_title);
                break;

            case 16:
                // Pausing acts only when the service plays this list and the row is the current
                // track.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemOffset)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                // Stopping follows the same rule as pausing: only for the current track of the
                // list the service is playing.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemOffset)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // For the service's current track this seeks to 0 and sets the cached item size to
                // 0; for any other row only the size is reset, and only with a bound cache
                // service. The list redraws when either happened.
                boolean positionChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemOffset)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemOffset), 0);
                        }
                        positionChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemOffset), 0);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the row's cached file directly, or through a DELETE intent when no cache
                // service is bound.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemOffset);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCacheFile(selectedItem.uri);
                        }
                    }
                }
                break;

            case 6:
                // Sets the item first because preparing GET_TRACK_INFO_DIALOG reads
                // gettingTrackInfo to start the lookup.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemOffset);
                    if (selectedItem != null) {
                        gettingTrackInfo = selectedItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(contextMenuItem);
        }
        return true;
    }

}
