/*
 * Groups the cache's listener interfaces; AudioCacheMap calls CacheStatusListener from setState
 * while it holds its own lock.
 */
package id.torratia.sholawatnabipalingmerdu;

/**
 * Events of the audio cache.
 */
public interface CacheEventListener {

	/**
	 * Told each change of an item's state.
	 */
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
