/*
 * Wraps the AudioManager focus calls for one AudioService. As the focus listener, it writes the
 * service's focusState and pauses or resumes the service. resumeOnGain carries a transient loss
 * over to the next gain.
 */
package com.privibex.khumam;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService and pauses it when focus is lost. After
 * a transient loss the service plays on when focus comes back.
 */
public class AudioFocusController implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;
	boolean resumeOnGain;

	AudioFocusController(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Before Android O, this controller is registered directly as the listener.
	 */
	boolean requestFocus(int durationHint) {
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Gain constants are positive and loss constants are negative; zero is ignored.
		if (focusChange > 0) {
			service.focusState = AudioService.FocusState.Focused;
			if (resumeOnGain) {
				resumeOnGain = false;
				service.playIfPaused(null);
			}
		} else if (focusChange < 0) {
			service.focusState = AudioService.FocusState.NoFocus;
			// For example, AUDIOFOCUS_LOSS_TRANSIENT while playing sets this to true, and a
			// permanent AUDIOFOCUS_LOSS sets it to false.
			resumeOnGain = (focusChange != AudioManager.AUDIOFOCUS_LOSS) && service.isPlaying();
			// Passing false skips releaseFocus, so the listener stays registered for the later
			// gain.
			service.pause(false);
		}
	}
}
