/*
 * Background service that loads, expands and saves a playlist, reports each outcome through local
 * broadcasts and records its progress in shared preferences. Clients start it with action intents,
 * which onHandleIntent runs one at a time on the IntentService worker thread. onStartCommand sees
 * a cancel request at once and flags the running PlaylistFile or PlaylistBuilder. The static
 * currentPlaylist is stored by a successful load or expand and is the input to expand and save, so
 * one of those needs a loaded or set playlist first.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.prirebex.gending.gamelan.jawa.terbaru.Playlist.PlaylistBuilder;
import com.prirebex.gending.gamelan.jawa.terbaru.Playlist.PlaylistFile;
import com.prirebex.gending.gamelan.jawa.terbaru.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607649917_857ba48b58_PlaylistManager extends IntentService
	{
		/**
		 * Broadcast actions sent through the local broadcaster; each carries EXTRA_FILENAME,
		 * EXTRA_PLAYLIST_ID or EXTRA_STATUS as set by the method that sends it.
		 */
		public static final String BROADCAST_PLAYLIST_LOADED = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649917_857ba48b58.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649917_857ba48b58.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String BROADCAST_PLAYLIST_SAVED = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649917_857ba48b58.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String BROADCAST_PLAYLIST_EXPANDED = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649917_857ba48b58.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String BROADCAST_ERROR = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649917_857ba48b58.PlaylistManager.broadcast.ERROR";
		public static final String EXTRA_STATUS = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.STATUS";
		public static final String EXTRA_FILENAME = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_PLAYLIST_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.PLAYLIST_ID";
		
		private static final String ACTION_PREFIX = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649917_857ba48b58.PlaylistManager.";
		/**
		 * Preferences file that holds only the last status, under the PREFS_STATUS key.
		 */
		private static final String PREFS_NAME = "com.prirebex.gending.gamelan.jawa.terbaru.Audioplayer_1607649917_857ba48b58.PlaylistManager";
		private static final String PREFS_STATUS = "STATUS";
		private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
		private static final String EXTRA_MAX_AGE_MILLISECS = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
		private static final String EXTRA_FILES_RES_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.FILES_RES_ID";
		private static final String EXTRA_TITLES_RES_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TITLES_RES_ID";
		private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prirebex.gending.gamelan.jawa.terbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		/**
		 * Static so it outlives each service instance, because IntentService stops itself once its
		 * queue is empty and a later intent runs on a new instance.
		 */
		private static Playlist currentPlaylist;
		/**
		 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
		 * nothing resets it to false.
		 */
		private volatile boolean cancelled;
		private android.support.v4.content.LocalBroadcastManager broadcaster;
		/**
		 * Holds the value last given to setStatus; the broadcasts read it for EXTRA_STATUS.
		 */
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/**
		 * Volatile so onStartCommand and onDestroy on the main thread see the task the worker
		 * thread is running; it serves both loading and saving.
		 */
		private volatile PlaylistFile playlistLoader;
		private volatile PlaylistBuilder playlistExpander;

		public Audioplayer_1607649917_857ba48b58_PlaylistManager()
		{
			super("Audioplayer_1607649917_857ba48b58_PlaylistManager");
		}

		/**
		 * Builds a load request with a max age of 0, which load treats as never stale, so the file
		 * is read however old it is; without this extra, onHandleIntent defaults to one day.
		 */
		static Intent createLoadIntent(Context context, String filename)
		{
			Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607649917_857ba48b58_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			return intent;
		}

		/**
		 * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; a cancelled
		 * load returns null without setting a status, leaving onHandleIntent to report it.
		 */
		private Playlist load(String filename, long maxAgeMillis)
		{
			Playlist playlist = null;

			playlistLoader = new PlaylistFile();
			if(playlistLoader != null)
			{
				try
				{
					// Taken before the read so the file's age is measured from the start of the
					// request.
					long now = System.currentTimeMillis(); // time in milliseconds since 1970

					playlistLoader.load(this, filename);

					if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
					{
						// a max age of zero or less never treats the playlist as stale
						long ageInMilliSeconds = (now - playlistLoader.lastModified);
						// Example: with maxAgeMillis of one day (86400000) and a file modified two
						// days earlier, the age is 172800000, above the limit, so the playlist is
						// stale; a negative age, from a modification time later than now, is also
						// stale.
						if(maxAgeMillis <= 0L || ((ageInMilliSeconds >= 0L && ageInMilliSeconds <= maxAgeMillis)))
						{
							playlist = playlistLoader.read(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is notified here, before onHandleIntent checks for
							// cancellation, so it can receive a playlist that is then reported as
							// cancelled.
							AudioService.onPlaylistLoaded(playlist);
						}
						else
						{
							// the playlist is stale
							setStatus(PlaylistStatus.STALE);
						}
					}
					else if(playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				catch(FileNotFoundException e)
				{
					// just return null to indicate the playlist wasn't or couldn't be loaded
					setStatus(PlaylistStatus.NOT_FOUND);
				}
				catch(IOException e)
				{
					// just return null to indicate the playlist wasn't or couldn't be loaded
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			return playlist;
		}

		/**
		 * Returns UNKNOWN when nothing has been stored yet; the stored string must be a
		 * PlaylistStatus constant name, as saveStatus writes it, because valueOf throws on any
		 * other.
		 */
		static PlaylistStatus readStatus(ContextWrapper context)
		{
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			if(prefs != null && prefs.contains(PREFS_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));

			return status;
		}

		public static String getActionPrefix()
		{
			return ACTION_PREFIX;
		}

		/**
		 * Supplies the playlist that a later expand or save intent works from.
		 */
		static void setLoadedPlaylist(Playlist playlist)
		{
			currentPlaylist = playlist;
		}

		@Override protected void onHandleIntent(Intent intent)
		{
			if(intent != null)
			{
				String action = intent.getAction();
				if(ACTION_LOAD.equals(action))
				{
					// LOADING is stored first so isLoadingOrExpanding reports true while the file
					// is read.
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// One day applies only when the intent carries no max age; createLoadIntent
					// sets 0.
					long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

					if(filename == null || "".equals(filename))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						Playlist playlist = load(filename, maxAgeMillis);
						// Any of the three cancel signals overrides the load result, replacing
						// FRESH or any other status load set with CANCELLED_LOADING.
						if(cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled()))
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else
						{
							if(playlist != null)
							{
								if(playlist != null)
								{
									// announce that the playlist was loaded
									Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// Stored so a later expand or save works on this playlist.
									currentPlaylist = playlist;
									broadcast.putExtra(EXTRA_FILENAME, filename);
									broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcaster.sendBroadcast(broadcast);
								}
							}
							else
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The status tells receivers why nothing loaded, for example STALE
								// or NOT_FOUND.
								broadcast.putExtra(EXTRA_STATUS, status.name());
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcaster.sendBroadcast(broadcast);
							}
						}
					}
				}
				else if(ACTION_EXPAND.equals(action))
				{
					Playlist playlist = null;
					setStatus(PlaylistStatus.EXPANDING);
					// Copied into a local so a setLoadedPlaylist call during expansion does not
					// change the playlist used here.
					Playlist oldPlaylist = currentPlaylist;
					if(oldPlaylist != null)
					{
						String playlistId = oldPlaylist.id;
						
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns saving off; a null filename keeps the extra's
						// value, and save then reports ERROR_SAVING.
						boolean saveAfterExpanding =
							"".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

						// Checked before building, so a cancel received before this intent ran
						// skips the work.
						if(cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, oldPlaylist.id);
							return;
						}
						else if(oldPlaylist != null)
						{
							Resources resources = getResources();
							if(resources != null)
							{
								playlistExpander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
								if(playlistExpander != null)
								{
									String[] paths = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									PlaylistBuilder builder = playlistExpander;
									// The new playlist keeps the old id, name, folder and modes;
									// only the track list comes from the four resource arrays.
									builder.folder = oldPlaylist.folder;
									builder.expandMode = oldPlaylist.expandMode;
									builder.playbackMode = oldPlaylist.playbackMode;
									builder.repeatMode = oldPlaylist.repeatMode;
									playlist = builder.addTracks(paths, titles, descriptions, trackTypes).build();
								}
							}
						}
						// A cancel during the build wins over a built playlist.
						if(playlistExpander != null && playlistExpander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else if(playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if(playlist != null)
							{
								// announce that the playlist was expanded
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}

							// Saving comes after the expanded broadcast, so receivers get EXPANDED
							// before SAVED or a save error.
							if(saveAfterExpanding)
								save(playlist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						// There is no loaded playlist to expand, so the error broadcast carries
						// neither a filename nor an id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if(ACTION_SAVE.equals(action))
				{
					setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves the static playlist, which is null if nothing was loaded or set, and
					// save then reports ERROR_SAVING.
					save(currentPlaylist, filename);
				}
				else if(ACTION_CANCEL.equals(action))
				{
					// cancelling is handled in onStartCommand
				}
			}
		}

		/**
		 * Writes the playlist through a new PlaylistFile; success broadcasts SAVED and returns
		 * early, while a null playlist, a null or empty filename, or an IOException all fall
		 * through to ERROR_SAVING and an error broadcast.
		 */
		private void save(Playlist playlist, String filename)
		{
			if(playlist != null && filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// Stored in playlistLoader so onDestroy sees it, though onDestroy does not cancel
				// while status is SAVING.
				playlistLoader = new PlaylistFile(playlist);
				if(playlistLoader == null)
					return;
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// announce that the playlist was saved
					broadcastPlaylistSaved(filename);

					return;
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		/**
		 * Every status change is persisted at once so readStatus elsewhere sees it.
		 */
		private void setStatus(PlaylistStatus newStatus)
		{
			status = newStatus;
			saveStatus(PREFS_STATUS, newStatus);
		}

		private void broadcastPlaylistSaved(String filename)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}

		private void saveStatus(String key, PlaylistStatus newStatus)
		{
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putString(key, newStatus.name());
					// commit writes synchronously on the calling thread, so the preference is
					// current before any broadcast that follows.
					editor.commit();
				}
			}
		}

		/**
		 * Call to broadcast that an error occurred and status was updated
		 */
		private void broadcastError(String filename, String playlistId)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Receivers tell failures apart by this status, so setStatus must run before
			// broadcastError.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if(filename != null)
				broadcast.putExtra(EXTRA_FILENAME, filename);
			if(playlistId != null)
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcaster.sendBroadcast(broadcast);
		}

		static Playlist getLoadedPlaylist()
		{
			return currentPlaylist;
		}

		static boolean isExpanding(ContextWrapper context)
		{
			// Reads the persisted status, not the field, so it needs no service instance.
			return readStatus(context) == PlaylistStatus.EXPANDING;
		}

		static boolean isLoadingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = readStatus(context);
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		}

		static boolean isSavingOrExpanding(ContextWrapper context)
		{
			PlaylistStatus status = readStatus(context);
			return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		}

		@Override public void onCreate()
		{
			super.onCreate();
			// onCreate runs before any intent reaches onHandleIntent, and every broadcast depends
			// on this.
			broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		}

		@Override public void onDestroy()
		{
			// A save in progress is left to finish; only a pending or running load is marked
			// cancelled.
			if(status != PlaylistStatus.SAVING)
			{
				if(playlistLoader != null)
				{
					if(playlistLoader.isPending() || playlistLoader.isRunning())
					{
						playlistLoader.state = PlaylistFileState.CANCELLED;
					}
				}
			}
			// The expander is cancelled whatever the status.
			if(playlistExpander != null)
			{
				if(playlistExpander.isPending() || playlistExpander.isRunning())
				{
					playlistExpander.cancel();
				}
			}
			super.onDestroy();
		}

		/**
		 * Runs on the main thread as each intent arrives, before the intent is queued for the
		 * worker, so a cancel takes effect while an earlier intent is still running.
		 */
		@Override public int onStartCommand(Intent intent, int flags, int startId)
		{
			if(intent != null)
			{
				String action = intent.getAction();
				if(ACTION_CANCEL.equals(action))
				{
					cancelled = true;

					if(playlistLoader != null)
						playlistLoader.state = PlaylistFileState.CANCELLED;
					if(playlistExpander != null)
						playlistExpander.cancel();

					this.stopSelf();
				}
			}

			// Queues every intent for onHandleIntent, including a cancel, which onHandleIntent
			// ignores.
			return super.onStartCommand(intent, flags, startId);
		}
	}
