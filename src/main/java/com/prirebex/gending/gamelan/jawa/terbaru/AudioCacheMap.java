/*
 * Keeps cache items in an access-ordered LinkedHashMap, so a get or put moves a key to the end and
 * the least recently used key stays first. When a put pushes the size past the capacity, the
 * eldest item is dropped and its file in the shared static directory is deleted. The public
 * methods lock on the map itself, and the status listener is notified outside that lock. write and
 * read keep the items in the same order, so a saved map reloads with its recency intact.
 */
package com.prirebex.gending.gamelan.jawa.terbaru;

import android.net.Uri;

import com.prirebex.gending.gamelan.jawa.terbaru.CacheItem.CacheItemStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

// the cache items keyed by URL, least recently used first; an item evicted past the capacity loses its file
public class AudioCacheMap {

	public interface CacheMapListener {
		void onFileDeleted(String key, String targetFile, boolean success);
	}

	/**
	 * With capacity 0, every put evicts the entry it has just added, so this map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// the cache directory, set by AudioCacheService
	static String directory = "";

	CacheMapListener deleteListener;
	AudioCacheController.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, CacheMapListener listener) {
		deleteListener = listener;
		// The third argument, true, selects access order instead of insertion order;
		// removeEldestEntry runs after each put.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(String key, CacheItem item) {
		File file = new File(directory, item.fileName);
		// An item without a file name, or whose file is already gone, is dropped with no delete
		// and no listener call.
		if (item.fileName.length() > 0 && file.exists()) {
			boolean success = file.delete();
			if (deleteListener != null) {
				deleteListener.onFileDeleted(key, file.getPath(), success);
			}
		}
	}

	// the item of a key, added when missing
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItemStatus getStatus(String key) {
		return getItem(key).status;
	}

	// reports the change to the status listener
	public void setStatus(String key, CacheItemStatus status) {
		synchronized (this) {
			CacheItem item = obtain(key);
			if (item.status == status) {
				return;
			}
			item.status = status;
		}
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).pinned = downloaded;
	}

	public synchronized boolean isCached(String key) {
		// contains guards against a missing key; the get that follows also counts as an access and
		// moves the key to the end.
		return contains(key) && items.get(key).pinned;
	}

	public synchronized void setSize(String key, int size) {
		obtain(key).size = size;
	}

	public void setSizeAndStatus(String key, int size, CacheItemStatus status) {
		setSize(key, size);
		setStatus(key, status);
	}

	public synchronized String getFileName(String key) {
		return contains(key) ? items.get(key).fileName : "";
	}

	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	// key is an item's URL, or a file name in the cache directory (the screens pass CacheItem.fileName)
	public synchronized String getFilePath(String key) {
		// With directory "/c", a URL stored with file name "x.mp3" gives "/c/x.mp3", and an
		// unknown key "y.mp3" gives "/c/y.mp3".
		return new File(directory, contains(key) ? items.get(key).fileName : key).getPath();
	}

	public String getDirectory() {
		return directory;
	}

	// the same name for the same URL, keeping its extension
	public String generateFileName(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		int dot = (name != null) ? name.lastIndexOf('.') : -1;
		return Integer.toHexString(uri.hashCode()) + (dot >= 0 ? name.substring(dot) : "");
	}

	// takes in the other map's items; the other map's item wins for a key in both
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// Entries are copied under the other map's lock alone and then added under this one, so
		// the two locks are never held together. The CacheItem objects are shared, not copied, and
		// adding them may evict items and delete their files.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	// one line per item: key, file name, status, pinned, size
	public synchronized void write(OutputStream stream) throws IOException {
		Writer writer = new OutputStreamWriter(stream, "UTF-8");
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.status.name() + "\t" + item.pinned + "\t" + item.size + "\n");
		}
		writer.flush();
	}

	public synchronized void read(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			// The limit -1 keeps trailing empty fields, so a line with four tabs still counts as
			// five fields; valueOf and parseInt throw IllegalArgumentException on bad values.
			String[] fields = line.split("\t", -1);
			if (fields.length != 5) {
				throw new IOException("Bad cache entry: " + line);
			}
			// Lines are added to the items already present, and a repeated key takes the values of
			// its last line.
			CacheItem item = obtain(fields[0]);
			item.fileName = fields[1];
			item.status = CacheItemStatus.valueOf(fields[2]);
			item.pinned = Boolean.parseBoolean(fields[3]);
			item.size = Integer.parseInt(fields[4]);
		}
	}
}
