package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles three scenarios on the service's worker thread. 1. Loading a playlist
 * from a file. 2. Saving a playlist to a file. 3. Expanding resource file lists
 * into a playlist and then optionally saving that playlist.
 */
public class Audioplayer_1607649525_5f25a0bf26_PlaylistManager extends IntentService {

    /**
     * File to use for saving and loading playlist status.
     */
    private static final String PREFS_PLAYLIST_MANAGER_NAME = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649525_5f25a0bf26.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.";

    private static final String BROADCAST_PREFIX = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649525_5f25a0bf26.PlaylistManager.broadcast.";

    private static final String ACTION_PREFIX = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649525_5f25a0bf26.PlaylistManager.action.";

    /**
     * Action to load a playlist from a file.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * Action to expand files.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Action to save the current playlist to a file.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * Cancel any work being done.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Name of an extra indicating the maximum age of a playlist that is being
     * loaded. Is of type long.
     */
    public static final String PLAYLIST_MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Broadcast that a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    /**
     * Broadcast that a playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    /**
     * Broadcast that a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    /**
     * Broadcast that an error happened with the playlist manager.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    /**
     * Broadcast that a playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    /**
     * Status of playlist operation.
     */
    public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";

    /**
     * Resource ID for inputs to pass to PlaylistExpander.
     */
    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * ID of the playlist returned by the PlaylistExpander or created by the
     * PlaylistLoader.
     */
    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The filename where the playlist was loaded or to save the playlist to.
     */
    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";

    /**
     * Do save the playlist after it is expanded. If true, can optionally set
     * FILENAME_EXTRA.
     */
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    /**
     * Reads and writes playlist files.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    /**
     * Expands local files into a playlist.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * The current status of the playlist manager.
     */
    private volatile PlaylistStatus status;

    /**
     * True if the work has been cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Do not hold onto the current playlist for too long. It eats up memory.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor.
     */
    public Audioplayer_1607649525_5f25a0bf26_PlaylistManager() {
        // The name given to super names the worker thread. onHandleIntent runs there, one intent
        // at a time.
        super("Audioplayer_1607649525_5f25a0bf26_PlaylistManager");
        // This is held in memory only. The persisted status that readStatus returns is not touched
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Constructs an Intent for loading a playlist.
     * 
     * @param context Dependency-injected context.
     * @param filename Name of the playlist file.
     * @return Intent that can be passed to either startService or
     *         startForegroundService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1607649525_5f25a0bf26_PlaylistManager.class);

        // Pass along the filename.  It should not be empty.
        intent.putExtra(FILENAME_EXTRA, filename);

        // A max age of zero disables the staleness check.
        intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Loads a playlist file.
     * 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the volatile field so that onStartCommand and onDestroy, on the main thread, can
        // mark this load cancelled.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.lastModified;

