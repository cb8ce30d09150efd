/*
 * Runs a Robolectric smoke pass over three services. It starts AudioCacheService and checks its
 * notification channel. Next it installs a one-track playlist and sends SAVE then LOAD to
 * PlaylistManager, waiting each time for a recorded broadcast, so the LOAD reads back the file the
 * SAVE wrote. Last, it plays the loaded playlist's first track through SoundboardService against a
 * faked media source. Every result goes through answer, which fails the test on null and prints it
 * otherwise.
 */
package id.torratia.sholawatnabipalingmerdu;

import static id.torratia.sholawatnabipalingmerdu.PlaylistManager.*;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start (mvn -q test -Dtest=AppStart): with Robolectric as Android, it builds each service that
 * callers start, sends it one intent, routes the intents that it starts, and prints its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  final Application app = RuntimeEnvironment.getApplication();

  /**
   * A null answer fails the test with the service and intent named; any other answer is printed as
   * "service <- intent: answer".
   */
  static void answer(String service, String intent, Object answer) {
    assertNotNull(service + " answered nothing to " + intent, answer);
    System.out.println(service + " <- " + intent + ": " + answer);
  }

  @Test
  public void start() throws Exception {
    AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START))
        .create().startCommand(0, 1).get();
    // A missing channel makes the answer null, so the assertion fails if START did not create it.
    NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotificationChannel(AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID);
    answer("AudioCacheService", "START", channel == null ? null : "channel " + channel.getId() + ", cache folder " + cache.getCacheDirectory());

    // seen holds the broadcasts with these four actions; the loop waits until it is non-empty and
    // clears it after each action.
    List<Intent> seen = Host.record(PLAYLIST_SAVED_BROADCAST_ACTION, PLAYLIST_LOADED_BROADCAST_ACTION,
        PLAYLIST_NOT_LOADED_BROADCAST_ACTION, ERROR_BROADCAST_ACTION);
    // Installed directly so that SAVE has a playlist to write without a LOAD; its one track has a
    // localhost URL.
    setLoadedPlaylist(new Playlist.PlaylistBuilder("start", "Sholawat").setTracks(new String[] {"http://localhost/sholawat.mp3"},
        new String[] {"Sholawat Nabi"}, new String[] {"A track"}, new String[] {"audio"}).build());
    for (String action : new String[] {ACTION_SAVE, ACTION_LOAD}) {
      app.startService(new Intent(action, null, app, PlaylistManager.class)
          .putExtra(EXTRA_FILENAME, "start.playlist"));
      Host.runUntil(() -> !seen.isEmpty());
      // Prints the last dot-separated part of the sent action and of the first received broadcast,
      // plus the status stored in PlaylistManager's preferences.
      answer("PlaylistManager", action.substring(action.lastIndexOf('.') + 1), seen.get(0).getAction().replaceAll(".*\\.", "")
          + ", status " + app.getSharedPreferences(PREFS_NAME, 0).getString(PREFS_STATUS, null));
      seen.clear();
    }

    Playlist.Track track = getLoadedPlaylist().tracks.get(0);
    // Registers a 180000 ms duration and zero preparation delay for the track's URL, so the shadow
    // MediaPlayer can prepare it without a network.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.file), new ShadowMediaPlayer.MediaInfo(180000, 0));
    SoundboardService player = Robolectric.buildService(SoundboardService.class,
        new Intent("id.example.sholawatnabipalingmerdu.soundboard.action.PLAY", Uri.parse(track.file))
            .putExtra(AudioService.EXTRA_TITLE, track.title)).create().startCommand(0, 1).get();
    // Idling the main looper runs the callbacks posted during start before the player's state and
    // foreground notification are read.
    shadowOf(Looper.getMainLooper()).idle();
    answer("SoundboardService", "PLAY " + track.file, player.state + ", notification \""
        + shadowOf(player).getLastForegroundNotification().extras.getString("android.title") + "\"");
  }
}
