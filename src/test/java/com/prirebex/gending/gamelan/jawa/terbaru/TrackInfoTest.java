/*
 * Robolectric tests of three background lookups that produce track details. StreamInfoTask reads a
 * stream server's status page from a local HTTP server, AssetMetadataTask reads tags from an asset
 * file descriptor, and FileMetadataTask reads them from a path. Every result or failure reaches a
 * callback that appends to the shared results list, so the assertions read positions in that list.
 * await blocks on the task's result and then idles the main looper, because the callbacks run
 * there after the background work.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private HttpServer server;
	/**
	 * Status code and body the server answers with; tests set them before running a task, and the
	 * handler reads them on each request.
	 */
	private int status = 200;
	private String page;
	/**
	 * Callback output in arrival order: a StreamMetadata, an error's code followed by its url, or
	 * a TrackInfo (possibly null).
	 */
	private final List<Object> results = new ArrayList<>();

	// plays the Shoutcast server: /7.html answers with the status and page set by the test
	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String streamUrl() {
		// The server answers only under /7.html, so the task is expected to ask for that page on
		// the stream's host and port.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private final StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {
		public void onLoaded(StreamMetadata metadata) {
			results.add(metadata);
		}

		public void onError(String url, int code) {
			results.add(code);
			results.add(url);
		}
	};

	/**
	 * TrackInfoCallback takes one argument, so a lambda fits; it stores whatever arrives, null
	 * included.
	 */
	private final TrackInfoCallback tagCallback = trackInfo -> results.add(trackInfo);

	// waits for the background work, then delivers its result on the main looper
	private static void await(AsyncTask<?, ?, ?> task) throws Exception {
		// get waits up to 20 seconds and throws on timeout, so a stuck task fails the test instead
		// of hanging it.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesTheStreamMetadata() throws Exception {
		// Seven comma-separated fields: current, status, peak, max and unique listeners, bitrate,
		// then the song title. The title keeps its own comma, so only the first six commas split.
		page = "<html><body>12,1,40,100,9,128,Gending Jawa, Live</body></html>";
		await(new StreamInfoTask(callback).execute(streamUrl()));
		assertEquals(1, results.size());
		StreamMetadata metadata = (StreamMetadata) results.get(0);
		assertEquals(12, metadata.currentListeners);
		assertEquals(1, metadata.status);
		assertEquals(40, metadata.peakListeners);
		assertEquals(100, metadata.maxListeners);
		assertEquals(9, metadata.uniqueListeners);
		assertEquals(128, metadata.bitrate);
		assertEquals("Gending Jawa, Live", metadata.getSongTitle());
	}

	@Test
	public void failedLookupsReportTheirErrorAndStillEnd() throws Exception {
		// not a status page: -1 with the stream's url, which the screens remember so as not to ask again
		page = "<html><body>Not here</body></html>";
		await(new StreamInfoTask(callback).execute(streamUrl()));
		// an HTTP error: -3
		status = 404;
		await(new StreamInfoTask(callback).execute(streamUrl()));
		// a refused connection: an error the screens do not remember
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		// The port was bound and then closed, so nothing listens there and the connection is
		// refused; the expected code is -2.
		await(new StreamInfoTask(callback).execute("http://127.0.0.1:" + closed.getLocalPort() + "/"));
		// Each failure adds three entries: onError's code and url, then onLoaded with
		// StreamMetadata.empty(). Three failures give 9 entries, with codes at 0, 3 and 6 and the
		// empty metadata at 2, 5 and 8.
		assertEquals(9, results.size());
		assertEquals(-1, results.get(0));
		assertEquals(streamUrl(), results.get(1));
		assertEquals(-3, results.get(3));
		assertEquals(-2, results.get(6));
		for (int i = 2; i < 9; i += 3)
			assertSame(StreamMetadata.empty(), results.get(i));

		// Audio216412's listener gets the failure itself
		StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
			public void onTrackInfoPre(AudioItem item) {
			}

			public void onTrackInfoRead(StreamMetadata metadata) {
				results.add(metadata);
			}

			public void onTrackInfoFail(Exception exception) {
				results.add(exception);
			}

			public boolean isCancelled() {
				return false;
			}
		};
		// Status is still 404 from the step above, so this lookup fails, and with a Listener the
		// failure arrives at onTrackInfoFail as an exception.
		await(new StreamInfoTask(listener).execute(streamUrl()));
		// Index 9 is the first entry after the nine added by the callback lookups.
		assertTrue(results.get(9) instanceof Exception);
	}

	// a descriptor like getAssets().openFd gives, on an empty file whose tags the test registers
	private static AssetFileDescriptor asset() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		// Offset 0 and length 0 for the empty temp file; the shadow's lookup key is built from
		// these same three values.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}

	@Test
	public void assetTagsGiveTheTrackInfo() throws Exception {
		AssetFileDescriptor tagged = asset();
		// ShadowMediaMetadataRetriever returns metadata registered for a DataSource equal to the
		// one the task sets, so the key uses the same descriptor, offset and length.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(), tagged.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ki Nartosabdho");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Gending Klasik");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1975");
		await(new AssetMetadataTask(tagCallback).execute(tagged));
		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Ki Nartosabdho", info.artist);
		assertEquals("Gending Klasik", info.album);
		assertEquals("1975", info.year);

		// an asset without tags: empty fields
		await(new AssetMetadataTask(tagCallback).execute(asset()));
		info = (TrackInfo) results.get(1);
		// Missing tags come back as empty strings, not null.
		assertEquals("", info.artist);
		assertEquals("", info.album);
		assertEquals("", info.year);
	}

	@Test
	public void unreadableFileGivesNoTrackInfo() throws Exception {
		// The registered exception makes the retriever fail when the task sets this path as its
		// source; the callback must then receive exactly one null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException("not media"));
		await(new FileMetadataTask(tagCallback).execute("/sdcard/broken.mp3"));
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}
}
