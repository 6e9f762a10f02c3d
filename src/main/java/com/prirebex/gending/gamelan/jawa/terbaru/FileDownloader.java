/*
 * A started service that runs download requests on a single-thread executor, so files are fetched
 * one after another. The downloads map, keyed by FROM_URI, is touched only on the main thread.
 * onStartCommand adds entries or flags a cancel, and each Download posts its own removal back
 * through the handler when it ends. Progress and results go out as local broadcasts that echo the
 * request's extras, and the service stops itself once the map is empty.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// downloads FROM_URI to TO_PATH, one file at a time, and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR
public class FileDownloader extends Service {

	private class Download implements Runnable {
		final Intent request;
		/**
		 * Written on the main thread by a cancel or by onDestroy and read on the worker thread,
		 * hence volatile. A download cancelled while still queued skips the fetch entirely.
		 */
		volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
		}

		@Override
		public void run() {
			String from = request.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
			File target = new File(request.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TO_PATH"));
			String result = "CANCELLED";
			String error = null;
			if (!cancelled) {
				broadcast(request, "DOWNLOADING");
				try {
					error = fetch(from, target);
					// A cancel during the copy ends the loop with no error, so the flag is checked
					// again here to report CANCELLED instead of DOWNLOADED.
					result = cancelled ? "CANCELLED" : (error == null ? "DOWNLOADED" : "ERROR");
				} catch (IOException e) {
					result = "ERROR";
					error = e.toString();
				}
				// Every result but DOWNLOADED deletes the target, so a partly written file is
				// removed.
				if (!result.equals("DOWNLOADED")) {
					target.delete();
				}
			}
			Intent intent = broadcastIntent(request, result);
			if (error != null) {
				intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ERROR_MESSAGE", error);
			}
			broadcastManager.sendBroadcast(intent);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A newer request for the same URI may have replaced this entry, and that
					// entry must stay until its own download finishes.
					if (downloads.get(from) == Download.this) {
						downloads.remove(from);
					}
					if (downloads.isEmpty()) {
						stopSelf(lastStartId);
					}
				}
			});
		}

		// copies the body into the target; returns an error message, or null when it is all there (or cancelled)
		private String fetch(String from, File target) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
			try {
				String accept = request.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.ACCEPT_HEADER");
				if (accept != null) {
					connection.setRequestProperty("Accept", accept);
				}
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					return code + " " + connection.getResponseMessage() + ": " + from;
				}
				String type = connection.getContentType();
				ArrayList<String> unacceptable = request.getStringArrayListExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null) {
					for (String unacceptableType : unacceptable) {
						// Matching by prefix lets "text/html" reject a header such as "text/html;
						// charset=utf-8".
						if (type.startsWith(unacceptableType)) {
							return "Unacceptable content type " + type + ": " + from;
						}
					}
				}
				// getContentLength gives -1 when the length is unknown. The broadcasts then carry
				// -1 as the total, and the report at progress == total never fires.
				long total = connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					long progress = 0;
					long lastReport = 0;
					int count;
					while (!cancelled && (count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
						progress += count;
						long now = System.currentTimeMillis();
						// lastReport starts at 0, so the first chunk is always reported. After
						// that, at most one PROGRESS goes out every 500 ms, plus one when progress
						// reaches total.
						if (now - lastReport >= 500 || progress == total) {
							lastReport = now;
							Intent intent = broadcastIntent(request, "PROGRESS");
							intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.PROGRESS_BYTES", progress);
							intent.putExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.TOTAL_BYTES", total);
							broadcastManager.sendBroadcast(intent);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				return null;
			} finally {
				connection.disconnect();
			}
		}
	}

	private final Map<String, Download> downloads = new HashMap<>();
	private ExecutorService executor;
	private LocalBroadcastManager broadcastManager;
	private Handler handler;
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler(getMainLooper());
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		for (Download download : downloads.values()) {
			download.cancelled = true;
		}
		// shutdown still runs the queued tasks; because they are flagged as cancelled, each one
		// broadcasts CANCELLED without fetching.
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String from = intent.getStringExtra("com.prirebex.gending.gamelan.jawa.terbaru.extra.FROM_URI");
		// A cancel for a URI with nothing pending stops the service here when no downloads remain,
		// since no Download is left to do it.
		if ("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = downloads.get(from);
			if (download != null) {
				download.cancelled = true;
			} else if (downloads.isEmpty()) {
				stopSelf(startId);
			}
		} else if (from != null) {
			Download download = new Download(intent);
			// A second request for the same URI replaces the map entry, but the earlier Download
			// stays queued and still runs.
			downloads.put(from, download);
			executor.execute(download);
		}
		return START_NOT_STICKY;
	}

	private static Intent broadcastIntent(Intent request, String name) {
		Intent intent = new Intent("com.prirebex.gending.gamelan.jawa.terbaru.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// echoes FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
		intent.putExtras(request);
		return intent;
	}

	private void broadcast(Intent request, String name) {
		broadcastManager.sendBroadcast(broadcastIntent(request, name));
	}
}
