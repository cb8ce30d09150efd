/*
 * Exercises PlaylistManager's save, load, expand and cancel requests. Each test starts the service
 * with an intent, waits through Host for the local broadcast it answers with, and checks the
 * status extra. It also checks the loaded playlist, AudioService's playlist, the files written and
 * the status kept in shared preferences. The receiver behind seen is registered as each test
 * instance is built, before any request. The one-track playlist p1 serves either as the loaded
 * playlist or as the saved file.
 */
package id.torratia.sholawatnabipalingmerdu;

import static id.torratia.sholawatnabipalingmerdu.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  final Application app = RuntimeEnvironment.getApplication();
  final List<Intent> seen = Host.record(PLAYLIST_SAVED_BROADCAST_ACTION, PLAYLIST_LOADED_BROADCAST_ACTION,
      PLAYLIST_NOT_LOADED_BROADCAST_ACTION, PLAYLIST_EXPANDED_BROADCAST_ACTION, ERROR_BROADCAST_ACTION);
  /**
   * The anonymous builder subclass sets author directly. The tests check that it survives both
   * loading and expanding.
   */
  final Playlist playlist = new Playlist.PlaylistBuilder("p1", "Sholawat") {{ author = "Ahmad"; }}
      .setTracks(new String[] {"http://a/1.mp3"}, new String[] {"One"}, new String[] {"First"}, new String[] {"audio"}).build();

  Intent intent(String action, String fileName) {
    return new Intent(action, null, app, PlaylistManager.class).putExtra(EXTRA_FILENAME, fileName);
  }

  /** Starts the service with the intent, as Android does, and gives its answer. */
  Intent send(Intent intent, String answer) throws Exception {
    // Creates and starts the service directly, as startService would. Host.await then also runs
    // any service started meanwhile.
    Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    return Host.await(seen, answer);
  }

  String status(Intent answer) {
    return answer.getStringExtra(EXTRA_STATUS);
  }

  @Test
  public void saveWritesLoadedPlaylistOrFailsWithoutName() throws Exception {
    setLoadedPlaylist(playlist);
    assertEquals("s.list", send(intent(ACTION_SAVE, "s.list"), PLAYLIST_SAVED_BROADCAST_ACTION).getStringExtra(EXTRA_FILENAME));
    assertTrue(app.getFileStreamPath("s.list").exists());
    assertEquals("SAVED", app.getSharedPreferences(PREFS_NAME, 0).getString(PREFS_STATUS, null));
    assertEquals("ERROR_SAVING", status(send(intent(ACTION_SAVE, null), ERROR_BROADCAST_ACTION)));
  }

  @Test
  public void loadBringsSavedPlaylistBackOrTellsWhyNot() throws Exception {
    // The file is written through PlaylistFile and the loaded playlist is cleared, so a later
    // match can only have come from the file.
    new Playlist.PlaylistFile(playlist).save(app, "l.list");
    setLoadedPlaylist(null);
    assertEquals("p1", send(createLoadIntent(app, "l.list"), PLAYLIST_LOADED_BROADCAST_ACTION).getStringExtra(EXTRA_PLAYLIST_ID));
    Playlist loaded = getLoadedPlaylist();
    assertEquals("Sholawat Ahmad http://a/1.mp3 One First audio", loaded.name + " " + loaded.author + " " + loaded.tracks.get(0).file
        + " " + loaded.tracks.get(0).title + " " + loaded.tracks.get(0).description + " " + loaded.tracks.get(0).type);
    // Loading hands the very same object to AudioService.playlist.
    assertSame(loaded, AudioService.playlist);

    assertEquals("NOT_FOUND", status(send(createLoadIntent(app, "none.list"), PLAYLIST_NOT_LOADED_BROADCAST_ACTION)));
    // The sleep makes the file older than the one-millisecond maximum age sent next, which gives
    // STALE.
    Thread.sleep(5);
    assertEquals("STALE", status(send(createLoadIntent(app, "l.list").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L), PLAYLIST_NOT_LOADED_BROADCAST_ACTION)));
    // An empty name answers on the error action. None of the three failed loads replaces the
    // playlist loaded before them.
    assertEquals("ERROR_LOADING", status(send(createLoadIntent(app, ""), ERROR_BROADCAST_ACTION)));
    assertSame(loaded, getLoadedPlaylist());
  }

  Intent expandIntent() {
    // Framework string arrays supply the four lists. Files and types share one array and titles
    // and descriptions the other, and the checks compare against the files array.
    int files = android.R.array.emailAddressTypes;
    int titles = android.R.array.postalAddressTypes;
    return intent(ACTION_EXPAND, "e.list").putExtra(EXTRA_FILES_RES_ID, files).putExtra(EXTRA_TITLES_RES_ID, titles)
        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, titles).putExtra(EXTRA_TRACK_TYPES_RES_ID, files);
  }

  @Test
  public void expandGivesLoadedPlaylistAndPlayerTheTracks() throws Exception {
    setLoadedPlaylist(null);
    // With no playlist loaded, expansion fails with ERROR_EXPANDING.
    assertEquals("ERROR_EXPANDING", status(send(expandIntent(), ERROR_BROADCAST_ACTION)));

    setLoadedPlaylist(playlist);
    assertEquals("p1", send(expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), PLAYLIST_EXPANDED_BROADCAST_ACTION)
        .getStringExtra(EXTRA_PLAYLIST_ID));
    Playlist expanded = getLoadedPlaylist();
    String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
    assertEquals(files.length, expanded.tracks.size());
    assertEquals(files[1], expanded.tracks.get(1).file);
    assertEquals("Ahmad", expanded.author);
    assertSame(expanded, AudioService.playlist);
    // The saved file is polled for rather than checked right after the answer, so the test does
    // not rely on it being written before the expanded broadcast.
    Host.runUntil(() -> app.getFileStreamPath("e.list").exists());
  }

  @Test
  public void cancelEndsPendingLoadOrExpansion() throws Exception {
    setLoadedPlaylist(playlist);
    assertEquals("CANCELLED_LOADING", status(cancelWhilePending(createLoadIntent(app, "l.list"))));
    assertEquals("CANCELLED_EXPANDING", status(cancelWhilePending(expandIntent())));
    // The last cancellation's status is also kept in preferences.
    assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(PREFS_NAME, 0).getString(PREFS_STATUS, null));
  }

  Intent cancelWhilePending(Intent work) throws Exception {
    ServiceController<PlaylistManager> service =
        Robolectric.buildService(PlaylistManager.class, work).create();
    // Reflection reaches IntentService's private worker looper, which exists only once create has
    // run.
    Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
    looperField.setAccessible(true);
    Looper worker = (Looper) looperField.get(service.get());
    // Pausing the worker keeps the work queued, so the cancel with start id 2 reaches
    // onStartCommand while the work is still pending. Unpausing and idling then runs the cancelled
    // work, which answers on the error action.
    shadowOf(worker).pause();
    service.startCommand(0, 1);
    service.get().onStartCommand(intent(ACTION_CANCEL, null), 0, 2);
    shadowOf(worker).unPause();
    shadowOf(worker).idle();
    return Host.await(seen, ERROR_BROADCAST_ACTION);
  }

  @Test
  public void statusIsReadFromAnotherComponent() throws Exception {
    try (FileOutputStream out = app.openFileOutput("text.list", 0)) {
      // Bytes that are not a saved playlist.
      out.write("not a playlist".getBytes());
    }
    // An unreadable file answers ERROR_LOADING on the not-loaded action, whereas the empty name in
    // the load test answers on the error action.
    assertEquals("ERROR_LOADING", status(send(createLoadIntent(app, "text.list"), PLAYLIST_NOT_LOADED_BROADCAST_ACTION)));
    // These checks take only a context, so they read the stored state. After the failed load, none
    // of them is set.
    assertFalse(isLoading(app) || isSaving(app) || isExpanding(app));
  }
}
