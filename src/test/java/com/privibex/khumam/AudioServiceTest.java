/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand with
 * action intents and then advancing the main looper, so the shadowed MediaPlayer prepares, plays
 * and completes on a simulated clock. setUp gives every test source a fixed length, makes one
 * source fail, and registers a local receiver. That receiver records STATE_CHANGED states and
 * ERROR messages in order in events, and the other broadcast actions in others; tearDown
 * unregisters it so no receiver carries into the next test. The helpers build a playlist, create a
 * service holding it, and send an intent and idle. Each test then checks the recorded sequence,
 * the service's state queries, and the notification or audio focus request left on the shadows.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Each source lasts 1000 ms and takes 100 ms to prepare, so an idle of 150 ms gets a track
	 * from Preparing to Playing, and one of 1200 ms plays it to its end.
	 */
	private static final String[] URIS = {"/music/a.mp3", "/music/b.mp3", "/music/c.mp3"};
	/**
	 * The Robolectric application serves as the LocalBroadcastManager context and as the package
	 * context for every explicit intent.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** STATE_CHANGED states and ERROR messages, in order. */
	private final List<String> events = new ArrayList<String>();
	/** The other broadcasts the screens listen for, by action. */
	private final java.util.Set<String> others = new java.util.HashSet<String>();
	/**
	 * Kept so that tearDown unregisters this very instance.
	 */
	private BroadcastReceiver receiver;

	@Before
	public void setUp() {
		for (String uri : URIS) {
			// MediaInfo takes the duration and then the preparation delay in milliseconds.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 100));
		}
		// Setting this source throws the IOException, which failingDataSourceSendsError expects to
		// surface as Stopped plus an error message.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/bad.mp3"), new IOException("bad"));
		IntentFilter filter = new IntentFilter("com.privibex.khumam.broadcast.STATE_CHANGED");
		filter.addAction("com.privibex.khumam.broadcast.ERROR");
		filter.addAction("com.privibex.khumam.broadcast.POSITION_CHANGED");
		filter.addAction("com.privibex.khumam.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.privibex.khumam.broadcast.TRACK_CHANGED");
		// With the default category in the filter, broadcasts that carry it still match this
		// receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any action other than a state or error keeps only its last dotted segment, as in
				// "…broadcast.POSITION_CHANGED" becoming "POSITION_CHANGED"; a set keeps each
				// action once however often it is sent.
				if (!intent.getAction().endsWith("STATE_CHANGED") && !intent.getAction().endsWith("ERROR")) {
					others.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
					return;
				}
				String state = intent.getStringExtra("com.privibex.khumam.extra.STATE");
				// An ERROR broadcast carries no STATE extra, so its message is recorded in place
				// of a state, as "Unable to play A".
				events.add((state != null) ? state : intent.getStringExtra("com.privibex.khumam.extra.ERROR_MESSAGE"));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Titles A, B and C follow the uri order, so track index 1 is "B". The id matches the
	 * PLAYLIST_ID that unknownPlaylistIsLoadedThenPlayed asks for.
	 */
	private static Playlist playlist(Playlist.RepeatMode mode, String... uris) {
		Playlist playlist = new Playlist.PlaylistBuilder("Audio592154/list", "List").addTracks(uris,
				new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build();
		playlist.repeatMode = mode;
		return playlist;
	}

	private <T extends AudioService> T service(Class<T> cls, Playlist playlist) {
		// create() runs onCreate before the playlist is set, as a running service would have done.
		T service = Robolectric.buildService(cls).create().get();
		service.setPlaylist(playlist);
		return service;
	}

	/**
	 * A negative trackIndex leaves out the TRACK_INDEX extra, for actions that work on the current
	 * track. The explicit class lets SoundboardService receive its own actions.
	 */
	private void send(AudioService service, String action, int trackIndex, long millis) {
		Intent intent = new Intent(action, null, app, service.getClass());
		if (trackIndex >= 0) {
			intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX", trackIndex);
		}
		// Flags 0 and startId 1; the idle afterwards lets the delayed prepare, completion and
		// broadcasts run before the caller asserts.
		service.onStartCommand(intent, 0, 1);
		idle(millis);
	}

	private static void idle(long millis) {
		// Moves the paused main looper's clock forward by millis and runs every task due by then;
		// 0 runs only what is already queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPreparesThenPlaysWithBroadcastsAndNotification() {
		Playlist list = playlist(Playlist.RepeatMode.OFF, URIS);
		// The notification's tap intent targets this owner class, which is checked further down.
		list.ownerClassName = "com.privibex.khumam.Audio592154";
		AudioService service = service(AudioService.class, list);
		// The binder holds a reference back to the service that made it.
		assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).serviceRef.get());
		// Track 1 with 150 ms of idling passes the 100 ms prepare, so both Preparing and Playing
		// are broadcast.
		send(service, "com.privibex.khumam.audio.action.PLAY", 1, 150);
		assertEquals("[Preparing, Playing]", events.toString());
		assertEquals("B", service.getNowPlayingText());
		assertEquals(1000, service.getDuration());
		assertTrue(service.player.isPlaying());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("B (playing)", shadowOf(notification).getContentText());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.privibex.khumam.Audio592154", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void unknownPlaylistIsLoadedThenPlayed() {
		AudioService service = service(AudioService.class, null);
		// The service has no playlist yet, so the PLAY intent carries the playlist id, a title to
		// show meanwhile, and a PendingIntent that asks the manager to load the list.
		Intent intent = new Intent("com.privibex.khumam.audio.action.PLAY", null, app, AudioService.class);
		intent.putExtra("com.privibex.khumam.extra.TRACK_INDEX", 2);
		intent.putExtra("com.privibex.khumam.extra.PLAYLIST_ID", "Audio592154/list");
		intent.putExtra("com.privibex.khumam.extra.TITLE", "C");
		Intent load = new Intent("com.privibex.khumam.Audio592154.PlaylistManager.action.LOAD", null, app,
				Audio592154_PlaylistManager.class);
		intent.putExtra("com.privibex.khumam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
		// Called without idling, so the checks below see the state before any loaded playlist
		// arrives.
		service.onStartCommand(intent, 0, 1);
		// Sending the PendingIntent shows up as a started service with the manager's LOAD action.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals("C", service.getNowPlayingText());
		// The static hook hands the loaded list to the service, which then plays the track index
		// from the pending PLAY intent, index 2, "/music/c.mp3".
		AudioService.playlistLoaded(playlist(Playlist.RepeatMode.OFF, URIS));
		idle(150);
		assertTrue(service.isPlaying());
		assertEquals("/music/c.mp3", service.getCurrentItem().uri);
	}

	@Test
	public void pausePlayNextPreviousStop() {
		AudioService service = service(AudioService.class, playlist(Playlist.RepeatMode.OFF, URIS));
		// 400 ms covers 100 ms of preparing and 300 ms of playback, so the position is past zero
		// before the pause.
		send(service, "com.privibex.khumam.audio.action.PLAY", 0, 400);
		// The 300 ms idled while paused must not move the position; the position is read
		// afterwards and compared after resuming.
		send(service, service.getPauseAction(), -1, 300);
		assertTrue(service.isPaused());
		assertFalse(service.player.isPlaying());
		int position = service.getCurrentPosition();
		// Resuming sends no new Preparing, because the paused player carries on from where it was.
		send(service, service.getPlayAction(), 0, 0);
		assertTrue(service.isPlaying());
		assertEquals(position, service.getCurrentPosition());
		// Next and previous each prepare a new source, which adds a Preparing, Playing pair apiece
		// to the sequence checked below.
		send(service, service.getNextAction(), -1, 150);
		assertEquals("B", service.getTrackTitle());
		send(service, service.getPreviousAction(), -1, 150);
		assertEquals("A", service.getTrackTitle());
		assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing]", events.toString());
		service.seekTo(500);
		idle(0);
		// A TreeSet sorts the actions, so the string does not depend on the HashSet's order.
		assertEquals("[NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED]", new java.util.TreeSet<String>(others).toString());
		// Stop clears the now-playing text, reports position -1 and makes the service stop itself.
		send(service, service.getStopAction(), -1, 0);
		assertTrue(service.isStopped());
		assertEquals("", service.getNowPlayingText());
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void completionFollowsRepeatMode() {
		AudioService service = service(AudioService.class, playlist(Playlist.RepeatMode.ONE_TRACK, URIS));
		// Under ONE_TRACK, 1200 ms covers the 100 ms prepare and the 1000 ms track, so C completes
		// and starts again.
		send(service, service.getPlayAction(), 2, 1200);
		assertEquals("C", service.getTrackTitle());
		assertTrue(service.isPlaying());
		// Once the repeated C completes under ALL_TRACKS, playback wraps past the last track to A.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		idle(1100);
		assertEquals("A", service.getTrackTitle());
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, the completion of the last track stops playback.
		send(service, service.getPlayAction(), 2, 1200);
		assertTrue(service.isStopped());
	}

	@Test
	public void failingDataSourceSendsError() {
		AudioService service = service(AudioService.class, playlist(Playlist.RepeatMode.OFF, "/music/bad.mp3"));
		send(service, service.getPlayAction(), 0, 150);
		// The failing source still broadcasts Preparing first, then Stopped, then the error naming
		// the track title.
		assertEquals("[Preparing, Stopped, Unable to play A]", events.toString());
	}

	@Test
	public void focusLossPausesUntilRegained() {
		AudioService service = service(AudioService.class, playlist(Playlist.RepeatMode.OFF, URIS));
		send(service, service.getPlayAction(), 0, 150);
		// The focus listener the service registered is taken from the shadow AudioManager's last
		// focus request.
		AudioManager.OnAudioFocusChangeListener listener =
				shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		// A transient loss pauses the player, and regaining focus resumes it only if the loss
		// caused the pause.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		// A pause of the user's own during the loss holds when focus comes back.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		send(service, service.getPauseAction(), -1, 0);
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void soundboardPlaysRestartsPausesAndResumes() {
		SoundboardService service = service(SoundboardService.class, playlist(Playlist.RepeatMode.OFF, URIS));
		// 600 ms is 100 ms of preparing and about 500 ms of playback, so checking for at least 400
		// leaves a margin.
		send(service, "com.privibex.khumam.soundboard.action.PLAY", 0, 600);
		assertTrue(service.player.isPlaying());
		// The soundboard asks for transient, duckable focus.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
				shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);
		assertTrue(service.getCurrentPosition() >= 400);
		// PLAY on the track that is already playing restarts it at 0, with no idling needed.
		send(service, "com.privibex.khumam.soundboard.action.PLAY", 0, 0);
		assertEquals(0, service.getCurrentPosition());
		// These conditional actions act only in the matching state: pause only while playing, play
		// only while paused.
		send(service, "com.privibex.khumam.soundboard.action.PAUSE_IF_PLAYING", -1, 0);
		assertTrue(service.isPaused());
		send(service, "com.privibex.khumam.soundboard.action.PLAY_IF_PAUSED", -1, 0);
		assertTrue(service.isPlaying());
		// The system's becoming-noisy broadcast pauses playback; idle(0) delivers it.
		app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		idle(0);
		assertTrue(service.isPaused());
		assertEquals("[Preparing, Playing, Paused, Playing, Paused]", events.toString());
		send(service, "com.privibex.khumam.soundboard.action.SKIP", -1, 150);
		assertEquals("B", service.getTrackTitle());
		send(service, "com.privibex.khumam.soundboard.action.REWIND", -1, 0);
		assertEquals(0, service.getCurrentPosition());
		send(service, "com.privibex.khumam.soundboard.action.STOP", -1, 0);
		assertTrue(service.isStopped());
		// The URL action plays the uri carried as the intent's data rather than a playlist index.
		service.onStartCommand(new Intent("com.privibex.khumam.soundboard.action.URL", android.net.Uri.parse(URIS[2]),
				app, SoundboardService.class), 0, 1);
		idle(150);
		assertTrue(service.isPlaying());
		assertEquals(URIS[2], service.getCurrentItem().uri);
	}
}
