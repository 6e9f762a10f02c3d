/*
 * Runs playlist work on a background worker: a LOAD intent reads a playlist file and checks its
 * age, an EXPAND intent builds a larger playlist from the current one using string-array
 * resources, and a SAVE intent writes the current playlist to a file. Each step records a status
 * both in a volatile field and in private shared preferences, so static helpers such as readStatus
 * can answer without a service instance. Results and failures go out as local broadcasts carrying
 * the status name, file name or playlist id. The static currentPlaylist links the steps: LOAD and
 * EXPAND set it, while EXPAND and SAVE read it.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio216412_PlaylistManager extends IntentService {
	private static final String ns = "com.prirebex.gending.gamelan.jawa.terbaru.";
	private static final String servicePrefix = "Audio216412.PlaylistManager.";
	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; it stays null until a load, an expand or
	 * setCurrentPlaylist fills it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; it holds the file task for saving as well as for loading.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio216412_PlaylistManager() {
		super("Audio216412_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the freshness check in loadPlaylist, so the one-day default in
	 * onHandleIntent applies only to intents that omit this extra.
	 */
	static final Intent createLoadIntent(final Context activityContext, final String filename) {
		final Intent intent = new Intent(ns + servicePrefix + "action.LOAD", null, activityContext,
				Audio216412_PlaylistManager.class);
		intent.putExtra(ns + "PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(ns + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the read playlist only when the file loads without failure or cancellation and
	 * passes the age check; otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING when the task was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		this.loadTask = new Playlist.PlaylistFile();
		if (loadTask != null) {
			try {
				// Taken before load, so time spent loading is not counted in the file's age.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if ((!loadTask.isCancelled()) && (!loadTask.hasFailed())) {
					final long age = now - loadTask.lastModified;
					// Example: with maxAge of one day (86,400,000 ms) and a file modified
					// 90,000,000 ms before now, age exceeds maxAge and the result is STALE with
					// null; a negative age (timestamp after now) is also stale unless maxAge is 0
					// or less.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						result = loadTask.read(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loadTask.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(ns + "Audio216412.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static final String getActionPrefix() {
		return ns + servicePrefix;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save reuses loadTask, so this check keeps a running save from being marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loadTask != null) && (loadTask.isPending() || loadTask.isRunning())) {
				loadTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (this.expandTask != null) {
			if (expandTask.isRunning() || expandTask.isPending()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ns + servicePrefix + "action.LOAD").equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load, including the
				// empty-name failure path.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(ns + "PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAge = intent.getLongExtra(ns + "PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					final Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load and wins over the result, so a
					// playlist that finished just before a CANCEL is dropped and never becomes
					// current.
					if (cancelled || ((loadTask != null) && loadTask.isCancelled())
							|| ((this.expandTask != null) && this.expandTask.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist == null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ns + servicePrefix + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(ns + "PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra(ns + "PlaylistManager.extra.FILENAME", filename);
						this.broadcaster.sendBroadcast(broadcast);
					}
					else {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ns + servicePrefix + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcast.putExtra(ns + "PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra(ns + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if ((ns + servicePrefix + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source fixed even if setCurrentPlaylist runs on another
				// thread midway.
				final Playlist source = currentPlaylist;
				if (source != null) {
					Playlist playlist = null;
					// Kept before building so error broadcasts can still name the playlist when
					// the build yields nothing.
					final String playlistId = source.id;
					// The four ids name string arrays read in parallel by addTracks; each extra
					// defaults to 0 when absent.
					final int filesResId = intent.getIntExtra(ns + "PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(ns + "PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(ns + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(ns + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savePath = intent.getStringExtra(ns + "PlaylistManager.extra.FILENAME");
					// A missing path passes this test, and savePlaylist then reports ERROR_SAVING
					// for it.
					final boolean saveAfterExpanding = (!"".equals(savePath))
							&& intent.getBooleanExtra(ns + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, source.id);
						return;
					}
					else if (source != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// Stored in expandTask before any work so a CANCEL handled in
							// onStartCommand can call cancel on it while addTracks or build runs.
							this.expandTask = new Playlist.PlaylistBuilder(source.id, source.name);
							if (this.expandTask != null) {
								final String[] fileNames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = this.expandTask;
								// The expanded playlist keeps the folder and the expand, playback
								// and repeat modes of its source.
								builder.folder = source.folder;
								builder.expandMode = source.expandMode;
								builder.playbackMode = source.playbackMode;
								builder.repeatMode = source.repeatMode;
								playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
					// even if it returned a playlist.
					if ((this.expandTask != null) && this.expandTask.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ns + servicePrefix + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(ns + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, savePath);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist exists, so the error broadcast carries neither a file
					// name nor an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ((ns + servicePrefix + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(ns + "PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; a null playlist or name ends in
				// ERROR_SAVING inside savePlaylist.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if ((ns + servicePrefix + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, ahead of the queue, which is how a CANCEL
	 * reaches a task already running in onHandleIntent; the CANCEL intent is still queued by super
	 * and ignored there.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if ((ns + servicePrefix + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// Stopping triggers onDestroy, which cancels any tasks still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(ns + "Audio216412.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus called right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// Held in loadTask so a CANCEL can mark the save task cancelled as well.
			this.loadTask = new Playlist.PlaylistFile(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				}
				catch (final IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds broadcast extras in this instance; the preference entry serves the static
	 * readers in other components.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ns + servicePrefix + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(ns + "PlaylistManager.extra.FILENAME", filename);
		this.broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * The status name is always included, while the file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ns + servicePrefix + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(ns + "PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcast.putExtra(ns + "PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(ns + "PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
