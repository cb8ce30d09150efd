/*
 * Keeps per-key download state for one cache file and bounds how many files stay cached. Items
 * live in a LinkedHashMap whose insertion order doubles as age: setCachedStatus moves a newly
 * cached item to the end, and evictOldest walks from the front, uncaching items and deleting their
 * files until at most size remain. Every change to items takes the map's lock. State changes reach
 * statusListener, and deletions finish on a FileDeleteTask before reaching deleteCallback. save
 * and load use a tab-separated line format, so the loader, saver and updater services can persist
 * the map.
 */
package id.torratia.sholawatnabipalingmerdu;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio items of one cache file by key, the cached ones in the order they were cached. At most
 * size files stay cached: past it the oldest cached file is deleted and the result reported
 * through deleteCallback. Each change of an item's state reaches statusListener.
 */
public class AudioCacheMap {

	public interface FileDeleteCallback {
		void onFileDeleteResult(String key, String path, boolean value);
	}

	/**
	 * With a size of 0, any item marked cached is evicted at once.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * The folder that downloads go to. AudioCacheService sets it when it is created.
	 */
	static String directory = "";

	public CacheEventListener.CacheStatusListener statusListener;
	public FileDeleteCallback deleteCallback;

	private final int size;
	/**
	 * Insertion order is the age order that evictOldest relies on.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

	public AudioCacheMap(int size, FileDeleteCallback deleteCallback) {
		this.size = size;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Unlike getItem, this creates and stores an item for an unknown key; callers must hold the
	 * lock.
	 */
	private CacheItem item(String key) {
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			item.key = key;
			this.items.put(key, item);
		}
		return item;
	}

	public synchronized boolean contains(String key) {
		return this.items.containsKey(key);
	}

	/**
	 * An empty item for an unknown key.
	 */
	public synchronized CacheItem getItem(String key) {
		// Reading never adds an entry, so an unknown key stays absent from contains and save. The
		// empty item is new on each call, and changes to it are lost.
		CacheItem item = this.items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(String key) {
		return getItem(key).cached;
	}

	public String getCachedPath(String key) {
		return getItem(key).cachedPath;
	}

	public String getFileName(String key) {
		return getItem(key).fileName;
	}

	public String getCacheDirectory() {
		return AudioCacheMap.directory;
	}

	/**
	 * A new file in the cache folder for the download of key.
	 */
	public String newCachedPath(String key) {
		// Example: a key whose hashCode is 255 gives a name that starts with "ff_" followed by the
		// nanosecond clock, which tells apart two downloads of the same key.
		return new File(AudioCacheMap.directory, Integer.toHexString(key.hashCode()) + "_" + System.nanoTime()).getAbsolutePath();
	}

	public synchronized void setCachedPath(String key, String path) {
		CacheItem item = item(key);
		item.cachedPath = path;
		item.fileName = AudioCacheService.fileNameOf(path);
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		item(key).state = state;
		// The listener runs while this map's lock is held.
		if (this.statusListener != null) {
			this.statusListener.onStatusChanged(key, state);
		}
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		// Progress is set first, so a listener sees it together with the new state.
		item(key).progress = progress;
		setState(key, state);
	}

	/**
	 * An item that becomes cached moves to the end, as the newest.
	 */
	public synchronized void setCachedStatus(String key, boolean cached) {
		CacheItem item = item(key);
		item.cached = cached;
		// Setting cached to false never evicts and keeps the item's place.
		if (cached) {
			// Removing and then re-adding is what moves the key to the end; a plain put of an
			// existing key would keep its old place.
			this.items.remove(key);
			this.items.put(key, item);
			evictOldest();
		}
	}

	/**
	 * Takes in the items of other that this map lacks.
	 */
	public void merge(AudioCacheMap other) {
		List<CacheItem> theirs;
		// The other map's items are copied under its lock and then added under this one, so the
		// two locks are never held at once.
		synchronized (other) {
			theirs = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : theirs) {
				if (!this.items.containsKey(item.key)) {
					// The same CacheItem objects are shared, not copied, and they land at the end,
					// so they count as the newest.
					this.items.put(item.key, item);
				}
			}
			// Merged cached items can push the count past size.
			evictOldest();
		}
	}

	/**
	 * Callers must hold the lock.
	 */
	private void evictOldest() {
		// Collects the cached items in age order, oldest first.
		List<CacheItem> cached = new ArrayList<CacheItem>();
		for (CacheItem item : this.items.values()) {
			if (item.cached) cached.add(item);
		}
		// Example: with 5 cached and size 3 the bound is 2, so the first two are evicted; under
		// size the bound is zero or negative and nothing runs.
		for (int i = 0; i < cached.size() - this.size; i++) {
			final CacheItem oldest = cached.get(i);
			// The path is captured now, so the callback reports the file that was actually deleted
			// even if the item gets a new path later.
			final String path = oldest.cachedPath;
			oldest.cached = false;
			// The item stays in the map as READY rather than being removed, so its key and path
			// remain.
			setState(oldest.key, CacheItem.CacheState.READY);
			// Deletion finishes later, outside the lock; with no deleteCallback its result is
			// dropped.
			new FileDeleteTask(new FileDeleteTask.FileDeleteTaskCallback() {
				@Override
				public void onResult(boolean value) {
					if (AudioCacheMap.this.deleteCallback != null) {
						AudioCacheMap.this.deleteCallback.onFileDeleteResult(oldest.key, path, value);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * The cache file: one line an item, with its key, cached flag and path separated by tabs.
	 */
	synchronized void save(OutputStream out) throws IOException {
		// The writer is flushed but not closed, so the caller owns and closes the stream.
		Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		for (CacheItem item : this.items.values()) {
			// Keys and paths must contain no tab or newline for load to read the line back.
			writer.write(item.key + "\t" + item.cached + "\t" + item.cachedPath + "\n");
		}
		writer.flush();
	}

	synchronized void load(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// The -1 limit keeps trailing empty fields, so "k\tfalse\t" still yields 3 fields with
			// an empty path.
			String[] fields = line.split("\t", -1);
			// A bad line aborts the load, and the items read before it stay in the map.
			if (fields.length != 3) throw new IOException("Not a cache file line: " + line);
			// Anything other than "true", ignoring case, reads as false.
			boolean cached = Boolean.parseBoolean(fields[1]);
			setCachedPath(fields[0], fields[2]);
			// The state is set directly, so the listener is not told of the loaded state.
			item(fields[0]).state = cached ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
			// This runs after the path is set, so an eviction here deletes the right file. Loading
			// more cached lines than size evicts the earliest ones and deletes their files.
			setCachedStatus(fields[0], cached);
		}
	}
}