                    // A max age of zero or less accepts any file. Otherwise the age must lie
                    // between 0 and the limit. With one day (86,400,000 ms), a file modified 2
                    // hours ago (age 7,200,000) is FRESH. A file dated in the future has a
                    // negative age and is STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist file is older than the maximum age.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null when the file was stale, missing, failed or cancelled. The status written above
        // tells these cases apart.
        return playlist;
    }

    /**
     * Reads the playlist manager status.
     * 
     * @param context Any context.
     * @return Status of the playlist manager, which may be
     *         <code>PlaylistStatus.UNKNOWN</code> if there is no
     *         recorded status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status comes from shared preferences rather than a field. Callers without a service
        // instance therefore see the last value written by any instance.
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // A stored string that names no constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN
                                .name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix that all actions will use.
     */
    public static String getActionPrefix() {
        return "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649525_5f25a0bf26.PlaylistManager.";
    }

    /**
     * Sets the current playlist. When a playlist is loaded it should be set.
     * 
     * @param playlist Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails at once. An empty filename is still
        // put on the error broadcast; a null one is left off.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Unable to save playlist.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left over from a load, so cancelling now targets this save.
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets and writes the status of the playlist manager.
     * 
     * @param status Playlist manager status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the preferences are updated together. broadcastError reads the field, so
        // callers set the status before broadcasting.
        this.status = status;
        writeStatus("STATUS", status);
    }

    /**
     * Broadcasts that a playlist was successfully saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the specified status to disk.
     * 
     * @param key Hash key for the status.
     * @param status Playlist manager status.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFS_PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                // commit writes synchronously on the calling thread. readStatus elsewhere sees the
                // new status as soon as this returns.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error, given information about the playlist.
     * 
     * @param filename File where the playlist either was loaded or saved.
     * @param id ID of playlist that was loaded or expanded.
     */
    private void broadcastError(String filename, String id) {

        // Broadcast that the error happened.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, which is why every caller calls setStatus before
        // this.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (id != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return The current playlist, if a playlist was set via the
     * setCurrentPlaylist method.
     */
    static Playlist getCurrentPlaylist() {
        // The static field outlives a single service instance. It returns the last playlist set by
        // any load or expansion until it is replaced.
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist manager is expanding a playlist.
     * 
     * @param context Dependency-injected context.
     * @return True if the playlist manager is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is loading or expanding a playlist.
     * 
     * @param context Dependency-injected context.
     * @return True if the playlist manager is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is saving or expanding a playlist.
     * 
     * @param context Dependency-injected context.
     * @return True if the playlist manager is saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left untouched. Only loads and expansions that are running or pending
        // get cancelled here.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * onStartCommand is used to set cancelled, so it can also be set for
     * pending actions.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. A cancel therefore
        // takes effect while earlier work is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancel flag and stop the service.
                cancelled = true;

                // Forcefully interrupt the PlaylistLoader state machine.
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                // Cancel the playlist expander.
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Starts an expansion and/or load of a playlist.
     * 
     * @param intent Action and other information used to define what kind of
     *            action is taking place.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent
                        .getStringExtra(FILENAME_EXTRA);

                // Defaults to one day.
                long maxAgeMillis = intent.getLongExtra(
                        PLAYLIST_MAX_AGE_EXTRA,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any file access. The one-day default
                // applies only when the max-age extra is absent, and createLoadIntent always sends
                // 0.
                if (filename == null || "".equals(filename)) {
                    // Fail with error loading playlist status.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast that the error happened.
                    broadcastError(filename,
                            null);

                } else {
                    // Load the playlist.
                    Playlist playlist = loadPlaylist(filename,
                            maxAgeMillis);

                    // Cancellation wins over the result. Even a playlist that was read is dropped,
                    // and its FRESH status is replaced by CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        // Broadcast that the error happened.
                        broadcastError(filename,
                                null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, because the broadcast carries only the
                            // filename and id. Receivers fetch the playlist itself with
                            // getCurrentPlaylist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(FILENAME_EXTRA,
                                    filename);
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            // Broadcast that the playlist was loaded.
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast a failure caused by not having a
                        // non-null playlist.
                        Intent broadcast = new Intent();
                        broadcast
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist, for example STALE or NOT_FOUND,
                        // so receivers can tell why nothing was loaded.
                        broadcast.putExtra(STATUS_EXTRA,
                                status.name());
                        broadcast.putExtra(FILENAME_EXTRA,
                                filename);

                        // Broadcast that the playlist was not loaded.
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds on currentPlaylist, which a load or setCurrentPlaylist must
                // have set first. Without it, expansion fails with ERROR_EXPANDING and an error
                // broadcast with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap it
                // mid-expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // A missing resource ID extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException. All four IDs must be supplied.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent
                            .getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs both the flag and a non-empty filename. A null filename still
                    // passes this test and then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                                    SAVE_AFTER_EXPANDING_EXTRA, false);

                    // Expand the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        // Expand the track list.
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(current.id,
                                    current.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Carry over settings from the current playlist.
                                playlistExpander.folder = current.folder;
                                playlistExpander.expandMode = current.expandMode;
                                playlistExpander.playbackMode = current.playbackMode;
                                playlistExpander.repeatMode = current.repeatMode;

                                // Set the inputs and expand.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Broadcast failure if the expansion was cancelled.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Keep a reference to the playlist, so that it will
                            // be ready for broadcast, saving, etc.
                            // Broadcast that the playlist has been expanded
                            // successfully.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces currentPlaylist, so a later SAVE writes the expanded list.
                            setCurrentPlaylist(playlist);

                            // Save the playlist ID to the intent.
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            // Broadcast that the playlist was expanded.
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // If requested, save the expanded playlist.
                        if (saveAfterExpanding) {
                            // The status moves on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING. A separate saved or error broadcast follows the
                            // expanded one.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Broadcast a failure caused by not having a non-null
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Broadcast a failure caused by not having a non-null
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. With none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist to the filename and broadcast if saved
                // successfully.
                savePlaylist(getCurrentPlaylist(), intent
                        .getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

}
