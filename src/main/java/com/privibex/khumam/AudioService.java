package com.privibex.khumam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

	enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	/**
	 * The running service, if any; the playlist managers hand it their playlists.
	 */
	private static volatile AudioService instance;

	volatile Playlist playlist;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	static void playlistLoaded(Playlist loaded) {
		takePlaylist(loaded);
	}

	static void playlistExpanded(Playlist expanded) {
		takePlaylist(expanded);
	}

	/**
	 * Called on a playlist manager's worker thread. The running service takes a playlist equal to
	 * the one it plays, keeping its current track and playback state.
	 */
	private static void takePlaylist(Playlist other) {
		AudioService service = instance;
		Playlist current = (service != null) ? service.playlist : null;
		if ((current != null) && current.equalsApartFromCurrentTrackIndex(other)) {
			other.setCurrentTrack(current.getCurrentTrackIndex());
			other.playbackState = current.playbackState;
			service.playlist = other;
		}
	}
}
