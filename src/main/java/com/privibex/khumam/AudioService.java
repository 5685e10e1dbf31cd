/*
 * Plays the tracks of one Playlist through a single reusable AudioPlayer. It is driven by
 * start-command actions, bound callers and static hooks that playlist managers call from worker
 * threads. playTrack resets the player, picks an asset, a cached file or the URI as the source,
 * and prepares asynchronously; onPrepared then moves to Playing, and onCompletion advances or
 * stops. Every state change goes through setPlaybackState, which starts the player when needed,
 * mirrors the state into the playlist and broadcasts STATE_CHANGED. The notification keeps the
 * service in the foreground only while preparing or playing.
 */
package com.privibex.khumam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist through MediaPlayer and tells the screens about it with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing lasts from playTrack to onPrepared; only Playing and Paused count as prepared for
	 * position, duration and seeking.
	 */
	enum PlaybackState {
		Preparing, Stopped, Playing, Paused
	}

	enum FocusState {
		NoFocus, Focused
	}

	/**
	 * The running service, if any; the playlist managers hand it their playlists.
	 */
	private static volatile AudioService instance;

	/**
	 * Volatile because worker threads replace it; methods copy it into a local first so that one
	 * call works on one list.
	 */
	volatile Playlist playlist;

	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer player;
	FocusState focusState = FocusState.NoFocus;
	AudioFocusController focusController;

	/**
	 * The track to play once a playlist that PLAY had to load arrives, if the skip-to-next flag
	 * is set. A screen that hands over its playlist clears both.
	 */
	int currentTrackIndex;
	/**
	 * Set by play when it asks for a load, consumed once by playLoaded, and cleared if the load
	 * intent was cancelled.
	 */
	private boolean skipToNext;
	/**
	 * null accepts whichever playlist arrives next.
	 */
	private String pendingPlaylistId;

	/**
	 * null after stop; play compares it with the requested track to decide between resuming and
	 * restarting.
	 */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private int playerType;
	private Notification notification;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		focusController = new AudioFocusController(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later, the channel must exist before startForeground posts a
			// notification on it.
			NotificationChannel channel = new NotificationChannel("audio_playback",
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cleared only if it still points to this service, so a newer instance created meanwhile
		// stays registered.
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		releaseFocus();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * START only binds; it never reaches here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action falls through every branch.
		String action = (intent != null) ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
			// NEXT and SKIP do the same thing.
			skip();
		} else if (getPreviousAction().equals(action)) {
			previous();
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		return START_NOT_STICKY;
	}

	static void playlistLoaded(Playlist loaded) {
		// takePlaylist runs on the calling worker thread, while the playback part is posted to the
		// main thread; nothing is played without a running service.
		takePlaylist(loaded);
		final AudioService service = instance;
		if (service != null) {
			final Playlist list = loaded;
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playLoaded(list);
				}
			});
		}
	}

	/**
	 * The running service takes the expanded list in place of the one of the same id that it
	 * plays, with the playing track looked up in it.
	 */
	static void playlistExpanded(Playlist expanded) {
		AudioService service = instance;
		Playlist current = (service != null) ? service.playlist : null;
		if ((current != null) && TextUtils.equals(current.id, expanded.id)) {
			// The playing item's position in the expanded list becomes its current track, and the
			// old playback state carries over.
			expanded.setCurrentTrack(expanded.indexOf(service.currentItem));
			expanded.playbackState = current.playbackState;
			service.playlist = expanded;
		}
	}

	/**
	 * Called on a playlist manager's worker thread. The running service takes a playlist equal to
	 * the one it plays, keeping its current track and playback state.
	 */
	private static void takePlaylist(Playlist other) {
		AudioService service = instance;
		Playlist current = (service != null) ? service.playlist : null;
		if ((current != null) && current.equalsApartFromCurrentTrackIndex(other)) {
			// For example, a service on track 3 of a list equal to other also makes track 3
			// current in other.
			other.setCurrentTrack(current.getCurrentTrackIndex());
			other.playbackState = current.playbackState;
			service.playlist = other;
		}
	}

	/**
	 * Plays TRACK_INDEX. The playing track goes on (a paused one resumes). A playlist the service
	 * does not hold (PLAYLIST_ID) is loaded through PLAYLIST_LOAD_INTENT and played when it comes.
	 */
	void play(Intent intent) {
		playerType = intent.getIntExtra("com.privibex.khumam.extra.PLAYER_TYPE", 0);
		Playlist list = playlist;
		String id = intent.getStringExtra("com.privibex.khumam.extra.PLAYLIST_ID");
		// TRACK_INDEX defaults to the current track of the held list, or to 0 when there is no
		// list.
		int index = intent.getIntExtra("com.privibex.khumam.extra.TRACK_INDEX",
				(list != null) ? list.getCurrentTrackIndex() : 0);
		// A load is needed when there is no list at all, or when an id is given that differs; with
		// no id, the held list is used.
		if ((list == null) || ((id != null) && !id.equals(list.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra("com.privibex.khumam.extra.PLAYLIST_LOAD_INTENT");
			// Without a load intent, the request is dropped silently.
			if (loadIntent != null) {
				pendingPlaylistId = id;
				currentTrackIndex = index;
				skipToNext = true;
				String title = intent.getStringExtra("com.privibex.khumam.extra.TITLE");
				if (title != null) {
					setNowPlayingText(title);
				}
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// Cleared so that a late playlistLoaded does not start playback for a request
					// whose load failed.
					skipToNext = false;
				}
			}
			return;
		}
		// Negative indexes are clamped to the first track.
		index = Math.max(index, 0);
		// For example, when paused on track 2 and asked for track 2, it resumes instead of
		// restarting. While Preparing, playIfPaused does nothing and preparation goes on.
		if (!isStopped() && (list.getItem(index) != null) && AudioItem.areSameTracks(list.getItem(index), currentItem)) {
			list.setCurrentTrack(index);
			playIfPaused(intent);
		} else {
			playTrack(index);
		}
	}

	private void playLoaded(Playlist loaded) {
		// Plays only if a load was asked for and the ids match, or if no id was given.
		if (skipToNext && (loaded != null) && ((pendingPlaylistId == null) || pendingPlaylistId.equals(loaded.id))) {
			skipToNext = false;
			playlist = loaded;
			playTrack(Math.max(currentTrackIndex, 0));
		}
	}

	private void playTrack(int index) {
		Playlist list = playlist;
		// An index with no item returns before any state, player or notification changes.
		AudioItem item = (list != null) ? list.getItem(index) : null;
		if (item == null) {
			return;
		}
		list.setCurrentTrack(index);
		currentItem = item;
		// The player is created once with this service as its listener and reset for later tracks;
		// reset returns it to the idle state, where a new source may be set.
		if (player == null) {
			player = new AudioPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			player.setAudioAttributes(getAudioAttributes());
		}
		setNowPlayingText(getTrackTitle());
		broadcast(new Intent("com.privibex.khumam.broadcast.TRACK_CHANGED"));
		setPlaybackState(PlaybackState.Preparing);
		updateNotification(getTrackTitle());
		refreshNotification();
		// The focus result only updates focusState; preparation goes ahead either way.
		requestFocus();
		try {
			if (item.isAsset()) {
				// For example, folder "pl1" and uri "a.mp3" open the asset "pl1/a.mp3"; a missing
				// asset throws IOException, which is caught below.
				AssetFileDescriptor fd = getAssets().openFd(list.folder.isEmpty() ? item.uri : list.folder + "/" + item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// The descriptor may be closed once setDataSource returns.
					fd.close();
				}
			} else {
				// A downloaded track plays from the cache.
				AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
				// The cache file is used only when it is marked cached and is still on disk;
				// otherwise item.uri is played.
				String path = ((cache != null) && cache.getItem(item.uri).cached) ? cache.getPath(item.uri) : "";
				player.setDataSource(new File(path).exists() ? path : item.uri);
			}
			onSourceChanged(item.uri);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// The title is evaluated before error calls stop, which clears currentItem, so the
			// message still names the track.
			error(getString(R.string.audio_error_playing, getTrackTitle()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		onMetadata("duration", mp.getDuration());
		setPlaying();
	}

	private void setPlaying() {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		refreshNotification();
	}

	/**
	 * Moves on by the playlist's repeat and shuffle modes, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The hook runs before the playlist advances, so currentItem is still the finished track.
		onPlaybackCompleted();
		Playlist list = playlist;
		if ((list != null) && list.next(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(list.getCurrentTrackIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error(getString(R.string.audio_error_playing, getTrackTitle()));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void error(String message) {
		stop();
		Intent intent = new Intent("com.privibex.khumam.broadcast.ERROR");
		intent.putExtra("com.privibex.khumam.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	/**
	 * Playing starts the player, so an onPrepared that only sets the state starts playback.
	 */
	void setPlaybackState(PlaybackState state) {
		// The player is started only when it exists and is not already running; after stop it is
		// null.
		if ((state == PlaybackState.Playing) && (player != null) && !player.isPlaying()) {
			player.start();
		}
		playbackState = state;
		Playlist list = playlist;
		if (list != null) {
			// Kept in step so that takePlaylist and playlistExpanded can carry the state over to a
			// replacing list.
			list.playbackState = state;
		}
		if (state == PlaybackState.Playing) {
			onPlayStarted();
		} else if (state == PlaybackState.Paused) {
			onPlaybackPaused();
		} else if (state == PlaybackState.Stopped) {
			onPlaybackStopped();
		}
		Intent intent = new Intent("com.privibex.khumam.broadcast.STATE_CHANGED");
		intent.putExtra("com.privibex.khumam.extra.STATE", state.name());
		intent.putExtra("com.privibex.khumam.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	/**
	 * A pause by the user also gives up audio focus; a pause for lost focus keeps waiting for it.
	 */
	void pause(boolean releaseFocus) {
		// Only a Playing track is paused; during Preparing the player is left alone, and
		// onPrepared still starts playback.
		if (isPlaying()) {
			player.pause();
			setPlaybackState(PlaybackState.Paused);
			updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
			refreshNotification();
		}
		if (releaseFocus) {
			// A pause of the user's own is not undone when a transient loss ends.
			if (focusController != null) {
				focusController.resumeOnGain = false;
			}
			releaseFocus();
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			requestFocus();
			setPlaying();
		}
	}

	void stop() {
		// The player is released and currentItem cleared first, so the Stopped broadcast and the
		// hooks see no track.
		releasePlayer();
		currentItem = null;
		setNowPlayingText("");
		setPlaybackState(PlaybackState.Stopped);
		releaseFocus();
		// Removes the foreground notification, and cancel(1) removes one posted with notify after
		// a pause; stopSelf ends only the started state.
		stopForeground(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	void skip() {
		Playlist list = playlist;
		if ((list != null) && list.next(Playlist.AdvanceReason.MANUAL)) {
			playTrack(list.getCurrentTrackIndex());
		}
	}

	void previous() {
		Playlist list = playlist;
		if ((list != null) && list.previous()) {
			playTrack(list.getCurrentTrackIndex());
		}
	}

	void rewind() {
		seekTo(0);
	}

	void seekTo(int position) {
		// A live stream reports no positive duration, so rewind does nothing there and no
		// POSITION_CHANGED is sent.
		if (isPrepared() && player.supportsCapability(PlayerControl.PlayerCapability.SEEK_TO)) {
			player.seekTo(position);
			Intent intent = new Intent("com.privibex.khumam.broadcast.POSITION_CHANGED");
			intent.putExtra("com.privibex.khumam.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	/**
	 * Plays the URL in the intent's data as a playlist of its own.
	 */
	void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			// A one-track playlist replaces the held one directly, without going through
			// takePlaylist.
			playlist = new Playlist.PlaylistBuilder(url, url)
					.addTracks(new String[] {url}, new String[] {url}, new String[] {""}, new String[] {"audio"}).build();
			playTrack(0);
		}
	}

	void requestFocus() {
		// Skipped when already Focused; Android O and later go through an AudioFocusRequest, older
		// versions through the listener.
		if ((focusState != FocusState.Focused) && (focusController != null)
				&& ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusController.requestFocus(getFocusRequest())
						: focusController.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
			focusState = FocusState.Focused;
		}
	}

	AudioFocusRequest getFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusController).build();
	}

	void releaseFocus() {
		// focusState turns to NoFocus only when abandoning succeeds.
		if ((focusState == FocusState.Focused) && (focusController != null)
				&& ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusController.abandonFocus(getFocusRequest())
						: focusController.abandonFocus())) {
			focusState = FocusState.NoFocus;
		}
	}

	/**
	 * The usage and content type of the audio, from getSourceType and getStreamType.
	 */
	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(getSourceType()).setContentType(getStreamType()).build();
	}

	int getSourceType() {
		return AudioAttributes.USAGE_MEDIA;
	}

	int getStreamType() {
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}

	void updateNotification(String text) {
		Intent intent = new Intent();
		Playlist list = playlist;
		// Without ownerClassName, the intent has no component and the notification gets no content
		// intent.
		if ((list != null) && (list.ownerClassName != null)) {
			intent.setClassName(this, list.ownerClassName);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		notification = new NotificationCompat.Builder(this, "audio_playback")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent((intent.getComponent() != null)
						? PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT) : null)
				.setOnlyAlertOnce(true)
				.setShowWhen(false).build();
	}

	/**
	 * Shows the notification: in the foreground while a track prepares or plays, else as one the
	 * user can dismiss.
	 */
	void refreshNotification() {
		if (notification == null) {
			return;
		}
		if ((playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Preparing)) {
			// Id 1 is the id that stop cancels.
			startForeground(1, notification);
		} else {
			// Passing false keeps the notification, and notify posts it again so it stays as one
			// the user can dismiss.
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent("com.privibex.khumam.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.privibex.khumam.extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers' IntentFilters must list CATEGORY_DEFAULT, because every category of an intent
		// has to be in the filter.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void onMetadata(String key, long value) {
	}

	protected void onPlayStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	protected void onSourceChanged(String source) {
	}

	/**
	 * onStartCommand compares actions against these getters, so overriding one changes what it
	 * accepts.
	 */
	public String getPlayAction() {
		return "com.privibex.khumam.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.privibex.khumam.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.privibex.khumam.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.privibex.khumam.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.privibex.khumam.audio.action.PREVIOUS";
	}

	public String getSkipAction() {
		return "com.privibex.khumam.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.privibex.khumam.audio.action.REWIND";
	}

	PlaybackState getPlaybackState() {
		return playbackState;
	}

	boolean isPrepared() {
		return (playbackState == PlaybackState.Playing) || (playbackState == PlaybackState.Paused);
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		return (currentItem != null) && currentItem.trackType.isLiveStream();
	}

	/** -1 when unknown, as for a live stream. */
	int getDuration() {
		// For example, a player reporting 0 or -1 for a stream gives -1, as does any state other
		// than Playing and Paused.
		int duration = isPrepared() ? player.getDuration() : -1;
		return (duration > 0) ? duration : -1;
	}

	int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	String getTrackTitle() {
		if (currentItem == null) {
			return "";
		}
		// Falls back to the URI when the title is empty or null.
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Clearing the flag makes the next playlistLoaded ignore the pending load.
	 */
	void setSkipToNextFlag(boolean skipToNext) {
		this.skipToNext = skipToNext;
	}

	Playlist.RepeatMode getRepeatMode() {
		Playlist list = playlist;
		// OFF when no playlist is held; setRepeatMode then does nothing.
		return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist list = playlist;
		if (list != null) {
			list.repeatMode = mode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		Playlist list = playlist;
		// SEQUENTIAL when no playlist is held.
		return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
