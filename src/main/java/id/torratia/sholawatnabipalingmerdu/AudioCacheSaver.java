/*
 * Persists a registered cache map on its worker thread. It also holds helpers that the other cache
 * services share: the foreground notification, writing a map to an app file, and the local result
 * broadcast. Each request runs under the foreground notification from before the write until just
 * before the broadcast.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under a file name (AudioCacheService.getCacheMap) to the app's file of
 * that name, and broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification that the saver and the updater show while they write a cache file.
	 */
	static Notification notification(Context context) {
		// The notification is ongoing, so the user cannot swipe it away while the write runs; it
		// needs the channel that AudioCacheService names.
		return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setOngoing(true)
			.build();
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the file's old contents, and the stream is closed even when save
		// throws.
		try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
			map.save(out);
		}
	}

	/**
	 * Broadcasts the action locally with every extra of the request. The cache services answer with it.
	 */
	static void broadcast(Context context, String action, Intent request) {
		Intent resultIntent = new Intent(action);
		// The category and every request extra, such as FILENAME, are copied, so a receiver can
		// match the result to its request.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(request);
		// Local broadcasts stay inside the app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(resultIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		// Entering the foreground before the write keeps the service running while it writes.
		startForeground(R.id.audio_cache_file_notification, notification(this));
		String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// A name with no registered map writes nothing and reports ERROR.
		if (map != null) {
			try {
				write(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The notification is removed before the result goes out.
		stopForeground(true);
		broadcast(this, "id.torratia.sholawatnabipalingmerdu.AudioCacheSaver.broadcast." + result, intent);
	}
}
