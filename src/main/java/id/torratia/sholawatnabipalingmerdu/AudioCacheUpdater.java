package id.torratia.sholawatnabipalingmerdu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
				try (InputStream in = openFileInput(filename)) {
					map.load(in);
				} catch (FileNotFoundException e) {
					// a new cache file
				}
			}
			map.setCachedPath(key, intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.PATH"));
			map.setCachedStatus(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.save(out);
			}
			result = "SAVED";
		} catch (IOException e) {
			result = "ERROR";
		}
		stopForeground(true);
		Intent resultIntent = new Intent("id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
