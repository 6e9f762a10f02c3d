/*
 * Runs an Android service that manages a cache of downloaded audio files for whichever cache file
 * name is currently selected. It keeps the entries in an AudioCacheMap held in `cache`. Work is
 * started by sending intents to the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Their local broadcasts come back through four inner receivers, which
 * update `cache` and re-announce the results as AudioCache broadcasts. Several fields are shared
 * across these paths: `currentFileName`, the in-flight loader and saver names, the
 * `downloadingUris` set and the `activeOperations` counter. Each download raises that counter;
 * each final result for a tracked URI lowers it, and at zero the service saves if dirty and leaves
 * the foreground.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.prirebex.gending.gamelan.jawa.terbaru.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheController queries and updates are delegated to the AudioCacheMap in `cache`; each is
 * guarded because `cache` is null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Handles the five FileDownloader results. A broadcast is acted on when it came from a
	 * download started for the selected cache file, or when its URI is an entry of the current
	 * map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUDIO_CACHE_FILENAME");
			// download() writes currentFileName into this extra. Example: a download started while
			// "a" was selected, then the user switched to "b": this is false, so a DOWNLOADED
			// result also takes the updater path further down.
			boolean isForegroundDownload = (filename != null && filename.equals(currentFileName));
			if ("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String downloadFrom = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
				// Tracking happens here as well as in download(); the set ignores duplicates, so a
				// URI is never counted twice.
				if (downloadFrom != null && downloadFrom.length() > 0 && (isForegroundDownload || cache.contains(downloadFrom))) {
					final String downloadTo = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH");
					cache.setStatus(downloadFrom, CacheItemStatus.DOWNLOADING);
					trackDownload(downloadFrom);
					broadcastDownloading(downloadFrom, downloadTo);
				}
			}
			if ("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String downloadFrom = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0) {
					if (isForegroundDownload || cache.contains(downloadFrom)) {
						final String downloadTo = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH");
						// The downloaded flag is set before the status changes, so anything
						// reacting to the DOWNLOADED status already sees the item as downloaded.
						cache.setDownloaded(downloadFrom, true);
						cache.setStatus(downloadFrom, CacheItemStatus.DOWNLOADED);
						// The autoplay PendingIntent fires only after the file is recorded as
						// present; a cancelled PendingIntent is ignored.
						boolean autoplay = intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// This must be computed before the URI is removed from downloadingUris,
						// because isPending reads that set; afterwards it would be false and the
						// counter would never drop.
						boolean considerDownloaded = (isForegroundDownload || isPending(downloadFrom));
						// The set is dropped to null once empty; trackDownload and isPending both
						// handle null.
						if (downloadingUris != null) {
							downloadingUris.remove(downloadFrom);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							} // if
						} // if
						broadcastDownloaded(downloadFrom, downloadTo);
						// Each download that went through startForegroundNotification holds one
						// count. Example: two downloads give 2; the first DOWNLOADED gives 1, the
						// second gives 0, which saves pending changes and removes the
						// notification. The clamp keeps extra results from pushing the count below
						// zero.
						if (considerDownloaded) {
							--activeOperations;
							if (activeOperations <= 0) {
								activeOperations = 0;
								saveIfDirty();
								stopForeground(true);
							}
						}
					}
					// This runs even when the block above ran. A result for another cache file is
					// handed to AudioCacheUpdater, which records the file as downloaded in that
					// file's cache.
					if (!isForegroundDownload) {
						final String targetPath = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH");
						if (filename != null && filename.length() > 0 && downloadFrom != null && downloadFrom.length() > 0 && targetPath != null && !targetPath.isEmpty()) {
							// All original extras are copied first, including AUTOPLAY and
							// AUTOPLAY_INTENT, then the file, key and path are set explicitly.
							// startForegroundService is used because the updater is launched from
							// a background receiver.
							Intent updaterIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.KEY", downloadFrom);
							updaterIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PATH", targetPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String downloadFrom = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && (isForegroundDownload || cache.contains(downloadFrom))) {
					// Missing extras default to 0. The int casts below give meaningful values only
					// for sizes under 2^31 bytes.
					final long progress = intent.getLongExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TOTAL_BYTES", 0);
					// Only the last path segment is shown. Example: "/x/audio/abc.mp3" becomes
					// "abc.mp3"; a backslash is tried only if no slash exists; "clip.mp3" stays as
					// is; a null path gives "".
					String detail = "";
					String target = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH");
					if (target != null) {
						detail = target;
						int slashPosition = detail.lastIndexOf('/');
						if (slashPosition < 0) {
							slashPosition = detail.lastIndexOf('\\');
						}
						if (slashPosition >= 0) {
							detail = detail.substring(slashPosition + 1);
						}
					}
					// The single shared builder is reused, and the id matches the one given to
					// startForeground, so each update replaces the foreground notification instead
					// of adding a new one.
					Notification notification = getNotificationBuilder().setContentText(detail).setProgress((int) total, (int) progress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// A cancel sets the status (which reaches status listeners) and releases the operation
			// count if the URI was tracked; nothing else is broadcast.
			if ("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String downloadFrom = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && (isForegroundDownload || cache.contains(downloadFrom))) {
					cache.setStatus(downloadFrom, CacheItemStatus.CANCELLED);
					boolean considerDownloaded = (isForegroundDownload || isPending(downloadFrom));
					if (considerDownloaded) {
						if (downloadingUris != null) {
							downloadingUris.remove(downloadFrom);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							} // if
						} // if
						--activeOperations;
						if (activeOperations <= 0) {
							activeOperations = 0;
							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
			// The downloader's message, when present, is forwarded in the FILE extra of an
			// AudioCache ERROR; otherwise FILE is empty.
			if ("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
				final String downloadFrom = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
				if (downloadFrom != null && downloadFrom.length() > 0 && (isForegroundDownload || cache.contains(downloadFrom))) {
					cache.setStatus(downloadFrom, CacheItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(errorMessage);
					} else {
						broadcastError();
					}
					// Same bookkeeping as for DOWNLOADED: the pending check comes before removal
					// from the set.
					boolean considerDownloaded = (isForegroundDownload || isPending(downloadFrom));
					if (considerDownloaded) {
						if (downloadingUris != null) {
							downloadingUris.remove(downloadFrom);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							} // if
						} // if
						--activeOperations;
						if (activeOperations <= 0) {
							activeOperations = 0;
							saveIfDirty();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts only to results for the save started last (saverFileName). Every outcome clears that
	 * name, so the next startSaving for the same file is not blocked, and starts the load named in
	 * pendingFileName, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(saverFileName)) {
					// Only a successful save updates lastSaveTime. After a cancel or error the
					// cache stays dirty, so the next saveIfDirty tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					saverFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(saverFileName)) {
					broadcastCancelled(filename);
					saverFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(saverFileName)) {
					broadcastError();
					saverFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load: a normal load of the selected file, and a merge-and-delete load
	 * of an older file started by mergeAndDelete().
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean processed = false;
						// A merge is never done into the selected file itself. If the loaded map
						// is not in the static registry, nothing happens and nothing is broadcast.
						if (filename.length() > 0 && !filename.equals(currentFileName)) {
							AudioCacheMap cacheMap = getCacheMap(filename);
							if (cacheMap != null) {
								if (cacheMap != null) {
									cacheMap.deleteListener = mapListener;
									cacheMap.statusListener = statusListener;
									// Entries gathered so far move into the loaded map, which then
									// becomes the current cache and is registered under
									// currentFileName. Both names point to the same map until the
									// old name is removed below.
									if (cacheMap != cache && cache != null) {
										cacheMap.mergeFrom(cache);
									} // if
									cache = cacheMap;
									putCacheMap(currentFileName, cache);
								} // if
								// The old file is looked up in the app's files directory and
								// deleted on a background task; a failure only produces an error
								// broadcast.
								File file = getFileStreamPath(filename);
								String filePath = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean success) {
											if (!success) {
												broadcastErrorMessage(getString(R.string.unable_to_delete_file, filePath));
											} // if
										}
									}).execute(filePath);
								} // if
								// Marking the name as not found makes later mergeAndDelete calls
								// for it return at once, so a file is merged only once.
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								processed = true;
							} // if
						} // if
						// LOADED is announced only when a merge really took place.
						if (processed) {
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// loaderFileName still equals filename here. If setCurrentFile finds no
						// registered map, the loadFile it calls therefore returns early and no
						// second load starts. With a map, entries gathered while loading are
						// merged into it.
						if (filename.equals(currentFileName)) {
							setCurrentFile(filename, true);
							if (filename.equals(pendingFileName)) {
								pendingFileName = "";
							} // if
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loaderFileName = "";
						} else if (filename.equals(loaderFileName)) {
							loaderFileName = "";
						} // if
					} // if
				} // if
			} // if
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				if (filename != null && filename.equals(loaderFileName)) {
					broadcastCancelled(filename);
					loaderFileName = "";
				}
			}
			// In merge mode a missing file is marked so it is not tried again; in normal mode an
			// error is broadcast only if this was the tracked load.
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loaderFileName)) {
						broadcastError();
						loaderFileName = "";
					} // if
				} // if
			}
			// Merge-mode errors are dropped and the file is not marked, so a later mergeAndDelete
			// tries it again.
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loaderFileName)) {
						broadcastError();
						loaderFileName = "";
					} // if
				} // if
			}
		}
	}

	/**
	 * Handles results from the AudioCacheUpdater started for downloads that belonged to another
	 * cache file; the URI arrives in the KEY extra.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.KEY");
				if (downloadFrom != null && downloadFrom.length() > 0) {
					String targetFile = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// If the URI is still tracked, it is closed out like a DOWNLOADED result.
					// Otherwise DOWNLOADED is only re-announced, and the counter is left alone.
					if (isPending(downloadFrom)) {
						if (downloadingUris != null) {
							downloadingUris.remove(downloadFrom);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							} // if
						} // if
						broadcastDownloaded(downloadFrom, targetFile);
						--activeOperations;
						if (activeOperations <= 0) {
							activeOperations = 0;
							saveIfDirty();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(downloadFrom, targetFile);
					}
				}
			}
			// Cancel and error only release a tracked operation; no AudioCache broadcast is sent
			// for them.
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.KEY");
				if (downloadFrom != null && downloadFrom.length() > 0 && isPending(downloadFrom)) {
					if (downloadingUris != null) {
						downloadingUris.remove(downloadFrom);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						} // if
					} // if
					--activeOperations;
					if (activeOperations <= 0) {
						activeOperations = 0;
						saveIfDirty();
						stopForeground(true);
					}
				}
			}
			if ("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String downloadFrom = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.KEY");
				if (downloadFrom != null && downloadFrom.length() > 0 && isPending(downloadFrom)) {
					if (downloadingUris != null) {
						downloadingUris.remove(downloadFrom);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						} // if
					} // if
					--activeOperations;
					if (activeOperations <= 0) {
						activeOperations = 0;
						saveIfDirty();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * The size argument for every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * A static registry of maps keyed by cache file name, so it outlives any one service instance.
	 * It is created on first put as a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * An empty name means no cache file is selected; download() and cancelDownload() pass this
	 * value to the downloader.
	 */
	private String currentFileName = "";
	/**
	 * loaderFileName and saverFileName hold the file whose load or save is in flight and block a
	 * second request for the same name. pendingFileName is loaded once the current save ends.
	 */
	private String loaderFileName, saverFileName, pendingFileName = "";
	/**
	 * The cache counts as dirty while lastActivityTime is later than lastSaveTime; the status
	 * listener and load results raise the first, a SAVED result raises the second.
	 */
	private long lastActivityTime, lastSaveTime;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * An optional extra listener that receives each status change after the broadcast has been
	 * sent.
	 */
	private AudioCacheController.StatusListener listener;
	/**
	 * Attached as the delete listener of each map the service adopts; it turns file deletion
	 * results into DELETED or ERROR broadcasts that carry the key.
	 */
	private AudioCacheMap.CacheMapListener mapListener = new AudioCacheMap.CacheMapListener() {
		@Override
		public void onFileDeleted(String key, String targetFile, boolean success) {
			if (success) {
				broadcastDeleted(key, targetFile);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, targetFile));
			} // if
		}
	};
	/**
	 * This map exists from construction, but it has no status listener until onCreate attaches
	 * one.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), mapListener);
	/**
	 * Every item status change marks activity, which makes the cache dirty, then broadcasts
	 * STATUS_CHANGE and notifies the optional listener.
	 */
	private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItemStatus status) {
			lastActivityTime = System.currentTimeMillis();
			broadcastStatusChange(key, status);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Set in onCreate; every broadcast helper uses it, so none may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs with a download or update in flight; null rather than empty when none are left.
	 */
	private Set<String> downloadingUris;
	/**
	 * The number of foreground operations still open; the service leaves the foreground when it
	 * reaches zero.
	 */
	private int activeOperations;

	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that wraps this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Sets a static value on AudioCacheMap that every map shares, on every create.
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath(); // the cache maps' files live here
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" matches the one given to the builder in
			// getNotificationBuilder. The channel has low importance, is hidden on the lock
			// screen, and has no badge, lights or vibration.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The map is replaced when null or the shared EMPTY instance, then given the status
		// listener.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), mapListener);
		}
		cache.statusListener = statusListener;
		// Each receiver is created and registered only once; the downloader receiver covers all
		// five FileDownloader actions.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Clearing the in-flight name on registration keeps a leftover value from blocking
				// the first save.
				saverFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// The same reset for loads, so the first loadFile is not skipped.
				loaderFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are removed before the final save. saverFileName is reset so that save can
		// start, but its result is no longer seen by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		} // if
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saverFileName = "";
		} // if
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loaderFileName = "";
		} // if
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		} // if
		saveIfDirty();
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// With cache null, the interface methods fall back to empty defaults.
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START and SET_ITEM only keep the service started; SAVE_CACHE, LOAD_CACHE, DOWNLOAD and
		// DELETE are passed to the matching methods.
		final String action = intent.getAction();
		if (!action.equals("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.START")) {
			if (action.equals("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.SAVE_CACHE")) {
				String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				// An empty or missing FILENAME falls back to the selected cache file; if neither
				// is set, startSaving ignores the call.
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
					// NOTE set AudioCacheService filename as default
					filename = currentFileName;
				} // if
				// With ONLY_IF_CHANGED set, the save happens only while the cache is dirty;
				// without it, every request saves.
				if (!intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
					saveToFile(filename);
				} // if
			} else if (action.equals("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME");
				// The same fallback applies for loads; loadFile ignores an empty name.
				if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
					// NOTE set AudioCacheService filename as default
					filename = currentFileName;
				} // if
				loadFile(filename);
			} else if (!action.equals("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.SET_ITEM")) {
				if (action.equals("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DOWNLOAD")) {
					String downloadUri = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
					boolean overwrite = intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.OVERWRITE", false);
					boolean autoplay = intent.getBooleanExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", false);
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY_INTENT");
					download(downloadUri, overwrite, autoplay, autoplayIntent);
				} else if (action.equals("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.action.DELETE")) {
					String deleteUri = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
					deleteCacheFile(deleteUri);
				} // if
			} // if
		} // if
		// The service is not recreated with these intents after the system kills it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * A null map removes the name from the registry; a null or empty name is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, for a registry not yet created, or for an unknown name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
	}

	/**
	 * Only one load per name can be in flight. The name is recorded before the loader starts, so a
	 * repeated request returns early, and a pending load of the same name is considered done.
	 */
	final void loadFile(String filename) {
		if (filename == null || filename.length() == 0 || filename.equals(loaderFileName)) {
			return;
		} // if
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME", filename);
		loaderFileName = filename;
		startService(loaderIntent);
		if (filename.equals(pendingFileName)) {
			pendingFileName = "";
		} // if
	}

	/**
	 * Reads a per-file boolean from the "AudioCacheService" preferences; an empty name is always
	 * reported as not marked.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean value = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				value = sharedPreferences.getBoolean("notfound_" + filename, false);
			}
		}
		return value;
	}

	/**
	 * Writes the flag asynchronously with apply(); nothing in this service clears it.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Without a registered map, a new empty map is registered and loading starts; the later LOADED
	 * result calls back here with mergeCaches true. With a map, it is adopted and, when asked,
	 * takes the entries of the previous cache.
	 */
	private void setCurrentFile(String filename, boolean mergeCaches) {
		AudioCacheMap cacheMap = getCacheMap(filename);
		if (cacheMap == null) {
			cache = new AudioCacheMap(defaultCacheSize(), mapListener);
			cache.statusListener = statusListener;
			putCacheMap(filename, cache);
			loadFile(filename);
		} else {
			cacheMap.deleteListener = mapListener;
			cacheMap.statusListener = statusListener;
			if (mergeCaches && cache != null && cacheMap != cache) {
				cacheMap.mergeFrom(cache);
			} // if
			cache = cacheMap;
		} // if
		currentFileName = filename;
	}

	private void startSaving(String filename, AudioCacheMap cacheMap) {
		// Only one save per name can run at a time. The map is registered under the name before
		// the saver starts, and saverFileName lets the saver receiver match the result.
		if (filename == null || filename.length() == 0 || cacheMap == null || filename.equals(saverFileName)) {
			return;
		} // if
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		putCacheMap(filename, cacheMap);
		saverIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME", filename);
		saverFileName = filename;
		ContextCompat.startForegroundService(this, saverIntent);
	}

	public final void mergeAndDelete(String filename) {
		// The selected file and files already marked not found are skipped. loaderFileName is not
		// set, so this load never blocks or matches a normal load.
		if (filename.length() == 0 || isNotFound(this, filename) || filename.equals(currentFileName)) {
			return;
		} // if
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME", filename);
		loaderIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.MERGE_AND_DELETE", true);
		startService(loaderIntent);
	}

	private void saveToFile(String filename) {
		// Always saves the current map, whatever name is given.
		startSaving(filename, cache);
	}

	private void saveCurrent() {
		// The current map is registered under its name before the save, so the registry holds the
		// latest entries when switching files.
		putCacheMap(currentFileName, cache);
		saveToFile(currentFileName);
	}

	private void saveIfDirty() {
		if (hasUnsavedChanges()) {
			long nowTime = System.currentTimeMillis();
			// Saves under the selected name; with no file selected, startSaving ignores it.
			startSaving(currentFileName, cache);
		}
	}

	private boolean hasUnsavedChanges() {
		// Example: a status change at 5000 ms after a save at 4000 ms makes this true; a SAVED
		// result at 6000 ms makes it false until the next change.
		return lastActivityTime > lastSaveTime;
	}

	// interface implementation

	@Override
	public final boolean deleteCacheFile(final String from) {
		// Returns true whenever the item is cached, even before the asynchronous delete finishes
		// or when no path is stored. It returns false when the cache is disabled, the key is
		// empty, or the item is not cached.
		if (cache != null && from != null && from.length() > 0 && CacheSettings.isCacheEnabled()) {
			if (cache.isCached(from)) {
				final String targetFile = cache.getFilePath(from);
				if (targetFile != null && targetFile.length() > 0) {
					File file = new File(targetFile);
					// A file already gone from disk is simply marked absent and READY, with no
					// DELETED broadcast.
					if (!file.exists()) {
						cache.setDownloaded(from, false);
						cache.setStatus(from, CacheItemStatus.READY);
						return true;
					}
					// The item is reset only after a successful delete; a failure leaves it cached
					// and broadcasts an error with the key.
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onDeleteResult(boolean success) {
							if (success) {
								cache.setDownloaded(from, false);
								cache.setStatus(from, CacheItemStatus.READY);
								broadcastDeleted(from, targetFile);
							} else {
								broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, targetFile));
							}
						}
					}).execute(targetFile);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final CacheItem getCacheItem(String url) {
		// The getters below share one rule: once cache is null they return CacheItem.empty(),
		// false or "".
		if (cache != null) {
			return cache.getItem(url);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean containsItem(String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	@Override
	public final boolean isCached(String key) {
		if (cache != null) {
			return cache.isCached(key);
		}
		return false;
	}

	@Override
	public final String getFilePath(String key) {
		if (cache != null) {
			return cache.getFilePath(key);
		}
		return "";
	}

	@Override
	public final String getFileName(String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	@Override
	public final void setItemFlag(String key, boolean flag) {
		if (cache != null) {
			// The flag here is the downloaded mark.
			cache.setDownloaded(key, flag);
		}
	}

	@Override
	public final void setItemSize(String key, int size) {
		if (cache != null) {
			cache.setSize(key, size);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItemStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	@Override
	public final void setItemStatusWithSize(String key, int size, CacheItemStatus status) {
		if (cache != null) {
			cache.setSizeAndStatus(key, size, status);
		}
	}

	@Override
	public final void selectCacheFile(String filename) {
		// Example: with "a" selected, choosing "b" saves "a" and adopts "b" without merging. With
		// nothing selected, entries gathered so far are merged into "b". The same name returns at
		// once, and a null cache adopts without merging.
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName != null && currentFileName.length() > 0) {
					saveCurrent();
					setCurrentFile(filename, false);
				} else {
					setCurrentFile(filename, true);
				} // if
			} else {
				setCurrentFile(filename, false);
			} // if
		} // if
	}

	@Override
	public final String getCacheDirectory() {
		// The directory reported by the current map; after onDestroy this is "".
		if (cache != null) {
			return cache.getDirectory();
		} else {
			return "";
		} // if
	}

	@Override
	public final boolean download(String downloadUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI already in flight counts as accepted, so repeated calls never start a second
		// download or open a second operation.
		if (isPending(downloadUri)) {
			return true;
		}
		if (cache != null && downloadUri != null && downloadUri.length() > 0) {
			// Unless overwriting, an entry whose file still exists is reported as ALREADY_IN_CACHE
			// with status READY and is not downloaded again. A cached entry whose file is missing
			// falls through to a fresh download.
			if (!overwrite && cache.isCached(downloadUri)) {
				String targetFile = cache.getFilePath(downloadUri);
				File file = new File(targetFile);
				if (file.exists()) {
					cache.setStatus(downloadUri, CacheItemStatus.READY);
					broadcastAlreadyInCache(downloadUri, targetFile);
					return true;
				}
			}
			// When caching is disabled, nothing starts and false is returned.
			if (CacheSettings.isCacheEnabled()) {
				// Entering the foreground opens one operation, which the final result broadcast
				// for this URI closes.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setStatus(downloadUri, CacheItemStatus.QUEUED);
				File cacheDirectory = new File(cache.getDirectory());
				cacheDirectory.mkdirs();
				// The file name is stored first, because getFilePath for TO_PATH is derived from
				// it.
				String filename = cache.generateFileName(downloadUri);
				cache.setFileName(downloadUri, filename);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", downloadUri);
				downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH", cache.getFilePath(downloadUri));
				downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloadIntent);
				// Tracking right after the start is what makes the isPending check above return
				// early for repeats.
				trackDownload(downloadUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean enqueueDownload(String downloadUri) {
		return download(downloadUri, false, false, null);
	}

	@Override
	public final void cancelDownload(String cancelUri) {
		// Only QUEUED or DOWNLOADING items are cancelled. State changes then arrive through the
		// CANCELLED broadcast instead of being made here.
		if (cache != null && cancelUri != null && cancelUri.length() > 0) {
			CacheItemStatus status = cache.getStatus(cancelUri);
			if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", cancelUri);
				cancelIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(cancelIntent);
			}
		}
	}

	private void trackDownload(String uri) {
		// The set is created on first use; adding a URI twice has no effect.
		if (downloadingUris == null) {
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(uri);
	}

	final boolean isPending(String uri) {
		// A null set or null URI counts as not pending.
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}

	// notification helpers

	private void startForegroundNotification(Notification notification) {
		// NOTE counting foreground startup as an activeOperation
		++activeOperations;
		// This uses the same id as the progress updates, so they replace this notification, and
		// stopForeground(true) removes it.
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and shared, so setContentText in one place changes the text seen by later
		// builds.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	// broadcast helpers

	final void broadcastLoaded(String filename) {
		// Every helper below sends through LocalBroadcastManager, so only receivers in this
		// process see the result; CATEGORY_DEFAULT is always added.
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Without a message, FILE is sent as an empty string.
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This variant puts the message itself in the FILE extra.
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This variant uses ERROR_MESSAGE for the text and FILE for the key, so listeners have to
		// read both forms.
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastStatusChange(String key, CacheItemStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name string.
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.STATUS", status.name());
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", from);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", from);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", from);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.prirebex.gending.gamelan.jawa.terbaru.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI", from);
		intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH", to);
		broadcastManager.sendBroadcast(intent);
	}
}
