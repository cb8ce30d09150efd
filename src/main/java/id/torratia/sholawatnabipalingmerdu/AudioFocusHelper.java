/*
 * Connects AudioManager focus to AudioService's fields. It requests and abandons focus in either
 * the stream-type form or the AudioFocusRequest form. As the focus listener, it writes focusState
 * and then pauses or resumes the service.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus for an AudioService and hears its changes: a loss pauses
 * what is playing, and regaining focus resumes what the loss paused.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	public AudioFocusHelper(AudioService service) {
		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	public boolean requestFocus(AudioFocusRequest request) {
		// True only if focus was granted at once; any other answer counts as false.
		return this.audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean requestFocus(int streamType) {
		// Registers this helper as the listener, so focus changes reach onAudioFocusChange.
		return this.audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus(AudioFocusRequest request) {
		return this.audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	public boolean abandonFocus() {
		return this.audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Other positive codes fall through and change nothing.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			this.service.focusState = AudioService.FocusState.Focused;
			if (this.service.pausedByFocusLoss) {
				// A null intent resumes the prepared source where it stopped.
				this.service.playIfPaused(null);
			}
		} else if (focusChange < 0) {
			this.service.focusState = AudioService.FocusState.NoFocus;
			if (this.service.state == AudioService.State.Playing) {
				// false marks the pause as caused by focus loss, so a later gain resumes it.
				this.service.pause(false);
			}
		}
	}
}
