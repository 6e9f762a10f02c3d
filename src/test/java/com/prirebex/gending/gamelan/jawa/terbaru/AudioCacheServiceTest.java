package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prirebex.gending.gamelan.jawa.terbaru.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * prefix of actions and extras.
	 */
	private static final String P = "com.prirebex.gending.gamelan.jawa.terbaru.";
	/**
	 * 20000 zero bytes served as every response body; a downloaded file's length must equal it.
	 */
	private static final byte[] BODY = new byte[20000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * holds the /slow.mp3 response until released; tearDown releases it too.
	 */
	private final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * one "url STATUS" per broadcast, in arrival order.
	 */
	private final List<String> statuses = new ArrayList<>();
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			statuses.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.STATUS"));
		}
	};
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private ServiceController<FileDownloader> downloader;

	@Before
	public void setUp() throws Exception {
		AudioCacheService.putCacheMap("audio_cache.dat", null); // a screen test before may have left the shared map
		// the remote host: two tracks (one held back until the test releases it) and an HTML page; anything else is 404
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		HttpHandler handler = exchange -> {
			String path = exchange.getRequestURI().getPath();
			try {
				// only /slow.mp3 waits, at most 10 s; an interrupt is ignored and the body still
				// goes out.
				if (path.equals("/slow.mp3"))
					slow.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			// a .html path is answered as text/html, and the test expects that download to end in
			// ERROR.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, BODY.length);
			exchange.getResponseBody().write(BODY);
			exchange.close();
		};
		// no context serves /missing.mp3, so the server answers it with 404.
		for (String path : new String[] { "/track.mp3", "/slow.mp3", "/page.html" })
			server.createContext(path, handler);
		server.start();
		IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
		// with the default category in the filter, broadcasts carrying that category match as
		// well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(statusReceiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// released first so that a server thread still waiting ends before the server stops.
		slow.countDown();
		controller.destroy();
		if (downloader != null)
			downloader.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(statusReceiver);
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent next() {
		return shadowOf(app).getNextStartedService();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// at most 500 rounds of 20 ms, about 10 s, idling the main looper each round; a condition
		// still false fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	// runs an intent the app started on the service it names (IntentServices handle it right here)
	private void handle(Intent intent) {
		String type = intent.getComponent().getClassName();
		// these IntentServices run their work synchronously here, on the test thread.
		if (type.equals(AudioCacheLoader.class.getName()))
			Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
		else if (type.equals(AudioCacheSaver.class.getName()))
			Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
		else if (type.equals(AudioCacheUpdater.class.getName()))
			Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
		else if (downloader == null)
			downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
		else
			downloader.get().onStartCommand(intent, 0, 2);
	}

	private CacheItemStatus status(String url) {
		// getCacheItem must hold an entry for url.
		return service.getCacheItem(url).status;
	}

	private String downloadTrack() throws InterruptedException {
		String url = url("/track.mp3");
		// enqueueing starts the downloader intent that handle() then runs.
		service.enqueueDownload(url);
		handle(next());
		await(() -> service.isCached(url));
		return url;
	}

	@Test
	public void downloadArrivesInTheCacheDirectoryAndSendsTheAutoplayIntent() throws Exception {
		String url = url("/track.mp3");
		// fired when the download ends, this pending intent shows up as a started service with
		// action PLAY, which the last line reads.
		PendingIntent autoplay = PendingIntent.getService(app, 1, new Intent(app, AudioCacheService.class).setAction("PLAY"), 0);
		service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
				.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
		handle(next());
		await(() -> status(url) == CacheItemStatus.DOWNLOADED);
		File file = new File(service.getFilePath(url));
		assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
		assertEquals(BODY.length, file.length());
		// the exact broadcast order for one download.
		assertEquals(Arrays.asList(url + " QUEUED", url + " DOWNLOADING", url + " DOWNLOADED"), statuses);
		assertEquals("PLAY", next().getAction());
	}

	@Test
	public void missingOrHtmlDownloadsEndInErrorAndACancelledQueuedOneInCancelled() throws Exception {
		String held = url("/slow.mp3"), missing = url("/missing.mp3"), html = url("/page.html"), queued = url("/track.mp3");
		for (String url : new String[] { held, missing, html, queued })
			service.enqueueDownload(url);
		// cancelled while still queued behind the held download.
		service.cancelDownload(queued);
		for (int i = 0; i < 5; i++)
			handle(next());
		// releasing the held response lets the queue move on.
		slow.countDown();
		await(() -> status(queued) == CacheItemStatus.CANCELLED && status(held) == CacheItemStatus.DOWNLOADED);
		assertEquals(CacheItemStatus.ERROR, status(missing));
		assertEquals(CacheItemStatus.ERROR, status(html));
		assertFalse(new File(service.getFilePath(html)).exists());
		assertFalse(new File(service.getFilePath(queued)).exists());
	}

	@Test
	public void downloadingACachedTrackAgainLeavesNoDownloadNotification() throws Exception {
		String url = downloadTrack();
		// the track is already cached: download() returns true, the item reads READY and the
		// foreground notification is stopped.
		assertTrue(service.download(url, false, false, null));
		assertEquals(CacheItemStatus.READY, status(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = downloadTrack();
		File file = new File(service.getFilePath(url));
		assertTrue(file.exists());
		// DELETE removes the file, and the item stays but goes back to READY.
		service.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 2);
		await(() -> !file.exists() && !service.isCached(url));
		assertEquals(CacheItemStatus.READY, status(url));
	}

	@Test
	public void cacheIsSavedAndLoadedBackAndALegacyFileIsMergedAndDeleted() throws Exception {
		// these hosts are never contacted; only map entries are set for them.
		String a = "http://example.invalid/a.mp3", b = "http://example.invalid/b.mp3", c = "http://example.invalid/c.mp3";
		service.selectCacheFile("audio_cache.dat");
		// the loader finds no saved file.
		handle(next()); // nothing saved yet: FILE_NOT_FOUND
		idle();
		service.setItemStatusWithSize(a, 100, CacheItemStatus.DOWNLOADED);
		service.setItemFlag(a, true);
		service.setItemStatus(b, CacheItemStatus.PAUSED);
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		handle(next());
		idle();
		// the map's identity after saving, compared with the one that loading puts in its place.
		AudioCacheMap saved = AudioCacheService.getCacheMap("audio_cache.dat");
		service.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 2);
		handle(next());
		AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
		assertNotSame(saved, loaded);
		assertTrue(loaded.isCached(a) && loaded.getItem(a).size == 100 && loaded.getStatus(a) == CacheItemStatus.DOWNLOADED);
		assertEquals(CacheItemStatus.PAUSED, loaded.getStatus(b));
		idle();

		// a separate map written under another name, then merged into the service's.
		AudioCacheMap legacy = new AudioCacheMap(8, null);
		legacy.setStatus(c, CacheItemStatus.STOPPED);
		AudioCacheSaver.saveTo(app, "Audio216412_cache.dat", legacy);
		service.mergeAndDelete("Audio216412_cache.dat");
		handle(next());
		// the updater merges c and deletes the legacy file, while a and b keep their statuses.
		await(() -> !app.getFileStreamPath("Audio216412_cache.dat").exists());
		assertEquals(CacheItemStatus.STOPPED, status(c));
		assertEquals(CacheItemStatus.DOWNLOADED, status(a));
		assertEquals(CacheItemStatus.PAUSED, status(b));
	}

	@Test
	public void downloadFinishingAfterASwitchOfCacheFileIsMarkedInTheOldFile() throws Exception {
		service.selectCacheFile("first.dat");
		handle(next());
		idle();
		String url = url("/track.mp3");
		service.enqueueDownload(url);
		// the download intent is kept back until the cache file has been switched.
		Intent download = next();
		service.selectCacheFile("second.dat"); // saves first.dat, loads second.dat
		// the two intents the switch started: the save of first.dat, then the load of second.dat.
		handle(next());
		handle(next());
		idle();
		handle(download);
		// peek leaves the updater's intent on the queue for the next line.
		await(() -> shadowOf(app).peekNextStartedService() != null);
		handle(next()); // the updater
		// reading first.dat directly shows the finished download recorded there and not in the
		// current map.
		AudioCacheMap first = new AudioCacheMap(8, null);
		first.read(new FileInputStream(app.getFileStreamPath("first.dat")));
		assertTrue(first.isCached(url));
		assertEquals(CacheItemStatus.DOWNLOADED, first.getStatus(url));
		assertFalse(service.containsItem(url));
	}

	@Test
	public void anEvictedItemLosesItsFileAndItIsReported() throws Exception {
		List<String> reported = new ArrayList<>();
		// a map holding one item; the listener records each removed key with its success flag.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> reported.add(key + " " + success));
		map.setFileName("a", "a.mp3");
		File file = new File(map.getFilePath("a"));
		file.getParentFile().mkdirs();
		// a real file, so removing the entry has something to delete.
		file.createNewFile();
		// adding a second key evicts "a", deletes its file and reports success.
		map.setStatus("b", CacheItemStatus.QUEUED);
		assertFalse(file.exists() || map.contains("a"));
		assertEquals(Arrays.asList("a true"), reported);
	}
}
