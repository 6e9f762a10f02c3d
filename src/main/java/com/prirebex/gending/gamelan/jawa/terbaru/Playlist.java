package com.prirebex.gending.gamelan.jawa.terbaru;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

// an audio screen's tracks, with the current track, the repeat and the shuffle mode
public class Playlist {

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaybackMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL
	}

	// the expansion runs in a playlist manager, which hands its builder no context: the activity-side
	// builder, which makes every playlist a manager expands, leaves the application's here (for the assets)
	private static Context appContext;

	public String id = "";
	public String name = "";
	public String folder = "";
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;

	private final ArrayList<AudioItem> items;
	private final long builtAt;
	private ArrayList<Integer> order = new ArrayList<>();
	private int currentIndex;

	private Playlist(String id, String name, String folder, ArrayList<AudioItem> items, long builtAt) {
		this.id = id;
		this.name = name;
		this.folder = folder;
		this.items = items;
		this.builtAt = builtAt;
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	// hook kept for the activities; nothing to do
	public static void checkIntegrity() {
	}

	// true when any entry of the screen's track types is a list of tracks
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST)
				return true;
		}
		return false;
	}

	// the same playlist (same id)
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	// the same playlist with the same tracks
	public boolean sameAs(Object object) {
		if (!(object instanceof Playlist))
			return false;
		Playlist other = (Playlist) object;
		if (!matches(other) || !TextUtils.equals(name, other.name) || !TextUtils.equals(folder, other.folder) || size() != other.size())
			return false;
		for (int i = 0; i < size(); i++) {
			if (!sameItem(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	// the same playlist in the same shuffle order
	public boolean isIdentical(Playlist other) {
		return matches(other) && order.equals(other.order);
	}

	private static boolean sameItem(AudioItem a, AudioItem b) {
		return a.isSameTrack(b) && a.title.equals(b.title) && a.description.equals(b.description)
				&& a.artist.equals(b.artist) && a.album.equals(b.album) && a.year.equals(b.year);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : "";
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; item != null && i < items.size(); i++) {
			if (sameItem(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	// the next track (a manual skip moves on even when repeating one track)
	public void advance(AdvanceReason reason) {
		step(1);
	}

	public void previous() {
		step(-1);
	}

	// moves through the tracks, in shuffle order when shuffling; past either end it wraps round unless repeat is off
	private void step(int delta) {
		int count = items.size();
		if (count == 0)
			return;
		boolean shuffling = playbackMode == PlaybackMode.SHUFFLE;
		if (shuffling && order.size() != count)
			shuffle();
		int position = shuffling ? order.indexOf(currentIndex) : currentIndex;
		int next = position < 0 ? 0 : position + delta;
		if (next < 0 || next >= count) {
			if (repeatMode == RepeatMode.OFF)
				return;
			next = (next + count) % count;
		}
		currentIndex = shuffling ? order.get(next) : next;
	}

	// a new random order of the tracks, starting with the current one
	public void shuffle() {
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	// builds a playlist: from the resource arrays (activity side) or expanding lists of tracks (manager side)
	public static class PlaylistBuilder {
		public String id = "";
		public String name = "";
		public String folder = "";
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final ArrayList<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		// the tracks as the resource arrays list them
		public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++)
				items.add(item(i, files, titles, descriptions, types));
			return this;
		}

		// the tracks, each list of tracks replaced by its tracks (reads assets or the network: not on the UI thread)
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem item = item(i, files, titles, descriptions, types);
				if (item.type != AudioItem.TrackType.PLAYLIST) {
					items.add(item);
					continue;
				}
				try {
					expand(item);
				} catch (IOException e) {
					// a list that cannot be read adds no tracks
					e.printStackTrace();
				}
			}
			return this;
		}

		// the tracks of an .m3u list, an asset of the app (in the folder) or a web address
		private void expand(AudioItem list) throws IOException {
			String uri = list.uri;
			boolean remote = list.isRemote();
			InputStream in;
			if (remote) {
				in = new URL(uri).openStream();
			} else {
				if (appContext == null)
					throw new FileNotFoundException(uri);
				in = appContext.getAssets().open(TextUtils.isEmpty(folder) ? uri : folder + '/' + uri);
			}
			String base = uri.substring(0, uri.lastIndexOf('/') + 1);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String title = null;
				String line;
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String track = remote ? new URL(new URL(uri), line).toString() : (line.contains("://") ? line : base + line);
						if (TextUtils.isEmpty(title))
							title = track.substring(track.lastIndexOf('/') + 1);
						items.add(new AudioItem(track, title, list.description, AudioItem.TrackType.AUDIO));
						title = null;
					}
				}
			} finally {
				reader.close();
			}
		}

		private static AudioItem item(int i, String[] files, String[] titles, String[] descriptions, String[] types) {
			return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i)));
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : "";
		}

		// the playlist; null once cancelled
		public Playlist build() {
			if (cancelled)
				return null;
			Playlist playlist = new Playlist(id, name, folder, new ArrayList<>(items), System.currentTimeMillis());
			playlist.expandMode = expandMode;
			playlist.playbackMode = playbackMode;
			playlist.repeatMode = repeatMode;
			finished = true;
			return playlist;
		}

		public boolean isPending() {
			return !started && !finished && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	// a playlist in the app's private file, as JSON, with the time it was built
	public static class PlaylistFile {

		public enum PlaylistFileState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile PlaylistFileState state = PlaylistFileState.PENDING;
		public long lastModified;

		private Playlist playlist;
		private JSONObject json;

		// to load
		public PlaylistFile() {
		}

		// to save
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		// reads the file and the time its playlist was built; FileNotFoundException when there is none
		public void load(Context context, String filename) throws IOException {
			state = PlaylistFileState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0 && state != PlaylistFileState.CANCELLED; )
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				if (state == PlaylistFileState.CANCELLED)
					return;
				json = new JSONObject(bytes.toString("UTF-8"));
				lastModified = json.getLong("built");
				done();
			} catch (IOException | JSONException e) {
				state = PlaylistFileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		// the loaded playlist
		public Playlist read(Context context) throws IOException {
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				ArrayList<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
							AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = track.optString("artist");
					item.album = track.optString("album");
					item.year = track.optString("year");
					items.add(item);
				}
				return new Playlist(json.optString("id"), json.optString("name"), json.optString("folder"), items, lastModified);
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = PlaylistFileState.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
							.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
						.put("built", playlist.builtAt).put("tracks", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				done();
			} catch (IOException | JSONException e) {
				state = PlaylistFileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		private void done() {
			if (state == PlaylistFileState.RUNNING)
				state = PlaylistFileState.DONE;
		}

		public boolean hasFailed() {
			return state == PlaylistFileState.FAILED;
		}

		public boolean isPending() {
			return state == PlaylistFileState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFileState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}
	}
}
