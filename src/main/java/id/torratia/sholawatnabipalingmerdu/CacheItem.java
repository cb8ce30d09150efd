/*
 * A mutable record that AudioCacheMap fills in for each key; the defaults describe an item never
 * downloaded, with state READY, not cached, an empty path and name, and progress 0.
 */
package id.torratia.sholawatnabipalingmerdu;

/**
 * One audio of the cache, found by its key (the address it is downloaded from).
 */
public class CacheItem {

	public enum CacheState {
		QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	public String key = "";
	public CacheState state = CacheState.READY;
	public boolean cached = false;
	public String cachedPath = "";
	public int progress = 0;
	public String fileName = "";

	/**
	 * Returns a new instance on each call, so no caller can alter another caller's item.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
