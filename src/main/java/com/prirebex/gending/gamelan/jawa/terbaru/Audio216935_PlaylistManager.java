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
 * A service that loads, expands and saves the current playlist in the
 * background. These operations may take a long time and cannot be done in
 * the UI thread, so they must be done in the background. An
 * {@link IntentService} is enough for our needs here.
 * <p>
 * All playlist manager services are requested through {@link Intent}s:
 * <ul>
 * 	<li><b>LOAD</b> the playlist from a file.</li>
 * 	<li><b>EXPAND</b> the current playlist with tracks from resources.</li>
 * 	<li><b>SAVE</b>: save current playlist to a file on the device.</li>
 *  <li>CANCEL: Cancel a request in progress</li>
 * </ul>
 * Results are reported back through local broadcasts, and the status of
 * the last operation is kept in the shared preferences.
 */
public class Audio216935_PlaylistManager extends IntentService {

	/**
	 * Prefix for all actions that this intent service can handle. Used
	 * to create intent filters for catching those intents.
	 */
	static final String ACTION_PREFIX = "com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager.";

    // The current playlist (static so it can be used by any component).
    static private Playlist currentPlaylist;

	// PUBLIC INTENT ACTION STRINGS ////////////////////////////////////////////

	// Actions we support
	// LOAD the playlist from the file named in the FILENAME extra.
	public static final String ACTION_LOAD_PLAYLIST =
		ACTION_PREFIX + "action.LOAD";

	// Expand the current playlist with the tracks listed in string-array
	// resources and make the result the current playlist.
	public static final String ACTION_EXPAND_PLAYLIST =
		ACTION_PREFIX + "action.EXPAND";

	// SAVE the current playlist to the file named in the FILENAME extra.
	public static final String ACTION_SAVE_PLAYLIST =
		ACTION_PREFIX + "action.SAVE";

	// CANCEL running load and expand operations and stop the service.
	public static final String ACTION_CANCEL_LOADING =
		ACTION_PREFIX + "action.CANCEL";

	// The rest are NOTIFICATIONS sent upon the completion of a request or
	// change in status, so clients can respond appropriately.

	// Sent on PLAYLIST LOADED. Carries extras FILENAME and PLAYLIST_ID.
	public static final String BROADCAST_PLAYLIST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	// Sent on PLAYLIST NOT LOADED (or not loaded fresh).
	// Carries extra FILENAME and error STATUS.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Sent on PLAYLIST EXPANDED. Carries extra PLAYLIST_ID.
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Sent on PLAYLIST SAVED. Carries extra FILENAME.
	public static final String BROADCAST_PLAYLIST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Sent on errors and cancellations. Carries extra STATUS and, when
	// known, FILENAME and PLAYLIST_ID.
	public static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";


	// EXTRAS THAT CLIENTS CAN PUT IN THEIR INTENTS ////////////////////////////

	// GENERAL field: the name of the file we want to load or store.
	public static final String EXTRA_FILENAME =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME";

	// GENERAL field we accept: the MAXIMUM FILE AGE (in milliseconds) of a
	// file that we are willing to load. If the file is older than that,
	// we will report back that the file has not been loaded. Zero or less
	// means any age is accepted.
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// When expanding a playlist, we need these:
	// - the resource IDs of the string arrays with the tracks' files, titles,
	//   descriptions and types
	public static final String EXTRA_FILES_RES_ID =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// - whether or not we should save the playlist after expanding it.
	public static final String EXTRA_SHOULD_SAVE_AFTER_EXPANDING =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// RESPONSE: ID of the playlist concerned.
	public static final String EXTRA_PLAYLIST_ID =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.PLAYLIST_ID";

	// RESPONSE: In case of an error, arguments about the error:
	public static final String EXTRA_STATUS =
		"com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS";

	// SharedPrefs: the preferences file name:
	public static final String PLAYLIST_MANAGER_PREFS =
		"com.prirebex.gending.gamelan.jawa.terbaru.Audio216935.PlaylistManager";

	/**
	 * The playlist file currently being loaded or saved. Volatile so that
	 * a cancellation request can reach it.
	 */
	private volatile Playlist.PlaylistFile loader;

    // Playlist builder
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * If this is true, then loading operations should be aborted. It is set
     * when a CANCEL request arrives.
     */
    private volatile boolean cancelled;

