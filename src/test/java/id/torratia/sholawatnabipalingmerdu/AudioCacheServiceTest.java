/*
 * Tests AudioCacheService under Robolectric against a local HTTP server. Setup starts the service,
 * registers one receiver for its local broadcasts and for FileDownloader progress, and serves
 * AUDIO on every path except those ending in .html. Tests drive the service through
 * onStartCommand, direct calls, the loader service and a bound client. They wait for broadcasts
 * with await, then check the cache map, files on disk and notifications. Teardown destroys the
 * service and unregisters the receiver, because LocalBroadcastManager is one instance per process
 * and outlives each test.
 */
package id.torratia.sholawatnabipalingmerdu;

import static id.torratia.sholawatnabipalingmerdu.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Prefix of every extra key the service reads and writes; command and the assertions append the
   * bare extra name to it.
   */
  static final String X = "id.torratia.sholawatnabipalingmerdu.extra.";
  /**
   * The body served for audio paths; its 40000-byte length is the progress expected at the end of
   * a download.
   */
  static final byte[] AUDIO = new byte[40000];
  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
  /**
   * Stays -1 until a PROGRESS broadcast arrives while the download notification is shown; then it
   * holds that notification's progress value.
   */
  int notifiedProgress = -1;
  AudioCacheService service;
  final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
      // Reading the notification inside onReceive captures the progress it showed when that
      // broadcast arrived.
      Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      if (intent.getAction().endsWith("PROGRESS") && shown != null) notifiedProgress = shown.extras.getInt(Notification.EXTRA_PROGRESS);
    }
  };
  HttpServer server;

  @Before
  public void startService() throws Exception {
    service = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create().startCommand(0, 1).get();
    // FileDownloader progress is matched by its full action string, while the service's own
    // broadcasts use its constants.
    IntentFilter filter = new IntentFilter("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.PROGRESS");
    for (String action : new String[] {BROADCAST_STATUS_CHANGE, BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_ERROR,
        BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED}) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Port 0 takes any free port; url reads the chosen port back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Paths ending in .html get a text/html page, which the download test expects the service to
      // refuse; every other path gets AUDIO as audio/mpeg.
      boolean page = exchange.getRequestURI().getPath().endsWith(".html");
      byte[] body = page ? "<html/>".getBytes(StandardCharsets.UTF_8) : AUDIO;
      exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
      // The declared length equals the body length, so the client gets a fixed-length response.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    AUDIO[123] = 7;
  }

  @After
  public void stop() {
    server.stop(0);
    service.onDestroy(); // LocalBroadcastManager outlives the test
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  void runUntil(BooleanSupplier condition) throws Exception {
    Host.runUntil(condition);
  }

  Intent await(String action) throws Exception {
    return Host.await(broadcasts, action);
  }

  void command(String action, String extra, String value) {
    // Calls the service directly with one string extra under the X prefix; startId 2 follows the 1
    // used when the service was created.
    service.onStartCommand(new Intent(action).putExtra(X + extra, value), 0, 2);
  }

  /**
   * Writes AUDIO to a file named after the key's hash in the app cache dir and marks the key
   * cached with that path, giving a cached item without a download.
   */
  File cachedFile(String key) throws Exception {
    File file = new File(app.getCacheDir(), key.hashCode() + ".mp3");
    Files.write(file.toPath(), AUDIO);
    service.cacheMap.setCachedPath(key, file.getPath());
    service.setCachedStatus(key, true);
    return file;
  }

  void writeCacheFile(String name, String line) throws Exception {
    // Writes into app-private files, where the service looks up cache files by name.
    try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
      out.write(line.getBytes(StandardCharsets.UTF_8));
    }
  }

  @Test
  public void startRegistersReceiversAndMakesChannel() throws Exception {
    assertNotNull(notifications.getNotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID));
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("id.torratia.sholawatnabipalingmerdu.FileDownloader.broadcast.DOWNLOADING")
        .putExtra(X + "FROM_URI", "k").putExtra(X + "AUDIO_CACHE_FILENAME", ""));
    assertEquals("k", await(BROADCAST_DOWNLOADING).getStringExtra(X + "FROM_URI"));
  }

  @Test
  public void openingCacheFileLoadsItsItemsOrFailsWhenMissing() throws Exception {
    // Each line holds key, cached flag and path, separated by tabs; the second item is not cached
    // and has an empty path.
    writeCacheFile("songs.cache", "http://a/1.mp3\ttrue\t/data/1.mp3\nhttp://a/2.mp3\tfalse\t\n");
    command(ACTION_LOAD_CACHE, "FILENAME", "songs.cache");
    assertEquals("songs.cache", await(BROADCAST_LOADED).getStringExtra(X + "FILENAME"));
    // Loading the same file again must answer LOADED a second time.
    command(ACTION_LOAD_CACHE, "FILENAME", "songs.cache");
    await(BROADCAST_LOADED);
    assertTrue(service.isCached("http://a/1.mp3"));
    assertEquals("/data/1.mp3", service.getCachedPath("http://a/1.mp3"));
    assertFalse(service.isCached("http://a/2.mp3"));

    command(ACTION_LOAD_CACHE, "FILENAME", "missing.cache");
    await(BROADCAST_ERROR);
  }

  @Test
  public void downloadCachesServedFileThenAnswersFromCache() throws Exception {
    // d.cache becomes the current file before it exists, so the service first answers with an
    // error.
    service.setCurrentFileName("d.cache", false);
    await(BROADCAST_ERROR); // no such file yet
    String key = url("/a.mp3");
    service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(X + "FROM_URI", key).putExtra(X + "AUTOPLAY", true)
        .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)), 0, 2);
    runUntil(() -> broadcasts.stream().anyMatch(b -> BROADCAST_DOWNLOADING.equals(b.getAction())));
    String path = await(BROADCAST_DOWNLOADED).getStringExtra(X + "TO_PATH");
    // The last shown progress must equal the full byte count, 40000.
    assertEquals(AUDIO.length, notifiedProgress);
    assertEquals(service.getCacheDirectory(), new File(path).getParent());
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    assertTrue(service.isCached(key));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
    // With AUTOPLAY and a PendingIntent, the service fires that intent once the file is stored; it
    // is the first app-wide broadcast.
    assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
    await(BROADCAST_SAVED); // the end of the download saves the changed map
    assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("d.cache").toPath())).contains(key + "\ttrue\t" + path));

    // A second request for a cached key is answered from the cache with the same path.
    command(ACTION_DOWNLOAD, "FROM_URI", key);
    assertEquals(path, await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(X + "TO_PATH"));

    // An HTML response is refused: an error broadcast, no cached entry and an ERROR state.
    command(ACTION_DOWNLOAD, "FROM_URI", url("/page.html"));
    await(BROADCAST_ERROR);
    assertFalse(service.isCached(url("/page.html")));
    assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/page.html")).state);
    await(BROADCAST_SAVED); // only started downloads count: the answer from the cache left none open

    // With no active network, download returns false.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(service.download(url("/b.mp3"), false, false, null));
  }

  @Test
  public void saveWritesMapAndSkipsWhenUnchanged() throws Exception {
    service.setCurrentFileName("s.cache", false);
    await(BROADCAST_ERROR);
    cachedFile("http://a/1.mp3");
    // An empty FILENAME saves to the current file, which the SAVED broadcast names as s.cache.
    command(ACTION_SAVE_CACHE, "FILENAME", "");
    assertEquals("s.cache", await(BROADCAST_SAVED).getStringExtra(X + "FILENAME"));
    assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("s.cache").toPath())).startsWith("http://a/1.mp3\ttrue\t"));

    // After a save with nothing changed, ONLY_IF_CHANGED starts no saving service.
    service.onStartCommand(new Intent(ACTION_SAVE_CACHE).putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void deleteRemovesCachedFile() throws Exception {
    File file = cachedFile("http://a/1.mp3");
    command(ACTION_DELETE, "FROM_URI", "http://a/1.mp3");
    assertEquals(file.getPath(), await(BROADCAST_DELETED).getStringExtra(X + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(service.isCached("http://a/1.mp3"));
    // Deleting keeps the key in the map and puts it back to READY.
    assertEquals(CacheItem.CacheState.READY, service.getItem("http://a/1.mp3").state);
  }

  @Test
  public void loadWithMergeFoldsCurrentItemsIntoThatFile() throws Exception {
    service.setCurrentFileName("current.cache", false);
    await(BROADCAST_ERROR);
    cachedFile("http://a/current.mp3");
    writeCacheFile("old.cache", "http://a/old.mp3\ttrue\t/data/old.mp3\n");
    // MERGE_AND_DELETE loads old.cache, folds the current items into it and makes it the current
    // map. After that it deletes the file and records it as not found in the cache preferences.
    app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old.cache").putExtra(X + "MERGE_AND_DELETE", true));
    assertEquals("old.cache", await(BROADCAST_LOADED).getStringExtra(X + "FILENAME"));
    assertTrue(service.isCached("http://a/current.mp3") && service.isCached("http://a/old.mp3"));
    // The service's map and the map registered for its current file name must be the same object.
    assertSame(service.cacheMap, AudioCacheService.getCacheMap(service.currentFileName));
    // The file is deleted after LOADED is sent, so the test polls for it.
    runUntil(() -> !app.getFileStreamPath("old.cache").exists());
    assertTrue(app.getSharedPreferences(CACHE_PREF_NAME, 0).getBoolean("notfound_old.cache", false));
  }

  @Test
  public void downloadForFileNoLongerCurrentIsRecordedByUpdater() throws Exception {
    service.setCurrentFileName("first.cache", false);
    await(BROADCAST_ERROR);
    String key = url("/a.mp3");
    command(ACTION_DOWNLOAD, "FROM_URI", key);
    // The download runs as its own service; it is captured, and the current file is switched
    // before it starts, to check that it writes to the map it began with.
    Intent download = shadowOf(app).getNextStartedService();
    service.setCurrentFileName("second.cache", false);
    app.startService(download);
    assertEquals(key, await(BROADCAST_DOWNLOADED).getStringExtra(X + "FROM_URI"));
    // The new current map never saw the key, while first.cache both holds it cached and was
    // written to disk.
    assertFalse(service.contains(key));
    assertTrue(AudioCacheService.getCacheMap("first.cache").isCached(key));
    assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("first.cache").toPath())).startsWith(key + "\ttrue\t"));
  }

  @Test
  public void boundClientReadsAndChangesCurrentMap() throws Exception {
    // A bound client gets the service itself from the binder and uses the same map as the
    // commands.
    @SuppressWarnings("unchecked")
    AudioCacheService bound = ((CacheBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    // setState and setProgressAndState both send a status change; setProgress is not awaited.
    bound.setState("k", CacheItem.CacheState.QUEUED);
    assertEquals("QUEUED", await(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
    bound.setProgress("k", 10);
    bound.setProgressAndState("k", 50, CacheItem.CacheState.DOWNLOADING);
    assertEquals("DOWNLOADING", await(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
    assertEquals(50, bound.getItem("k").progress);
    File file = cachedFile("k");
    assertTrue(bound.contains("k") && bound.isCached("k"));
    assertEquals(file.getPath(), bound.getCachedPath("k"));
    assertEquals(file.getName(), bound.getFileName("k"));
    assertTrue(new File(bound.getCacheDirectory()).getPath().startsWith(app.getCacheDir().getPath()));
  }

  @Test
  public void pastItsSizeTheMapDeletesOldestCachedFile() throws Exception {
    // A map of size 1: caching a second file evicts the older one and broadcasts its deletion.
    AudioCacheService.registerCacheMap("small.cache", new AudioCacheMap(1, null));
    service.setCurrentFileName("small.cache", false);
    File oldest = cachedFile("http://a/1.mp3");
    File newest = cachedFile("http://a/2.mp3");
    assertEquals(oldest.getPath(), await(BROADCAST_DELETED).getStringExtra(X + "TO_PATH"));
    assertFalse(oldest.exists() || service.isCached("http://a/1.mp3"));
    assertTrue(newest.exists() && service.isCached("http://a/2.mp3"));
  }
}
