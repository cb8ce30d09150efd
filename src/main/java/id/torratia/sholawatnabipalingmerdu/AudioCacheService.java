/*
 * Keeps one in-memory audio cache map for the current cache file and coordinates the helper
 * services that load, save, download into and update cache files. Work is started by intents from
 * onStartCommand, download and loadCache. Results come back as local broadcasts to four inner
 * receivers, which update the shared map and state and then re-broadcast under this service's own
 * AudioCache actions. The state they share is the current, loading, saving and queued file names,
 * the set of pending download keys, a counter of foreground downloads and two timestamps. The
 * timestamps decide whether the map still has unsaved changes. A static registry of maps keyed by
 * file name lets the saver and the merge step find a map from just a file name.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService manages one cache file, while AudioCacheSaver and AudioCacheLoader work on the file
 */
public class AudioCacheService extends Service 
implements CacheEventListener
{
	/**
	 * Process-wide registry of cache maps keyed by cache file name. It is created lazily on the
	 * first registration, so until then every lookup returns null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null;
	/**
	 * Stores the map under the name, or removes the entry when map is null. An empty or null name
	 * is ignored and does not create the registry, e.g. registerCacheMap("", m) does nothing.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0) return;
		if (AudioCacheService.cacheMaps == null) {
			AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (map != null) {
			AudioCacheService.cacheMaps.put(filename, map);
		} else {
			AudioCacheService.cacheMaps.remove(filename);
		}
	}
	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * that name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0) return null;
		if (AudioCacheService.cacheMaps == null) return null;
		return AudioCacheService.cacheMaps.get(filename);
	}

	/**
	 * Handles results from AudioCacheLoader. A MERGE_AND_DELETE result folds another file's map
	 * into the current one. A plain result switches the service to the loaded file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge path: only a successful mergeCacheMap counts as a change and announces
					// LOADED. A merge refused for the current name or a missing map stays silent.
					if (intent.getBooleanExtra("id.torratia.sholawatnabipalingmerdu.extra.MERGE_AND_DELETE", false)) {
						if (AudioCacheService.this.mergeCacheMap(filename)) {
							AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
							AudioCacheService.this.broadcastLoaded(filename);
						}
					} else if (filename.equals(AudioCacheService.this.currentFileName) || AudioCacheService.this.currentFileName.length() == 0) {
						// Passing true lets setCurrentFileName merge the entries of the previous
						// map into the map registered for the loaded file.
						AudioCacheService.this.setCurrentFileName(filename, true);
						// The load has already happened, so it is removed from the queue and the
						// saver receiver will not start it again.
						if (filename.equals(AudioCacheService.this.queuedFileName)) {
							AudioCacheService.this.queuedFileName = "";
						}
						// Making lastChangeMillis newer than lastSaveMillis makes
						// hasPendingChanges true, so a later persistIfChanged writes the loaded
						// state back.
						AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(filename);
						// Cleared so that loadCache, which ignores a name equal to
						// loadingFileName, can load this file again later.
						AudioCacheService.this.loadingFileName = "";
					}
				}
			} else if ("id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
				// A missing merge source is only recorded in preferences. A missing plain load
				// reports an error only when it concerns the file being loaded.
				if (intent.getBooleanExtra("id.torratia.sholawatnabipalingmerdu.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
				// Errors while merging change no state and send no broadcast.
				if (intent.getBooleanExtra("id.torratia.sholawatnabipalingmerdu.extra.MERGE_AND_DELETE", false)) {
					// NOOP
				} else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheSaver. Each outcome is acted on only for the file in
	 * savingFileName, clears that name, and then starts any load queued while the save ran.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("id.torratia.sholawatnabipalingmerdu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					// Only a successful save moves lastSaveMillis. For example, a change at 1000
					// and a save at 1500 leave no pending changes, and a new change at 1600 makes
					// them pending again.
					AudioCacheService.this.lastSaveMillis = System.currentTimeMillis();
					// Re-broadcast under the service's own SAVED action with the file name, so
					// listeners need not know about the saver.
					Intent savedIntent = new Intent();
					savedIntent.setAction(AudioCacheService.BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME", filename);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
					AudioCacheService.this.savingFileName = "";
					// A queued load is started only after the saver has reported. loadCache
					// records the name as loading.
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			} else if ("id.torratia.sholawatnabipalingmerdu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					// A cancelled save does not update lastSaveMillis, so hasPendingChanges stays
					// true if it was true.
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			} else if ("id.torratia.sholawatnabipalingmerdu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.queuedFileName);
						AudioCacheService.this.queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which startSetDownloaded starts for downloads that
	 * belong to a cache file other than the current one. Events are keyed by the KEY extra, and an
	 * empty key is ignored.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.KEY");
				if (key == null || key.length() <= 0) return;

				String path = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.PATH");
				// The autoplay PendingIntent copied from the download is fired before any state
				// changes. A PendingIntent that was already cancelled is silently skipped.
				if (intent.getBooleanExtra("id.torratia.sholawatnabipalingmerdu.extra.AUTOPLAY", false)) {
					PendingIntent pendingIntent = intent.getParcelableExtra("id.torratia.sholawatnabipalingmerdu.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// Only a key still pending in this service ends a download through finishDownload.
				// Other keys only get the DOWNLOADED broadcast.
				if (AudioCacheService.this.isPending(key)) {
					AudioCacheService.this.removePendingUri(key);
					AudioCacheService.this.broadcastDownloaded(key, path);
					AudioCacheService.this.finishDownload();
				} else {
					AudioCacheService.this.broadcastDownloaded(key, path);
				}
			} else if ("id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.KEY");
				if (key == null || key.length() <= 0) return;
				// Cancellation and error are ignored for keys this service is not tracking, so
				// finishDownload is not called for them.
				if (!AudioCacheService.this.isPending(key)) return;
				AudioCacheService.this.removePendingUri(key);
				AudioCacheService.this.finishDownload();
			} else if ("id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.KEY");
				if (key == null || key.length() <= 0) return;
				if (!AudioCacheService.this.isPending(key)) return;
				AudioCacheService.this.removePendingUri(key);
				AudioCacheService.this.finishDownload();
			}
		}
	}

	/**
	 * Handles events from FileDownloader. isCurrent is true when the download was started for the
	 * file that is current now, via the AUDIO_CACHE_FILENAME extra that download sets. Events for
	 * other files are still applied when the key exists in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFileName);
			if ("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// A download is tracked only if it belongs to the current file or its key is
				// already known to the current map.
				if (!isCurrent && !AudioCacheService.this.cacheMap.contains(key)) return;

				String path = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH");
				// Marks the item DOWNLOADING and adds it to pendingUris so later DOWNLOADED,
				// CANCELLED and ERROR events are treated as this service's work. The event is
				// relayed as BROADCAST_DOWNLOADING.
				AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
				AudioCacheService.this.addPendingUri(key);
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadingIntent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI", key);
				downloadingIntent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH", path);
				AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
			}
			if ("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				// Updates the current map: the item is flagged as cached, its state becomes
				// DOWNLOADED, autoplay is fired, and the result is broadcast.
				if (isCurrent || AudioCacheService.this.cacheMap.contains(key)) {
					String path = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH");
					AudioCacheService.this.cacheMap.setCachedStatus(key, true);
					AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
					if (intent.getBooleanExtra("id.torratia.sholawatnabipalingmerdu.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("id.torratia.sholawatnabipalingmerdu.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Read before removePendingUri, which would make isPending false. The value
					// decides whether this event ends a counted download.
					boolean finish = isCurrent || AudioCacheService.this.isPending(key);
					AudioCacheService.this.removePendingUri(key);
					AudioCacheService.this.broadcastDownloaded(key, path);
					if (finish) {
						AudioCacheService.this.finishDownload();
					}
				}
				// A download started for another cache file is also written into that file through
				// AudioCacheUpdater. This runs even when the key was just applied to the current
				// map. startSetDownloaded returns early when the file name, key or path is empty.
				if (!isCurrent) {
					String path = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH");
					AudioCacheService.this.startSetDownloaded(filename, key, path, intent);
				}
			} else if ("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (!isCurrent && !AudioCacheService.this.cacheMap.contains(key)) return;

				// Missing byte counts default to 0. Both counts are narrowed to int for the
				// progress bar.
				long progressBytes = intent.getLongExtra("id.torratia.sholawatnabipalingmerdu.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("id.torratia.sholawatnabipalingmerdu.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH");
				String filenameString = "";
				if (path != null) {
					filenameString = fileNameOf(path);
				}
				// The shared builder is reused, so each update replaces the previous text and
				// progress. Posting under the same id as startForeground updates the foreground
				// notification in place.
				Notification notification = AudioCacheService.this.getNotificationBuilder()
					.setContentText(filenameString)
					.setProgress((int) totalBytes, (int) progressBytes, false)
					.build();
				AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
			} else if ("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (isCurrent || AudioCacheService.this.cacheMap.contains(key)) {
					AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
				} else return;
				if (!isCurrent && !AudioCacheService.this.isPending(key)) return;
				AudioCacheService.this.removePendingUri(key);
				AudioCacheService.this.finishDownload();
			} else if ("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI");
				if (key == null || key.length() <= 0) return;
				if (isCurrent || AudioCacheService.this.cacheMap.contains(key)) {
					AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.ERROR);
				} else return;
				// A non-empty error message is forwarded together with the key. Otherwise a
				// generic error with an empty EXTRA_FILE is sent.
				String message = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.ERROR_MESSAGE", message);
					errorIntent.putExtra(AudioCacheService.EXTRA_FILE, key);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
				} else {
					AudioCacheService.this.broadcastError();
				}
				if (!isCurrent && !AudioCacheService.this.isPending(key)) return;
				AudioCacheService.this.removePendingUri(key);
				AudioCacheService.this.finishDownload();
			}
		}
	}
	
	/**
	 * MIN_CACHE_SIZE is the size given to every AudioCacheMap built here. DEFAULT_CACHE_SIZE is
	 * only exposed through getDefaultCacheSize. Both are 1024.
	 */
	final private static int MIN_CACHE_SIZE = 1024;
	final private static int DEFAULT_CACHE_SIZE = 1024;
	
	static int getDefaultCacheSize()
	{
		return AudioCacheService.DEFAULT_CACHE_SIZE;
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Built once and then shared. Callers change its content text and progress before build(), so
	 * a value set by one caller stays until another overwrites it. download resets the text to "".
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

    /**
     * Each receiver is created and registered once in onCreate, and unregistered and nulled in
     * onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Name of the file AudioCacheLoader is working on, or "" when none. loadCache uses it to skip
	 * a repeated request for the same file.
	 */
	private String loadingFileName;

	/**
	 * Name of the file AudioCacheSaver is working on, or "" when none. startSaver uses it to skip
	 * a repeated save of the same file.
	 */
	private String savingFileName;

	/**
	 * A load waiting for the current save to finish. Each saver outcome starts it.
	 */
	private String queuedFileName = "";

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Cache file that cacheMap belongs to. It is "" until the first accepted load, which lets the
	 * first LOADED result be accepted whatever its name.
	 */
	String currentFileName = "";
	
	/**
	 * Each call raises activeDownloads by one, and finishDownload lowers it. The notification id
	 * is the same one used for progress updates.
	 */
	private void startDownloadForeground(Notification notification) {
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * The saver intent carries only the file name, so the map is registered under that name first
	 * for the saver side to look up. A second save of the file already being saved is skipped.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheMap == null) {
			return;
		}

		if (filename.equals(this.savingFileName)) return;

		Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
		
		AudioCacheService.registerCacheMap(filename, cacheMap);
		serviceIntent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME", filename);
		this.savingFileName = filename;
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	/**
	 * Writes the flag "notfound_" + filename = true into the CACHE_PREF_NAME preferences, e.g.
	 * "notfound_list.dat". apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
	    SharedPreferences settings = context.getSharedPreferences(AudioCacheService.CACHE_PREF_NAME, Context.MODE_PRIVATE);
		if (settings == null) return;
	    SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
	    editor.apply();
	}

	/**
	 * Saves the current map under the given name. A null or empty name is ignored by startSaver.
	 */
	final void saveCache(String filename) {
		startSaver(filename, this.cacheMap);
	}
	
	/**
	 * Takes over the map registered for filename and merges the current entries into it. That map
	 * becomes the current map under currentFileName. The merged file is deleted, flagged as not
	 * found, and removed from the registry. For example, with current "a" and merge "b", b's map
	 * with a's entries folded in ends up registered as "a", and "b" is gone.
	 */
	private boolean mergeCacheMap(String filename) {
		if (filename == null || filename.length() <= 0) return false;
		if (filename.equals(this.currentFileName)) {
			return false;
		}
		AudioCacheMap mergeCache = AudioCacheService.getCacheMap(filename);
		if (mergeCache == null) {
			return false;
		}
		// Merge old and new cache maps
		mergeCache.deleteCallback = deleteCallback;
		mergeCache.statusListener = this.internalStatusListener;
		if (mergeCache != this.cacheMap && this.cacheMap != null) {
			mergeCache.merge(this.cacheMap);
		}
		this.cacheMap = mergeCache;
		AudioCacheService.registerCacheMap(this.currentFileName, this.cacheMap);
		// getFileStreamPath resolves the name inside the app's private files directory. The delete
		// result is not acted on.
		File mergedFile = getFileStreamPath(filename);
		final String mergedPath = mergedFile.getAbsolutePath();
		if (mergedFile.exists()) {
			FileDeleteTask.FileDeleteTaskCallback callback = new FileDeleteTask.FileDeleteTaskCallback() {
				@Override
				public void onResult(boolean value) {
					// the result of deleting the merged file is ignored
				}
			};
			new FileDeleteTask(callback).execute(mergedPath);
		}
		AudioCacheService.markNotFound(this, filename);
		AudioCacheService.registerCacheMap(filename, null);
		return true;
	}

	/**
	 * Starts AudioCacheLoader for the file unless that file is already loading. The result arrives
	 * at AudioCacheLoaderReceiver, which clears loadingFileName.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) return;

		if (filename.equals(this.loadingFileName)) return;

		Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
		
		serviceIntent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME", filename);
		this.loadingFileName = filename;
		startService(serviceIntent);
		
		// A direct load request makes a queued load of the same file unnecessary.
		if (filename.equals(this.queuedFileName)) {
			this.queuedFileName = "";
		}
	}

	/**
	 * Saves the current file only when a change is newer than the last successful save.
	 */
	private void persistIfChanged() {
		if (!this.hasPendingChanges()) {
			return;
		}
		this.saveCache(this.currentFileName);
	}
	
    /**
     * Time of the last change to the map, set by status changes, loads and merges. It is compared
     * with lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Time of the last SAVED report for the file being saved.
     */
    private long lastSaveMillis;

	/**
	 * Number of downloads started through startDownloadForeground that have not yet been finished.
	 */
	private int activeDownloads;
	
	/**
	 * Clamped at 0, so extra finish events cannot drive it negative. When the last download ends,
	 * unsaved changes are persisted and the foreground notification is removed.
	 */
	private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
        	this.activeDownloads = 0;
        	this.persistIfChanged();
        	this.stopForeground(true);
        }
	}

	/**
	 * Returns the part after the last '/', or after the last backslash when there is no '/'. For
	 * example, "/x/y.mp3" gives "y.mp3", "C:\\a\\b.mp3" gives "b.mp3", and a path without
	 * separators is returned unchanged. Null gives "".
	 */
	static String fileNameOf(String path) {
		if (path == null) return "";
		int ix = path.lastIndexOf('/');
		if (ix < 0) ix = path.lastIndexOf('\\');
		if (ix >= 0) {
			path = path.substring(ix + 1);
		}
		return path;
	}
	private boolean hasPendingChanges() {
        return (this.lastChangeMillis > this.lastSaveMillis);
	}

	/**
	 * Works only while connected and only for cached items. It returns true once the item is
	 * cached, before the asynchronous delete finishes, and reports the outcome through DELETED or
	 * an error broadcast. If the file is already gone, the item is reset to not cached and READY
	 * without a broadcast.
	 */
	public boolean deleteCache(final String filename) {
		if (this.cacheMap == null || filename == null || filename.length() <= 0) return false;
		boolean connected = ConnectivityChecker.isConnected();
		if (connected) {
			if (this.cacheMap.isCached(filename)) {
				final String localPath = this.cacheMap.getCachedPath(filename);
                if (localPath != null && localPath.length() > 0) {
                    File deleteFile = new File(localPath);
                    if (deleteFile.exists()) {
                        FileDeleteTask.FileDeleteTaskCallback callback = new FileDeleteTask.FileDeleteTaskCallback() {
                            @Override
                            public void onResult(boolean value) {
                                if (value) {
                                    AudioCacheService.this.cacheMap.setCachedStatus(filename, false);
                                    AudioCacheService.this.cacheMap.setState(filename, CacheItem.CacheState.READY);
                                    AudioCacheService.this.broadcastDeleted(filename, localPath);
                                } else {
                                    AudioCacheService.this.broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        };
                        new FileDeleteTask(callback).execute(localPath);
                    } else {
                        AudioCacheService.this.cacheMap.setCachedStatus(filename, false);
                        AudioCacheService.this.cacheMap.setState(filename, CacheItem.CacheState.READY);
                    }
                }
                return true;
			}
		}
		return false;
	}

	/**
	 * Starts AudioCacheUpdater to record a finished download in a cache file other than the
	 * current one. All extras of the downloader intent are copied first, including the autoplay
	 * ones, and then the file name, key and path are set explicitly. Any empty argument cancels
	 * the call.
	 */
	private void startSetDownloaded(String filename, String key, String path, Intent fromIntent) {
		if (filename == null || filename.isEmpty()) return;
		if (key == null || key.isEmpty()) return;
		if (path == null || path.isEmpty()) return;

		Intent intent = new Intent("id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (fromIntent != null) {
			intent.putExtras(fromIntent.getExtras());
		}
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.AUDIO_CACHE_FILENAME", filename);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.KEY", key);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.PATH", path);

		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Returns "" when there is no map, e.g. after onDestroy.
	 */
	public String getCacheDirectory(){
		if(this.cacheMap != null){
			return this.cacheMap.getCacheDirectory();
		}else{
			return "";
		}
	}

	/**
	 * These delegates forward to the current map and do nothing while cacheMap is null.
	 */
	public final void setProgress(String key, int progress) {
		if (this.cacheMap != null) {
			this.cacheMap.setProgress(key, progress);
		}
	}

	public final void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		if (this.cacheMap != null) {
			this.cacheMap.setProgressAndState(key, progress, state);
		}
	}

	public final void setState(String key, CacheItem.CacheState state) {
		if (this.cacheMap != null) {
			this.cacheMap.setState(key, state);
		}
	}

	public final void setCachedStatus(String key, boolean cached) {
		if (this.cacheMap != null) {
			this.cacheMap.setCachedStatus(key, cached);
		}
	}

	/**
	 * The getters return neutral values when there is no map: an empty item, false, or "".
	 */
	public final CacheItem getItem(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean contains(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.contains(key);
		}
		return false;
	}

	public final boolean isCached(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.isCached(key);
		}
		return false;
	}

	public final String getCachedPath(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.getCachedPath(key);
		}
		return "";
	}

	public final String getFileName(String key) {
		if (this.cacheMap != null) {
			return this.cacheMap.getFileName(key);
		}
		return "";
	}

    /**
     * Each bind gets a new CacheBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Passed to every map created here and reattached to adopted maps. It turns delete results
     * into DELETED or error broadcasts.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleteResult(String key, String path, boolean value) {
        	if (value) {
				AudioCacheService.this.broadcastDeleted(key, path);
			} else {
	            	String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
	            	AudioCacheService.this.broadcastErrorMessage(key, msg);
	            }
        }
	};
	/**
	 * Built when the service object is constructed. onCreate replaces it only if it is null or
	 * AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.MIN_CACHE_SIZE, deleteCallback);
	
	/**
	 * Every status change counts as an unsaved change. It is broadcast as STATUS_CHANGE with the
	 * state's name and the key, and then passed to the optional statusListener.
	 */
	private CacheEventListener.CacheStatusListener internalStatusListener = new CacheEventListener.CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
		    AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
		    Intent intent = new Intent();
			intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
			intent.putExtra(AudioCacheService.EXTRA_FILE, key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
			
			if (AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(key, state);
			}
		}
	};
	/**
	 * Optional extra listener. It is checked for null before each use.
	 */
	private CacheEventListener.CacheStatusListener statusListener;
    
    /**
     * The DELETED, DOWNLOADED and ALREADY_IN_CACHE broadcasts share the FROM_URI/TO_PATH extra
     * pair.
     */
    final void broadcastDeleted(String key, String path) {
    	Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI", key);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}

    final void broadcastLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
    	Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI", key);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME", filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty EXTRA_FILE, so receivers cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		this.localBroadcastManager.sendBroadcast(intent);
	}
    
    /**
     * Same action as broadcastError, but names the item and carries a message.
     */
    final void broadcastErrorMessage(String key, String msg) {
    	Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.ERROR_MESSAGE", msg);
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * If no map is registered for filename, a fresh map is registered and a load of that file is
	 * started. Otherwise the registered map is adopted, and with fromMerge the previous map's
	 * entries are merged into it first. Either way, currentFileName is updated last.
	 */
	final void setCurrentFileName(String filename, boolean fromMerge) {
		AudioCacheMap otherMap = AudioCacheService.getCacheMap(filename);
		if (otherMap == null) {
			otherMap = new AudioCacheMap(AudioCacheService.MIN_CACHE_SIZE, deleteCallback);
			this.cacheMap = otherMap;
			this.cacheMap.statusListener = this.internalStatusListener;
			AudioCacheService.registerCacheMap(filename, this.cacheMap);

			this.loadCache(filename);
		} else {
			// Merge old and new cache maps
            otherMap.deleteCallback = this.deleteCallback;
            otherMap.statusListener = this.internalStatusListener;
			if (fromMerge && this.cacheMap != null && otherMap != this.cacheMap) {
				otherMap.merge(this.cacheMap);
			}
			this.cacheMap = otherMap;
		}
		this.currentFileName = filename;
	}
	
	/**
	 * Keys of downloads this service is tracking. It is null instead of empty: created on the
	 * first add and dropped when the last key is removed.
	 */
	private Set<String> pendingUris;
	
	final boolean isPending(String uri) {
		return this.pendingUris != null && uri != null && this.pendingUris.contains(uri);
	}

	private void removePendingUri(String uri) {
		if (this.pendingUris != null) {
			this.pendingUris.remove(uri);
			if (this.pendingUris.isEmpty()) {
				this.pendingUris = null;
			}
		}
	}
	
	private void addPendingUri(String uri) {
		if (this.pendingUris == null) {
			this.pendingUris = new ArraySet<String>();
		}
		this.pendingUris.add(uri);
	}

    /**
     * The LocalBroadcastManager is set up before anything can broadcast. ConnectivityChecker's
     * context and the static AudioCacheMap directory (an "audio" folder in the app cache dir) are
     * set here for the whole process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.context = getApplicationContext();
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();

		this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// On API 26 and later, a notification channel must exist before the download notification
		// can be posted on it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//adding new notification channel since android O
			NotificationChannel channel = new NotificationChannel(AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}

		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
			this.cacheMap = new AudioCacheMap(AudioCacheService.MIN_CACHE_SIZE, deleteCallback);
		}
        this.cacheMap.statusListener = this.internalStatusListener;
        // Each receiver is registered only if not yet present, with CATEGORY_DEFAULT in its
        // filter. The matching name field is reset to "" at the same time.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.PROGRESS");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.downloaderReceiver = new FileDownloaderReceiver();
	        this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
		}
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("id.torratia.sholawatnabipalingmerdu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.AudioCacheSaver.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.saverReceiver = new AudioCacheSaverReceiver();
	        this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
			this.savingFileName = "";
		}
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast.FILE_NOT_FOUND"); 
            filter.addAction("id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.AudioCacheLoader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.loaderReceiver = new AudioCacheLoaderReceiver();
	        this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
			this.loadingFileName = "";
		}
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("id.torratia.sholawatnabipalingmerdu.AudioCacheUpdater.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        this.updaterReceiver = new AudioCacheUpdaterReceiver();
	        this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
		}
    }
	
	/**
	 * Called by the system when removing the service
	 */
    @Override
    public void onDestroy()
    {
    	if (this.downloaderReceiver != null) {
        	this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
        	this.downloaderReceiver = null;
        }
		if (this.saverReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
    		this.saverReceiver = null;
    		this.savingFileName = "";
        }
		if (this.loaderReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
    		this.loaderReceiver = null;
    		this.loadingFileName = "";
        }
		if (this.updaterReceiver != null) {
    		this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
    		this.updaterReceiver = null;
        }

    	this.persistIfChanged();
		if (this.cacheMap != null) {
    		this.cacheMap.statusListener = null;
    		this.cacheMap.deleteCallback = null;
        }
		this.cacheMap = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public boolean queueDownload(String filename) {
		return this.download(filename, false, false, null);
	}

	/**
	 * Returns true if the key is already pending, if a cached file still exists (the item is set
	 * to READY and ALREADY_IN_CACHE is sent), or if a download was started. Returns false for an
	 * empty key, a missing map, or no connectivity. The overwrite flag only bypasses the cache
	 * check.
	 */
	public boolean download(final String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (this.isPending(filename)) {
			return true;
		}
		if (this.cacheMap == null || filename == null || filename.length() <= 0) return false;
		if (!overwrite && this.cacheMap.isCached(filename)) {
			String localPath = this.cacheMap.getCachedPath(filename);
			if (new File(localPath).exists()) {
				this.cacheMap.setState(filename, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(filename, localPath);
				return true;
			}
		}

		boolean connected = ConnectivityChecker.isConnected();
		if (connected) {
			// Raises the download counter and posts a blank foreground notification before
			// FileDownloader starts.
			this.startDownloadForeground(this.getNotificationBuilder()
				.setContentText("")
				.build());
			this.cacheMap.setState(filename, CacheItem.CacheState.QUEUED);
			new File(this.cacheMap.getCacheDirectory()).mkdirs();
			// A new local path is stored on the item first, so the downloader writes to the path
			// the map records.
			String path = this.cacheMap.newCachedPath(filename);
			this.cacheMap.setCachedPath(filename, path);
			Intent fileDownloader = new Intent(this, FileDownloader.class);
			fileDownloader.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI", filename);
			fileDownloader.putExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH", this.cacheMap.getCachedPath(filename));
			fileDownloader.putExtra("id.torratia.sholawatnabipalingmerdu.extra.ACCEPT_HEADER", "audio/*");
			fileDownloader.putExtra("id.torratia.sholawatnabipalingmerdu.extra.AUTOPLAY", autoplay);
			// Records which cache file was current, so FileDownloaderReceiver can tell whether the
			// result belongs to the current map or to another file.
			fileDownloader.putExtra("id.torratia.sholawatnabipalingmerdu.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
			fileDownloader.putExtra("id.torratia.sholawatnabipalingmerdu.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				fileDownloader.putExtra("id.torratia.sholawatnabipalingmerdu.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// The downloader is always told not to overwrite, whatever overwrite was passed in.
			fileDownloader.putExtra("id.torratia.sholawatnabipalingmerdu.extra.OVERWRITE", false);
			// A response of type text/html is rejected as not being audio.
			ArrayList<String> unacceptableTypes = new ArrayList<String>();
			unacceptableTypes.add("text/html");
			fileDownloader.putStringArrayListExtra("id.torratia.sholawatnabipalingmerdu.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			this.startService(fileDownloader);
			this.addPendingUri(filename);
			return true;
		}
		return false;
	}
	
	private void broadcastAlreadyInCache(String filename, String path) {
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI", filename);
		intent.putExtra("id.torratia.sholawatnabipalingmerdu.extra.TO_PATH", path);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Dispatches by action. Save and load fall back to currentFileName when no name is given, and
	 * save with ONLY_IF_CHANGED is skipped when nothing changed. Unmatched actions and
	 * ACTION_START do nothing. START_NOT_STICKY stops the system from restarting the service just
	 * to resume this work after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// If it is an init intent don't handle it as a task
		if (action.equals(AudioCacheService.ACTION_START)) {
			// nothing to do
		} else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (AudioCacheService.this.currentFileName != null && AudioCacheService.this.currentFileName.length() > 0) {
					filename = AudioCacheService.this.currentFileName;
				}
			}
			if (intent.getBooleanExtra("id.torratia.sholawatnabipalingmerdu.extra.ONLY_IF_CHANGED", false) && !this.hasPendingChanges()) {
				// do nothing
			} else {
				AudioCacheService.this.saveCache(filename);
			}
		} else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (AudioCacheService.this.currentFileName != null && AudioCacheService.this.currentFileName.length() > 0) {
					filename = AudioCacheService.this.currentFileName;
				}
			}
			AudioCacheService.this.loadCache(filename);
		} else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
			String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("id.torratia.sholawatnabipalingmerdu.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("id.torratia.sholawatnabipalingmerdu.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("id.torratia.sholawatnabipalingmerdu.extra.AUTOPLAY_INTENT");
			AudioCacheService.this.download(filename, overwrite, autoplay, pendingIntent);
		} else if (action.equals(AudioCacheService.ACTION_DELETE)) {
			String filename = intent.getStringExtra("id.torratia.sholawatnabipalingmerdu.extra.FROM_URI");
			AudioCacheService.this.deleteCache(filename);
		}
		return START_NOT_STICKY;
	}

	/**
	 * These actions are the service's own local broadcasts that listeners register for. They are
	 * separate from the helper services' broadcasts that the inner receivers consume.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.STATUS_CHANGE";

	public static final String BROADCAST_LOADED = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.LOADED";

	public static final String BROADCAST_SAVED = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.SAVED";

	public static final String BROADCAST_CANCELLED = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.CANCELLED";

	public static final String BROADCAST_ERROR = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.ERROR";

	/**
	 * Channel id shared by the channel created in onCreate and the notification builder.
	 */
	public static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Starts the service without queuing any work.
	 */
	protected static final String ACTION_START = "id.torratia.sholawatnabipalingmerdu.AudioCache.action.START";

	public static final String ACTION_SAVE_CACHE = "id.torratia.sholawatnabipalingmerdu.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_LOAD_CACHE = "id.torratia.sholawatnabipalingmerdu.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_SET_ITEM = "id.torratia.sholawatnabipalingmerdu.AudioCache.action.SET_ITEM";

	public static final String ACTION_DOWNLOAD = "id.torratia.sholawatnabipalingmerdu.AudioCache.action.DOWNLOAD";

	public static final String ACTION_DELETE = "id.torratia.sholawatnabipalingmerdu.AudioCache.action.DELETE";

	public static final String BROADCAST_DOWNLOADING = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.DOWNLOADING";

	public static final String BROADCAST_DOWNLOADED = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.DOWNLOADED";

	public static final String BROADCAST_ALREADY_IN_CACHE = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String BROADCAST_DELETED = "id.torratia.sholawatnabipalingmerdu.AudioCache.broadcast.DELETED";

	/**
	 * Carries the CacheState name in STATUS_CHANGE broadcasts.
	 */
	public static final String EXTRA_STATUS = "id.torratia.sholawatnabipalingmerdu.extra.STATUS";

	/**
	 * Carries the item key in STATUS_CHANGE and ERROR broadcasts.
	 */
	public static final String EXTRA_FILE = "id.torratia.sholawatnabipalingmerdu.extra.FILE";

	/**
	 * Preferences file that holds the notfound_ flags written by markNotFound.
	 */
	public static final String CACHE_PREF_NAME = "AudioCacheService";

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
