/*
 * Runs on the IntentService worker thread, one request at a time. It reads the cache file named by
 * FILENAME into the map already registered under that name, or into a fresh map of default size
 * that has no delete callback. It registers the map only after a full read, then broadcasts the
 * outcome.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into the map registered under its name, registering a new
 * map if there is none, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
		String result = "ERROR";
		// A missing or empty name skips the read, so ERROR is broadcast.
		if (filename != null && filename.length() > 0) {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			try (InputStream in = openFileInput(filename)) {
				map.load(in);
				// A map that was already registered keeps any lines read before a failure, since
				// load adds items one at a time.
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			} catch (FileNotFoundException e) {
				result = "FILE_NOT_FOUND";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// Every outcome is broadcast with the request's extras copied, so a receiver can tell
		// which file it was about.
		AudioCacheSaver.broadcast(this, "id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast." + result, intent);
	}
}
