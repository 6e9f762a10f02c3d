/*
 * Loads, expands and saves the playlist on one IntentService worker thread, one request at a time,
 * and reports each outcome through local broadcasts. Each step sets a PlaylistStatus that is kept
 * in a field and also committed to private shared preferences, so other components can poll it
 * through readStatus and the is* helpers. The resulting playlist sits in a static field, so a save
 * or expand works on whatever an earlier load or expand left there. A cancel request is handled in
 * onStartCommand on the main thread, which flags the running PlaylistFile or PlaylistBuilder for
 * the worker to check afterwards.
 */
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

public class Audioplayer_1607649751_1f9565ad36_PlaylistManager extends IntentService {
	// Intent actions
	public static String getActionPrefix() {
		// The trailing dot lets the action and broadcast names below be appended directly, and the
		// preferences file name is this prefix without that dot.
		return "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649751_1f9565ad36.PlaylistManager.";
	}

	static private final String actionPrefix = Audioplayer_1607649751_1f9565ad36_PlaylistManager.getActionPrefix();

	/**
	 * These actions are package-private, so only code in this package, such as makeLoadIntent,
	 * builds the request intents.
	 */
	static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	static final String ACTION_SAVE = actionPrefix + "action.SAVE";
	static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	// Intent extras
	public static final String EXTRA_FILENAME = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent, a
	 * load uses one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only by an expand request whose filename extra is not an empty string; a missing
	 * filename still reaches savePlaylist, which then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The four resource-id extras name string arrays that an expand request reads and passes
	 * together to addTracks; each one defaults to zero when absent.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries the PlaylistStatus name on error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends without a playlist and without cancellation, with the status set by
	 * loadPlaylist, such as NOT_FOUND or STALE.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	// Preferences
	private final static String PREFERENCES_FILE = actionPrefix.substring(0,actionPrefix.length() - 1);
	/**
	 * Key under which writeStatus stores the enum constant's name().
	 */
	private final static String PREFNAME_STATUS = "STATUS";

	// Member vars
	private volatile Playlist.PlaylistFile playlistFile;
	// playlistBuilder volatile is for the onDestroy function
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	// In-memory copy of the status; it is also persisted to the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set from onStartCommand when a cancel request arrives
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate, which runs before any onHandleIntent call that broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives this service instance, which stops itself when its queue is empty,
	 * and other components can read it through the getter.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1607649751_1f9565ad36_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audioplayer_1607649751_1f9565ad36_PlaylistManager");
	}

	// Builds a load request that ignores the age of the playlist file
	static Intent makeLoadIntent(final Context context, final String filename) {
		// An explicit intent: the component class routes it to this service.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607649751_1f9565ad36_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist accept the file whatever its modification time.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1607649751_1f9565ad36_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audioplayer_1607649751_1f9565ad36_PlaylistManager.currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREFNAME_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text matches no constant.
			retval = PlaylistStatus.valueOf(sp.getString(PREFNAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return retval;
	}

	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the value is stored before the worker goes on to
				// the next step.
				editor.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus status) {
		// The field feeds the broadcasts and onDestroy, and the preference serves readStatus
		// callers in other components.
		this.status = status;
		writeStatus(PREFNAME_STATUS, status);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		// Stop any work still in progress; a playlist file being saved is left alone
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					// Setting the state directly tells a load still in progress to stop.
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			// The builder is cancelled whatever the status is.
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	private void savePlaylist(final Playlist playlist,
						 		 		  final String filename) {
		// A missing playlist, or a null or empty filename, reports ERROR_SAVING; broadcastError
		// leaves out the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field so a later cancel can reach it, while the SAVING status stops
			// onDestroy from cancelling it.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}

	private void broadcastError(final String filename, final String playlistid) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so each caller sets the error status first, and every
		// caller here does so.
		intent.putExtra(EXTRA_STATUS,status.name());

		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistid != null) intent.putExtra(EXTRA_PLAYLIST_ID,playlistid);


		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT); // Needed to receive
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(final String filename,
								  				 final long maxAgeMillisecs) {
		Playlist retval = null;
		// A new PlaylistFile for each load replaces the old one, so a cancel or onDestroy acts on
		// this load.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's
				// measured age.
				final long curMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					// For example, a file modified two hours earlier is 7200000 ms old, which is
					// within the default one-day limit; a lastModified later than curMillisecs
					// gives a negative age, which becomes STALE unless the limit is zero or less.
					final long ageMillisecs = curMillisecs - playlistFile.lastModified;
					// A max age of zero or less means any age is accepted
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						retval = playlistFile.read(this);

						setStatus(PlaylistStatus.FRESH);

						// The audio service hears about the playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(retval);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before IOException, which FileNotFoundException extends, so a
				// missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// LOADING is set before the filename is checked, so pollers see activity right
				// away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is 86400000 millisecs or 24 hours
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins even if a playlist was read. The cancel flag, a cancelled
					// file or a cancelled builder each count.
					if (cancelled ||
							  (playlistFile != null && playlistFile.isCancelled()) ||
							  (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes the shared current playlist before any listener
							// is told.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				final Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;

					// A missing resource-id extra leaves zero, which names no resource, so the
					// getStringArray call below would throw.
					final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// This flag is computed before the cancel check, but it is used only after a
					// successful expansion.
					final boolean shouldsave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the builder exists ends the request here,
					// without expanding.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null,oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							Playlist newplaylist = null;

							// The builder takes the old playlist's id and name, and below its
							// folder and modes, so the expanded playlist keeps the old identity
							// and settings while its tracks come from resources.
							playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (playlistBuilder != null) {
								final String[] files = res.getStringArray(filesresid);
								final String[] titles = res.getStringArray(titlesresid);
								final String[] descriptions = res.getStringArray(descriptionsresid);
								final String[] types = res.getStringArray(tracktypesresid);
								playlistBuilder.folder = oldPlaylist.folder;
								playlistBuilder.expandMode = oldPlaylist.expandMode;
								playlistBuilder.playbackMode = oldPlaylist.playbackMode;
								playlistBuilder.repeatMode = oldPlaylist.repeatMode;

								newplaylist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
							}
							playlist = newplaylist;
						}
					}

					// A builder that was cancelled during the build is reported as
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service is told before the broadcast goes out and before any
						// save.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}

						// Save playlist after expanding if requested
						if (shouldsave) {
							// The save runs on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					// Cannot expand because there is no existing current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; a null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The cancel is handled here, because onHandleIntent would see it only after the
            // request currently running had finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any builder still
                // running.
                stopSelf();
            }
        }

        // The cancel intent still goes to the superclass, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
}
