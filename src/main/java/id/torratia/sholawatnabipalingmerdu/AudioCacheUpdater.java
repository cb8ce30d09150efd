/*
 * Marks one download as cached and persists the change right away. It uses the registered map when
 * there is one, so live listeners see the change; otherwise it reads a map from the file just for
 * this write. Any other action is ignored, and no broadcast is sent.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED records KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME, saves that
 * file, and broadcasts SAVED (or ERROR) with the extras it was given. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
		String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				// A map built here is not registered, so it exists only for this write.
				try (InputStream in = openFileInput(filename)) {
					map.load(in);
				} catch (FileNotFoundException e) {
					// a new cache file
				}
			}
			// The path is set before the item is marked cached, so an eviction in setCachedStatus
			// finds it.
			map.setCachedPath(key, intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.PATH"));
			// Marking the item cached can evict older items and delete their files.
			map.setCachedStatus(key, true);
			// This is sent after caching, so a listener sees DOWNLOADED for an item that is
			// already cached.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		} catch (IOException e) {
			result = "ERROR";
		}
		stopForeground(true);
		AudioCacheSaver.broadcast(this, "id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.broadcast." + result, intent);
	}
}
