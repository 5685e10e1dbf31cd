/*
 * Plays soundboard audio as a started service, on top of the player and focus handling that
 * AudioService supplies. Intents reach onStartCommand, which maps each action string to play,
 * pause, skip, stop, rewind, URL handling or the conditional pause and resume helpers. A receiver
 * for the audio-becoming-noisy broadcast lives from onCreate to onDestroy and pauses playback by
 * calling onStartCommand directly. Audio focus is requested and abandoned with the API 26+
 * AudioFocusRequest where available and the older gain constant otherwise, and focusState records
 * the result.
 */
package com.privibex.khumam;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * <b>Service</b> that plays the soundboard audio.
 * 
 */
public class SoundboardService extends AudioService {

    /**
     * Built lazily by getFocusRequest and then reused, so releaseFocus abandons the same request
     * object that requestFocus used.
     */
    protected AudioFocusRequest focusRequest = null;

    /** BroadcastReceiver for when the audio becomes noisy (unplugged). */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(final Context context, final Intent intent) {
	    // pause playback through the service's own command handling
	    final String action = intent.getAction();
	    // Other actions are ignored, although the filter registered in onCreate delivers only this
	    // one.
	    if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
		// The intent is handed straight to this instance's onStartCommand, not sent through the
		// system, so its component class plays no part in routing and the pause action leads to
		// pause(true).
		final Intent pauseIntent = new Intent(
			SoundboardService.this.getPauseAction(), null,
			context, AudioService.class);
		pauseIntent
			.putExtra("com.privibex.khumam.extra.IGNORE_PAUSE_IF_STOPPED",
				true);
		onStartCommand(pauseIntent, 0, 0);
	    }
	}
    };

    @Override
    final void play(final Intent intent) {
	// restart from the beginning when already playing
	if (this.playbackState == PlaybackState.Playing && player != null) {
	    // A player that cannot seek keeps its position, and super.play still runs.
	    if (player
		    .supportsCapability(PlayerControl.PlayerCapability.SEEK_TO)) {
		player.seekTo(0);
	    }
	}
	// When the state is already Playing, rewinding first makes a repeated play restart the sound
	// from the start.
	super.play(intent);
    }

    @Override
    protected final void onMetadata(@SuppressWarnings("unused") String key,
	    @SuppressWarnings("unused") long value) {
    }

    /**
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(@SuppressWarnings("unused") final Intent intent) {
	// A new LocalBinder around this service is returned for each bind.
	return new LocalBinder<>(this);
    }

    /**
     * Called when the service is first created.
     */
    @Override
    public void onCreate() {
	super.onCreate();

	try {
	    // The application context holds the registration, and onDestroy unregisters it from that
	    // same context.
	    getApplicationContext().registerReceiver(this.noisyReceiver,
		    new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	} catch (final Exception e) {

	}
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
	super.onDestroy();
	try {
	    // The exception is swallowed, because unregisterReceiver throws when the receiver is not
	    // registered, for example after registration failed in onCreate.
	    getApplicationContext().unregisterReceiver(this.noisyReceiver);
	} catch (final Exception e) {

	}
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
	setPlaybackState(PlaybackState.Playing);
	// For example, a track titled "Bell" shows "Bell (" plus the playing string plus ")".
	updateNotification(getTrackTitle() + " ("
		+ getString(R.string.audio_notification_playing) + ")");
	refreshNotification();
    }

    @Override
    public int onStartCommand(final Intent intent,
	    @SuppressWarnings("unused") final int flags,
	    @SuppressWarnings("unused") final int startId) {
	// A null intent is ignored, as is any action that matches none of the branches.
	if (intent != null) {
	    final String action = intent.getAction();
	    if (getPlayAction().equals(action)) {
		play(intent);
	    } else if (getPauseAction().equals(action)) {
		pause(true);
	    } else if (getSkipAction().equals(action)) {
		skip();
	    } else if (getStopAction().equals(action)) {
		stop();
	    } else if (getRewindAction().equals(action)) {
		rewind();
	    } else if ("com.privibex.khumam.soundboard.action.URL".equals(action)) {
		handleUrl(intent);
	    } else if ("com.privibex.khumam.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
		pauseIfPlaying();
	    } else if ("com.privibex.khumam.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
		playIfPaused(intent);
	    }
	}

	// START_NOT_STICKY stops the system from recreating the service after it is killed, so
	// playback resumes only on a new command.
	return Service.START_NOT_STICKY;
    }

    /**
     * The playback hooks are empty and final, so subclasses cannot add behavior to them.
     */
    @Override
    protected final void onPlayStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onSourceChanged(
	    @SuppressWarnings("unused") String source) {
    }

    @Override
    final void requestFocus() {
	// AudioFocusRequest exists only from API 26, so getFocusRequest is called only in this branch.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    // Focus is requested only when it is not held and a controller exists, and focusState
	    // becomes Focused only when the request succeeds.
	    if (this.focusState != FocusState.Focused
		    && this.focusController != null
		    && this.focusController.requestFocus(getFocusRequest())) {
		this.focusState = FocusState.Focused;
	    }
	} else {
	    if (this.focusState != FocusState.Focused
		    && this.focusController != null
		    && this.focusController.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
		this.focusState = FocusState.Focused;
	    }
	}
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
	if (this.focusRequest == null) {
	    // The transient may-duck gain matches the pre-26 branch of requestFocus, and the
	    // controller also receives focus changes.
	    this.focusRequest = new AudioFocusRequest.Builder(
		    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
			    .setAudioAttributes(getAudioAttributes())
			    .setAcceptsDelayedFocusGain(true)
			    .setWillPauseWhenDucked(true)
			    .setOnAudioFocusChangeListener(focusController).build();

	}
	return this.focusRequest;
    }

    @Override
    final void releaseFocus() {
	// Each branch abandons focus the same way it was requested, and focusState is cleared only
	// when abandoning succeeds.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    if (this.focusState == FocusState.Focused
		    && this.focusController != null
		    && this.focusController.abandonFocus(getFocusRequest())) {
		this.focusState = FocusState.NoFocus;
	    }
	} else {
	    if (this.focusState == FocusState.Focused
		    && this.focusController != null
		    && this.focusController.abandonFocus()) {
		this.focusState = FocusState.NoFocus;
	    }
	}
    }

    @Override
    final int getSourceType(){
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getStreamType(){
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    public final String getPlayAction() {
        return "com.privibex.khumam.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.privibex.khumam.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.privibex.khumam.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.privibex.khumam.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.privibex.khumam.soundboard.action.REWIND";
    }
}