    // Status of the currently loaded item or operation in progress
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcast manager (sends broadcasts to the app's components)
    private LocalBroadcastManager broadcastManager;


    /**
     * Creates an {@link Intent} to load the playlist.
     * This method is preferable, because it makes sure that the intent
     * uses the proper action and extras, so we don't need to replicate
     * that knowledge elsewhere. Just do
     * <code>
     * Intent intent = Audio216935_PlaylistManager.createLoadIntent(this, filename);
     * startService(intent);
     * </code>
     * @param context The context
     * @param filename Name of the file to load
     * @return An intent that may be used to start this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
    			Audio216935_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // load no matter what age
		return intent;
    }

    /**
     * Loads a playlist file, given its pathname. Called when a LOAD request
     * is handled.
     * @param filename Pathname of the file to load.
     * @param maxAgeMillis Maximum tolerable age, in milliseconds, of the file.
     *                     If the file is <b>older</b> than this age, it is
     *                     considered stale and it is not read (a failure
     *                     status will be set). Zero or less means any age.
     * @return The loaded playlist, if successful, or null if failed (and the
     *         status has been set appropriately).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

	    // Use a task object to load and save the play list
	    loader = new Playlist.PlaylistFile();
	    if (loader != null) {

			try {
				// The time is taken before loading so the age is measured at the start. Example:
				// start at 10,000 ms, lastModified 4,000 ms, age 6,000 ms; the file is read when
				// maxAgeMillis is 0 or less, or 6,000 or more.
				long timeBeforeLoading = System.currentTimeMillis();

				// Load the file from the specified location.
				loader.load(this, filename);

				// If the loading was cancelled while we were loading, don't
				// even continue trying to process the playlist.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				// Returns null. On cancellation no status is set here; the caller checks for it
				// and reports it.
				if (loader.isCancelled() || loader.hasFailed()) return playlist;

				// Age of the file when loading started.
				long ageMillis = timeBeforeLoading - loader.lastModified;

				// Not stale at all? Then go ahead and load from it.
				// Otherwise we have a file that is too old for us. Return null
				// to indicate that load was not attempted.
				if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {

					// File is good enough for us. Go ahead and load playlist
					// from the data in it.
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);

					// Tell the audio service about the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					// Also reached when lastModified is later than the start time, since a
					// negative age is not accepted.
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnf) {
				// This catch must stay before the IOException one, its superclass. Otherwise a
				// missing file would report ERROR_LOADING instead of NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

	    }

	    return playlist;
    }

	/**
	 * Reads the last status written by setStatus, or UNKNOWN if none was ever written. The status
	 * is stored by enum name, so renaming a PlaylistStatus constant breaks valueOf on values
	 * already stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		// This is a static method that can be used by larger components who
		// wish to query the status of this service. They can only read the
		// status and are NOT allowed to write it!
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and "STATUS" key that setStatus writes to.
		SharedPreferences prefs = wrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Returns the prefix of all actions that this service understands. */
	public static String getActionPrefix() { return Audio216935_PlaylistManager.ACTION_PREFIX; }

    /**
     * Replaces the shared playlist directly; no broadcast is sent and no status is changed.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
        
    }

    /**
     * The parameter hides the static field. A null playlist, or a null or empty filename, gives
     * ERROR_SAVING and an error broadcast without a playlist id.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the save starts, so onDestroy leaves this save running instead of
		// cancelling it.
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so a CANCEL arriving now also marks this file object cancelled.
		loader = new Playlist.PlaylistFile(currentPlaylist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here. The field feeds broadcast extras, and the stored copy
	 * serves readStatus in other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

    /**
     * Constructor: open for business.
     */
    public Audio216935_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio216935_PlaylistManager");
    }

