/*
 * Subclasses supply the actions, focus handling, request codes and playback hooks, and this class
 * drives a lazily created MediaPlayer through a PlayerController. Intents lead into play, pause,
 * skip, rewind and stop, and each of these updates state, calls the matching hook and refreshes
 * the foreground notification. The playlist and track index are static, so every instance shares
 * them, and they are reset whenever a playlist is loaded or expanded. Focus changes come back
 * through AudioFocusHelper, which reads state and pausedByFocusLoss and calls pause and
 * playIfPaused.
 */
package id.torratia.sholawatnabipalingmerdu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The base of the app's audio player services: it plays one source at a time through a
 * PlayerController, keeps audio focus through an AudioFocusHelper, shows a foreground media
 * notification with the subclass's actions, and goes through the playlist that the
 * PlaylistManager loaded or expanded last.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	public enum FocusState {
		Focused, NoFocus
	}

	/**
	 * This is the title shown in the notification; without it the source is shown instead.
	 */
	public static final String EXTRA_TITLE = "id.example.sholawatnabipalingmerdu.extra.TITLE";

	public static final String NOTIFICATION_CHANNEL_ID = "audio_player";

	/**
	 * The playlist that skip goes through, and the index of its track played last.
	 */
	static Playlist playlist;
	/**
	 * -1 means no track has played yet, so the first skip plays index 0.
	 */
	static int trackIndex = -1;

	/**
	 * pause, pauseIfPlaying, playIfPaused, the focus helper and the notification read this to
	 * decide what to do.
	 */
	protected State state = State.Stopped;
	protected FocusState focusState = FocusState.NoFocus;
	protected PlayerController player;
	protected AudioFocusHelper audioFocusHelper;

	/**
	 * Set by a pause for lost audio focus, so that regaining focus resumes it.
	 */
	boolean pausedByFocusLoss = false;

	private String source;
	private String songTitle;
	private String notificationText = "";

	/**
	 * Resets the index so the next skip starts at the first track.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		AudioService.playlist = loaded;
		AudioService.trackIndex = -1;
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		AudioService.playlist = expanded;
		AudioService.trackIndex = -1;
	}

	protected abstract void onProgressChanged(String source, long progressInMilliSec);

	protected abstract void onSourceChanged(String source);

	protected abstract void onPlaybackStarted();

	protected abstract void onPlaybackPaused();

	protected abstract void onPlaybackStopped();

	protected abstract void onPlaybackCompleted();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	abstract void requestAudioFocus();

	abstract void abandonAudioFocus();

	abstract AudioFocusRequest getAudioFocusRequest();

	abstract int getPlayingCode();

	abstract int getPausedCode();

	@Override
	public void onCreate() {
		super.onCreate();
		this.audioFocusHelper = new AudioFocusHelper(this);
		// Notification channels exist only from Android O on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// The player is released before the service goes away, so the MediaPlayer's resources are
		// freed.
		releasePlayer();
		super.onDestroy();
	}

	void setState(State state) {
		this.state = state;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	String getSongTitle() {
		// Falls back to the source string when no title was given.
		return this.songTitle != null ? this.songTitle : this.source;
	}

	void setNotificationText(String text) {
		this.notificationText = text;
	}

	/**
	 * Plays the intent's data, with EXTRA_TITLE as its title. Without data, or with the source
	 * already prepared, it resumes that source where it stands.
	 */
	void play(Intent intent) {
		Uri data = intent != null ? intent.getData() : null;
		boolean prepared = this.player != null && this.player.isPrepared();
		// Any explicit play clears the focus-loss mark, so a later gain does not resume playback a
		// second time.
		this.pausedByFocusLoss = false;
		// A different source, or any source when nothing is prepared, starts preparation. Example:
		// the current source's uri, sent while the player is prepared, just resumes instead of
		// restarting.
		if (data != null && (!prepared || !data.toString().equals(this.source))) {
			playSource(data.toString(), intent.getStringExtra(EXTRA_TITLE));
		} else if (prepared) {
			// Focus is requested again on every resume, because the pause may have followed a loss
			// of focus.
			requestAudioFocus();
			this.player.start();
			setState(State.Playing);
			onPlaybackStarted();
			setNotificationText(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
			updateNotification();
		}
	}

	private void playSource(String source, String title) {
		// One MediaPlayer is built on first use and then reused; PlayerController resets it for
		// each source.
		if (this.player == null) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Completion leaves the state Paused, not Stopped, so the player stays usable
					// for play or rewind.
					setState(State.Paused);
					onPlaybackCompleted();
				}
			});
			this.player = new PlayerController(mediaPlayer, new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// PlayerController has already started playback before this runs, and the
					// service's own onPrepared comes after onPlaybackStarted.
					onPlaybackStarted();
					AudioService.this.onPrepared(mp);
				}
			});
		}
		this.source = source;
		this.songTitle = title;
		onSourceChanged(source);
		// Focus is requested before preparing, and the result is not checked here.
		requestAudioFocus();
		try {
			this.player.prepare(source);
			// Preparing is set after prepare returns; the prepared callback arrives later,
			// asynchronously.
			setState(State.Preparing);
		} catch (IOException e) {
			// A source that cannot be set stops playback and ends the whole service.
			stop();
		}
	}

	/**
	 * byUser is false only for a pause for lost audio focus, which regaining focus resumes.
	 */
	void pause(boolean byUser) {
		// Pausing works only while playing and with a player, so a second pause changes nothing.
		if (this.state != State.Playing || this.player == null) return;
		this.pausedByFocusLoss = !byUser;
		this.player.pause();
		setState(State.Paused);
		onPlaybackPaused();
		// Reports the position where playback paused.
		onProgressChanged(this.source, this.player.getCurrentPosition());
		// The text drops the playing suffix.
		setNotificationText(getSongTitle());
		updateNotification();
	}

	void pauseIfPlaying() {
		if (this.state == State.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (this.state == State.Paused) {
			play(intent);
		}
	}

	/**
	 * Plays the next track of the playlist; after the last one, the first.
	 */
	void skip() {
		if (playlist == null || playlist.tracks.isEmpty()) return;
		// Wraps around: with 3 tracks and index 2, (2 + 1) % 3 gives 0.
		trackIndex = (trackIndex + 1) % playlist.tracks.size();
		Playlist.Track track = playlist.tracks.get(trackIndex);
		// A skip always prepares the track anew, even when it is the current source.
		playSource(track.file, track.title);
	}

	void rewind() {
		// Seeking needs a prepared player; otherwise rewind does nothing.
		if (this.player != null && this.player.supports(PlayerController.Capability.SEEK_TO)) {
			this.player.seekTo(0);
			onProgressChanged(this.source, 0);
		}
	}

	void stop() {
		// The release comes before focus is abandoned, and after stop the next play builds a new
		// MediaPlayer.
		releasePlayer();
		abandonAudioFocus();
		setState(State.Stopped);
		onPlaybackStopped();
		// true also removes the notification.
		stopForeground(true);
		stopSelf();
	}

	private void releasePlayer() {
		if (this.player != null) {
			this.player.release();
			// The field is nulled so that later calls see no player at all rather than a released
			// one.
			this.player = null;
		}
	}

	/**
	 * Opens the intent's web address, which is no audio to play, in an activity that views it.
	 */
	void processUrl(Intent intent) {
		if (intent == null || intent.getData() == null) return;
		// NEW_TASK is required to start an activity from a service context.
		startActivity(new Intent(Intent.ACTION_VIEW, intent.getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Shows the notification text with the actions: rewind, pause or play, skip and stop.
	 */
	void updateNotification() {
		boolean playing = this.state == State.Playing;
		// The small icon shows the current state, while the middle action offers the opposite:
		// pause when playing and play otherwise, each with the subclass's request code.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(this.notificationText)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.addAction(android.R.drawable.ic_media_rew, getString(R.string.action_rewind), action(getRewindAction(), 0))
				.addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, getString(playing ? R.string.action_pause : R.string.action_play),
						playing ? action(getPauseAction(), getPlayingCode()) : action(getPlayAction(), getPausedCode()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.action_skip), action(getSkipAction(), 0))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.action_stop), action(getStopAction(), 0));
		// Each update reposts through startForeground under one id, which replaces the last
		// notification and keeps the service in the foreground.
		startForeground(R.id.audio_player_notification, builder.build());
	}

	private PendingIntent action(String action, int requestCode) {
		// The intent names this object's concrete class, so a tap comes back to this same service.
		// Rewind, skip and stop share request code 0 because their different actions already keep
		// the PendingIntents apart, and FLAG_UPDATE_CURRENT reuses an existing one.
		return PendingIntent.getService(this, requestCode, new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
