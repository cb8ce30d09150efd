/*
 * Tests SoundboardService by calling onStartCommand directly with actions built from one prefix
 * and then idling the main looper. Each test checks the service's state, its player, audio focus
 * and the title on its foreground notification. Before every test, Robolectric's media player is
 * told that both track addresses are sixty-second media, so they can be prepared. The service is
 * created fresh for each test.
 */
package id.torratia.sholawatnabipalingmerdu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
  /**
   * Each send appends an action name such as PLAY or SKIP to this prefix.
   */
  static final String ACTION = "id.example.sholawatnabipalingmerdu.soundboard.action.";
  final Application app = RuntimeEnvironment.getApplication();
  final ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
  SoundboardService service;

  @Before
  public void create() {
    for (String track : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
      // Duration 60000 ms and a preparation delay of 0.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
    service = Robolectric.buildService(SoundboardService.class).create().get();
  }

  void send(String action, String track) {
    // A null track leaves the data unset, as the control actions are sent.
    Intent intent = new Intent(ACTION + action, track == null ? null : Uri.parse(track), app, SoundboardService.class);
    // Every request carries the title Salam, which the notification shows followed by the state in
    // brackets.
    service.onStartCommand(intent.putExtra(AudioService.EXTRA_TITLE, "Salam"), 0, 1);
    // Idling lets callbacks queued on the main looper run before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  String shown() {
    return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
  }

  @Test
  public void playPreparesTrackAndShowsItPlaying() {
    send("PLAY", "http://a/1.mp3");
    assertEquals(AudioService.State.Playing, service.state);
    assertEquals("Salam (Playing)", shown());
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
    // Seeking to 5000 and then playing the same track again must restart it at 0 rather than
    // resume.
    service.player.seekTo(5000);
    send("PLAY", "http://a/1.mp3");
    assertEquals(0, service.player.getCurrentPosition());
  }

  @Test
  public void pauseAndResumeOnlyWhereTheyApply() {
    send("PLAY", "http://a/1.mp3");
    // PLAY_IF_PAUSED while playing, and PAUSE_IF_PLAYING while paused, must leave the state as it
    // was.
    send("PLAY_IF_PAUSED", null);
    send("PAUSE", null);
    assertEquals(AudioService.State.Paused, service.state);
    send("PAUSE_IF_PLAYING", null);
    send("PLAY_IF_PAUSED", null);
    assertEquals(AudioService.State.Playing, service.state);
    send("PAUSE_IF_PLAYING", null);
    assertEquals(AudioService.State.Paused, service.state);

    send("PLAY", null);
    // The global becoming-noisy broadcast, sent when audio output is about to switch to the
    // speaker, pauses playback.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(AudioService.State.Paused, service.state);

    send("PLAY", null);
    // The listener from the last focus request. A transient loss pauses playback and regaining
    // focus resumes it.
    AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertEquals(AudioService.State.Paused, service.state);
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertEquals(AudioService.State.Playing, service.state);
  }

  @Test
  public void skipGoesThroughPlaylistAndStartsAgain() {
    // With an expanded playlist, SKIP without a track moves to the next title and wraps after the
    // last one: One, Two, One.
    AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("p", "P").setTracks(new String[] {"http://a/1.mp3", "http://a/2.mp3"},
        new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"audio", "audio"}).build());
    send("SKIP", null);
    assertEquals("One (Playing)", shown());
    send("SKIP", null);
    assertEquals("Two (Playing)", shown());
    send("SKIP", null);
    assertEquals("One (Playing)", shown());
  }

  @Test
  public void rewindGoesBackToStart() {
    send("PLAY", "http://a/1.mp3");
    service.player.seekTo(3000);
    send("REWIND", null);
    assertEquals(0, service.player.getCurrentPosition());
  }

  @Test
  public void stopReleasesPlayerAndFocusAndEndsService() {
    send("PLAY", "http://a/1.mp3");
    send("STOP", null);
    assertEquals(AudioService.State.Stopped, service.state);
    // STOP sets the player field to null, abandons focus, removes the foreground notification and
    // stops the service itself.
    assertNull(service.player);
    assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).getNotificationShouldRemoved());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void urlOpensWebAddressToView() {
    send("URL", "https://example.org/sholawat");
    // URL starts a view activity for the address instead of playing it.
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("https://example.org/sholawat", opened.getDataString());
  }

  @Test
  public void bindGivesBinderHoldingService() {
    // onBind returns a CacheBinder whose getService gives back this same instance.
    assertSame(service, ((CacheBinder<?>) service.onBind(new Intent())).getService());
  }
}
