/*
 * Wraps a MediaPlayer and tracks whether it is prepared. prepare resets the player and loads a
 * source asynchronously. The player then calls onPrepared here, which marks it prepared, starts
 * playback and forwards to the listener. The other methods pass straight through to the player.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Drives one MediaPlayer for AudioService: it starts the player once it is prepared, then tells
 * the service's prepared listener.
 */
public class PlayerController implements MediaPlayer.OnPreparedListener {

	public enum Capability {
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer;
	private final MediaPlayer.OnPreparedListener listener;
	private boolean prepared = false;

	public PlayerController(MediaPlayer mediaPlayer, MediaPlayer.OnPreparedListener listener) {
		this.mediaPlayer = mediaPlayer;
		this.listener = listener;
		// Takes the player's single prepared-listener slot, so the listener passed in is reached
		// only through this class.
		mediaPlayer.setOnPreparedListener(this);
	}

	/**
	 * A player can seek once it is prepared.
	 */
	public boolean supports(Capability capability) {
		return capability == Capability.SEEK_TO && this.prepared;
	}

	public void prepare(String source) throws IOException {
		this.prepared = false;
		// The reset returns the player to idle so that a new source can be set, whatever it played
		// before.
		this.mediaPlayer.reset();
		this.mediaPlayer.setDataSource(source);
		// Returns at once; onPrepared follows later.
		this.mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.prepared = true;
		// Playback starts before the listener hears of it.
		mp.start();
		this.listener.onPrepared(mp);
	}

	public boolean isPrepared() {
		return this.prepared;
	}

	public void start() {
		this.mediaPlayer.start();
	}

	public void pause() {
		this.mediaPlayer.pause();
	}

	public void seekTo(int millis) {
		this.mediaPlayer.seekTo(millis);
	}

	public int getCurrentPosition() {
		return this.mediaPlayer.getCurrentPosition();
	}

	public void release() {
		// A released MediaPlayer cannot be used again, and AudioService drops this controller
		// after calling this.
		this.prepared = false;
		this.mediaPlayer.release();
	}
}
