/*
 * Background audio service built on AudioService. onStartCommand maps each incoming action string
 * to a playback call, and the getters give the base class those same strings plus the playing and
 * paused codes. onCreate registers a receiver that turns audio-becoming-noisy broadcasts, such as
 * unplugged headphones, into a pause, and onDestroy removes it. Audio focus is tracked in the
 * shared focusState and audioFocusHelper. From Android O it uses one cached AudioFocusRequest;
 * before that it uses the music stream type.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Background service, handles music/audio
 */
public class SoundboardService extends AudioService {
	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or an action that matches none of the strings below, does nothing.
		if (intent != null) {
			String action = intent.getAction();

if ("id.example.sholawatnabipalingmerdu.soundboard.action.PLAY".equals(action)) {
	this.play(intent);
} else if ("id.example.sholawatnabipalingmerdu.soundboard.action.PAUSE".equals(action)) {
	this.pause(true);
} else if ("id.example.sholawatnabipalingmerdu.soundboard.action.SKIP".equals(action)) {
	this.skip();
} else if ("id.example.sholawatnabipalingmerdu.soundboard.action.STOP".equals(action)) {
	this.stop();
} else if ("id.example.sholawatnabipalingmerdu.soundboard.action.REWIND".equals(action)) {
	this.rewind();
} else if ("id.example.sholawatnabipalingmerdu.soundboard.action.URL".equals(action)) {
	this.processUrl(intent);
} else if ("id.example.sholawatnabipalingmerdu.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
	this.pauseIfPlaying();
} else if ("id.example.sholawatnabipalingmerdu.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
	this.playIfPaused(intent);
}
		}
		return START_NOT_STICKY; // Means we started the service, but don't want it to restart in case it's killed.
	}

	@Override
	protected final void onProgressChanged(String source, long progressInMilliSec) {
	}

	@Override
	protected final void onSourceChanged(String source) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new CacheBinder built around this service instance.
		return new CacheBinder<>(this);
	}

	private BroadcastReceiver becomingNoisyReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// pause audio on ACTION_AUDIO_BECOMING_NOISY
			if(intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The pause goes straight into onStartCommand rather than being started as a
				// service, so it takes the same PAUSE branch as any other pause request.
				final Intent pauseIntent = new Intent("id.example.sholawatnabipalingmerdu.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("id.example.sholawatnabipalingmerdu.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent,0, 0);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// A failure to register is swallowed, so the service still starts, only without
			// pause-on-noisy.
			getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws if the receiver was never registered, for example after a
			// failed registration in onCreate; the catch absorbs that.
			getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
		} catch (Exception ignored) {
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(State.Playing);
		// For a title Song, the notification reads Song followed by the audio_notification_playing
		// text in parentheses.
		setNotificationText(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateNotification();
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	public final String getPlayAction() {
		return "id.example.sholawatnabipalingmerdu.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "id.example.sholawatnabipalingmerdu.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "id.example.sholawatnabipalingmerdu.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "id.example.sholawatnabipalingmerdu.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "id.example.sholawatnabipalingmerdu.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	final void play(Intent intent) {
		// restart from the beginning when already playing
		if(state == State.Playing) {
			if (player != null)
				if(player.supports(PlayerController.Capability.SEEK_TO)) {
					player.seekTo(0);
				}
		}
		super.play(intent);
	}

	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from API 26, so older versions request focus by the music
		// stream type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A service that already has focus skips the request, and focusState changes only when
			// the helper reports the request granted.
			if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else {
			if (focusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	final int getPlayingCode() {
		return 1;
	}

	@Override
	final int getPausedCode() {
		return 2;
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so abandonAudioFocus passes the same request object that gained
		// focus, which the platform needs to match them; only reached on API 26 and above.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}

		return audioFocusRequest;
	}
	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Only a focused service gives up focus, and the state drops to NoFocus only when the
			// helper reports success.
			if (focusState == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
				focusState = FocusState.NoFocus;
			}
		} else {
			if (focusState == FocusState.Focused &&
					audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
				focusState = FocusState.NoFocus;
			}
		}
	}
}
