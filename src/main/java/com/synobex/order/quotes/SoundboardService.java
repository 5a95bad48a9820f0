/*
 * Plays soundboard clips on top of AudioService and routes each string-action intent that
 * onStartCommand receives to the matching base-class request handler. A receiver registered in
 * onCreate turns the audio-becoming-noisy broadcast into a pause intent that goes straight into
 * onStartCommand, and onDestroy unregisters it. Audio focus goes through audioFocusHelper, using a
 * cached AudioFocusRequest on Android O and later and stream-based calls before that. focusState
 * records whether focus is held.
 */
package com.synobex.order.quotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ServiceCompat;

public class SoundboardService extends AudioService
{
	/**
	 * Android broadcasts becoming-noisy when output is about to switch to the speaker, for example
	 * when headphones are unplugged.
	 */
	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent("com.synobex.order.quotes.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.synobex.order.quotes.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Calls onStartCommand directly instead of startService, so the pause runs at once
				// through the same action dispatch used for outside intents.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	/**
	 * Built once by getFocusRequest and reused, so releasing focus passes the same request object
	 * that was used to request it.
	 */
	protected AudioFocusRequest audioFocusRequest = null;

	/* AUDIO SERVICE OVERRIDES */

	@Override
	final void play(Intent intent)
	{
		// While a clip is playing, the position is reset to 0 before super.play runs, but only
		// when the controller reports SEEK_TO.
		if (this.playerState == AudioService.PlayerState.Playing) {
			if (this.playerController != null && this.playerController.hasCapability(PlayerController.Capability.SEEK_TO)) {
				this.playerController.seekTo(0);
			}
		}

		super.play(intent);
	}

	@Override
	protected final void onMetadataChanged(String artistName, long trackID)
	{

	}

	@Override
	final int getStartType()
	{
		// Start type handed to the base class; onStartCommand below returns its own constant.
		return START_STICKY;
	}

	@Override
	final int getStopType()
	{
		// DETACH leaves the notification showing after the service leaves the foreground.
		return ServiceCompat.STOP_FOREGROUND_DETACH;
	}

	@Override
	protected final void onSourceChanged(String playbackSource)
	{

	}

	/**
	 * These action strings are the ones onStartCommand compares against, so intents built from the
	 * getters reach the right handler.
	 */
	@Override
	public final String getPlayAction()
	{
		return "com.synobex.order.quotes.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.synobex.order.quotes.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.synobex.order.quotes.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.synobex.order.quotes.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.synobex.order.quotes.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest getFocusRequest()
	{
		// The Builder needs API 26, and in this file it is only called from the O-and-later
		// branches. Delayed gain is accepted, and pausing instead of ducking is requested.
		if (audioFocusRequest == null) {
			audioFocusRequest =
					new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
							.setAudioAttributes(getAudioAttributes())
							.setAcceptsDelayedFocusGain(true)
							.setWillPauseWhenDucked(true)
							.setOnAudioFocusChangeListener(audioFocusHelper)
							.build();
		}

		return this.audioFocusRequest;
	}

	/* SERVICE OVERRIDES */

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Receiver is registered on the application context; any failure is swallowed so the
		// service still starts.
		try {
			getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
			// Ignored
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		try {
			// Unregistering a receiver that was never registered throws, and the catch absorbs
			// that.
			getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
		} catch (Exception e) {
			// Ignored
		}
	}

	@Override
	final void releaseFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState becomes NoFocusNoDuck only when the helper reports success, so after a
			// failed abandon it stays Focused and a later call retries.
			if (focusState == AudioService.FocusState.Focused && audioFocusHelper != null) {
				if (audioFocusHelper.abandonFocus(getFocusRequest())) {
					focusState = AudioService.FocusState.NoFocusNoDuck;
				}
			}
		} else {
			if (focusState == AudioService.FocusState.Focused && audioFocusHelper != null) {
				if (audioFocusHelper.abandonFocus()) {
					focusState = AudioService.FocusState.NoFocusNoDuck;
				}
			}
		}
	}

	@Override
	final void requestFocus()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Skipped when focus is already held; focusState changes only if the request succeeds.
			if (focusState != AudioService.FocusState.Focused && audioFocusHelper != null) {
				if (audioFocusHelper.requestFocus(getFocusRequest())) {
					focusState = AudioService.FocusState.Focused;
				}
			}
		} else {
			if (focusState != AudioService.FocusState.Focused && audioFocusHelper != null) {
				// Before O there is no request object, so the music stream is passed instead.
				if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
					focusState = AudioService.FocusState.Focused;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		// Runs once MediaPlayer finishes preparing: state and notification switch to playing
		// before the player starts.
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " ("
				+ getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is ignored, as is any action not listed; the service is always reported as
		// not sticky.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.synobex.order.quotes.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.synobex.order.quotes.soundboard.action.PAUSE".equals(action)) {
				processPauseRequest(true);
			} else if ("com.synobex.order.quotes.soundboard.action.SKIP".equals(action)) {
				processSkipRequest();
			} else if ("com.synobex.order.quotes.soundboard.action.STOP".equals(action)) {
				processStopRequest();
			} else if ("com.synobex.order.quotes.soundboard.action.REWIND".equals(action)) {
				processRewindRequest();
			} else if ("com.synobex.order.quotes.soundboard.action.URL".equals(action)) {
				processUrlRequest(intent);
			} else if ("com.synobex.order.quotes.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				processPauseIfPlayingRequest();
			} else if ("com.synobex.order.quotes.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				processPlayIfPausedRequest(intent);
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	protected final void onPlayComplete()
	{

	}

	@Override
	protected final void onPlayPaused()
	{

	}

	@Override
	protected final void onPlayError()
	{

	}

	@Override
	protected final void onPlayReset()
	{

	}
}
