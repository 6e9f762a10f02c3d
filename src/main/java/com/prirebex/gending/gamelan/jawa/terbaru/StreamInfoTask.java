package com.prirebex.gending.gamelan.jawa.terbaru;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// reads the Shoutcast status page (/7.html) of a live stream's server in the background
public class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {

	// gets the status; on a failure first the error, then the empty status, so the lookup ends either way
	public interface LoadCallback {
		void onLoaded(StreamMetadata metadata);

		void onError(String url, int code);
	}

	// gets the status or the failure (Audio216412)
	public interface Listener {
		void onTrackInfoPre(AudioItem item);

		void onTrackInfoRead(StreamMetadata metadata);

		void onTrackInfoFail(Exception exception);

		boolean isCancelled();
	}

	// error codes; callers remember the url of a stream whose status failed with -1 or -3
	static final int ERROR_NOT_STATUS = -1;
	private static final int ERROR_CONNECTION = -2;
	static final int ERROR_HTTP = -3;

	private final LoadCallback callback;
	private final Listener listener;
	private String url;
	private int errorCode;
	private Exception failure;

	public StreamInfoTask(LoadCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public StreamInfoTask(Listener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// the server answers a browser with the status page instead of the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return fail(ERROR_HTTP, new IOException("HTTP " + connection.getResponseCode()));
			String page = read(connection.getInputStream());
			// <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
			String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7)
				return fail(ERROR_NOT_STATUS, new IOException("Not a status page: " + page));
			int[] values = new int[6];
			// All six numbers must be integers, in the constructor's order; anything else is
			// ERROR_NOT_STATUS.
			for (int i = 0; i < 6; i++)
				values[i] = Integer.parseInt(fields[i].trim());
			return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5], fields[6]);
		} catch (NumberFormatException e) {
			return fail(ERROR_NOT_STATUS, e);
		} catch (IOException e) {
			// Timeouts after 15 s land here as ERROR_CONNECTION, a code callers do not remember.
			return fail(ERROR_CONNECTION, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * A failure still returns empty metadata, so onPostExecute always has a value to pass on.
	 */
	private StreamMetadata fail(int code, Exception exception) {
		errorCode = code;
		failure = exception;
		return StreamMetadata.empty();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// A listener gets exactly one call; a callback gets onError and then onLoaded.
		if (listener != null) {
			if (failure != null)
				listener.onTrackInfoFail(failure);
			else
				listener.onTrackInfoRead(metadata);
			return;
		}
		if (failure != null)
			callback.onError(url, errorCode);
		callback.onLoaded(metadata);
	}
}