	@Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any request is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled when the service goes away, but not while
		// a save is in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    // Requests run one at a time on the worker thread, in arrival order, so LOAD, EXPAND and
	    // SAVE never overlap.
	    if (intent != null) {
	    	// Use the preference manager to store, in the preferences,
	    	// flags saying what operation is in progress.
	    	Playlist playlist = null;
	    	String action = intent.getAction();
	    	if (ACTION_LOAD_PLAYLIST.equals(action)) {

	    		// Stored first, so isLoadingOrExpanding reports true for the whole load.
	    		setStatus(PlaylistStatus.LOADING);

	    		// Load playlist from the given filename.
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// One day applies only when the extra is missing; createLoadIntent always sends 0,
	    		// which accepts any age.
	    		long maxAge = intent.getLongExtra(
	    				EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
	    		if (filename == null || "".equals(filename)) {
	    			// No file name given: nothing to load.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
	    			return;
	    		}
	    		// Do the loading (loadPlaylist sets the status).
	    		playlist = loadPlaylist(filename, maxAge);
	    		// A cancel from onStartCommand wins even when the file was read and FRESH was
	    		// already set; the result is then dropped.
	    		if (cancelled || (loader != null && loader.isCancelled()) ||
	    				(expander != null && expander.isCancelled())) {
	    			// Cancelled while loading: report it and drop the result.
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
    				return;
	    		}
	    		// Null means stale, not found or a read error; loadPlaylist already set the
	    		// status, which is sent in EXTRA_STATUS.
	    		if (playlist == null) {
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	    			return;
	    		}

	    		// Notify the app that the playlist is loaded
	    		Intent broadcastIntent = new Intent();
	    		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		// The shared playlist changes only after a load that succeeded and was not
	    		// cancelled.
	    		currentPlaylist = playlist;
	    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		broadcastManager.sendBroadcast(broadcastIntent);
	    	}
	    	else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);

	    		// Use the currently-loaded playlist to get playlist metadata
	    		Playlist current = currentPlaylist;
	    		String playlistId = null;
	    		// All four ids are required. A missing extra stays 0, and getStringArray throws
	    		// Resources.NotFoundException for an id it cannot find.
	    		int filesResId = 0;
	    		int titlesResId = 0;
	    		int descriptionsResId = 0;
	    		int trackTypesResId = 0;
	    		String filename = null;
	    		boolean shouldSave = false;
	    		// Expanding needs a current playlist, because its id, name, folder and modes seed
	    		// the new one.
	    		if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else {
					// Save the playlist id
					playlistId = current.id;

					// Parse the int arguments of the intent to retrieve their resource
					// IDs so we know the resource names to process.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save follows only when the flag is set and the filename is not empty. A
					// null filename passes this test, but savePlaylist then reports ERROR_SAVING.
					shouldSave = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SHOULD_SAVE_AFTER_EXPANDING, false);
				}

				// Build the playlist
				if (cancelled) {
					// Reported here; nothing more to do
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// A cancel that arrives before building starts is reported here, without
					// touching resources.
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) {
					Resources res = getResources();
					playlist = null;
					if (res != null) {
						// Create playlist builder object
						expander = new Playlist.PlaylistBuilder(
								current.id, current.name);

						if (expander != null) {
							// Expand it!
							// First get the files (and titles) to process from the resources,
							// given their resource ids
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the folder and the expand, playback and
							// repeat modes of the current one.
							expander.folder = current.folder;
							expander.expandMode = current.expandMode;
							expander.playbackMode = current.playbackMode;
							expander.repeatMode = current.repeatMode;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Easy places to check for cancellation request(s)
				if (expander != null && expander.isCancelled()) {
					// Checked after building, so a cancel during expansion discards a playlist
					// that was fully built.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	    		if (playlist != null) {
	    			// Order: status, audio service, shared playlist, broadcast, then the optional
	    			// save.
	    			setStatus(PlaylistStatus.EXPANDED);

	    			AudioService.onPlaylistExpanded(playlist);

	    			// Notify the app that the playlist is loaded (expanded is a form of loading)
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save's status (SAVED or ERROR_SAVING) overwrites EXPANDED.
					if (shouldSave) {
						savePlaylist(playlist, filename);
						return;
					}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
	    			return;
	    		}
	    	}
	    	else if (ACTION_SAVE_PLAYLIST.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		// The local copy hides the static field and is read once for this request.
	    		Playlist currentPlaylist = Audio216935_PlaylistManager.currentPlaylist;
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
	    	}
	    	else if (ACTION_CANCEL_LOADING.equals(action)) {
	    		/* This is handled by onStartCommand */
			}
	    }
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, newStatus.name());
		// commit writes synchronously on the worker thread, so readStatus sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	    	String action = intent.getAction();
	    	// Handled here on the main thread, because in onHandleIntent the CANCEL would wait in
	    	// the queue until the current request had finished.
	    	if (Audio216935_PlaylistManager.ACTION_CANCEL_LOADING.equals(action)) {
				// Cancel all things going on: flag the cancellation and
				// tell the loader and the expander to stop.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if (expander != null) expander.cancel();

				// Then stop this service.
				stopSelf();
	    	}
		}
	    // The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
	}

    /**
     * These read the stored status, so any component with a context can call them without binding
     * to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	// B R O A D C A S T E R   S T U F F /////////////////////////////////////

	private void broadcastPlaylistSaved(String filename) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Uses the status field as it is now, so callers set the status before calling this.
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
}
