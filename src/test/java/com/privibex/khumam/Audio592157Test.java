/*
 * Drives the Audio592157 activity under Robolectric: each test starts it through Screens.start,
 * acts on its views, toolbar menu or a row's context menu, and then checks the activity, the audio
 * service reached through Screens, the stored playlist status or shared preferences. Actions are
 * followed by Screens.handOn before anything is asserted. Several tests pass the screen to shared
 * checks in Screens that the other screen tests also call. The controller and screen fields are
 * set before every test and taken down after it.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Audio592157 screen from its launcher intent: its own list, playlist manager, track info,
 * ringtone and cache menu code.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592157Test {
	/**
	 * Kept so that stopScreen can take the same activity through pause, stop and destroy; screen
	 * is always controller.get() for the current test.
	 */
	private org.robolectric.android.controller.ActivityController<Audio592157> controller;
	private Audio592157 screen;

	@Before
	public void startScreen() {
		controller = Screens.start(Audio592157.class);
		screen = controller.get();
	}

	@After
	public void stopScreen() {
		// A screen left started keeps its receivers into the next test class.
		controller.pause().stop().destroy();
		Screens.stopServices();
	}

	/**
	 * Every click is followed by Screens.handOn, so the caller's assertions come only after that
	 * step.
	 */
	private void click(int id) {
		screen.findViewById(id).performClick();
		Screens.handOn();
	}

	/** Opens the context menu of a track's row and selects the item with the given title. */
	private void trackMenu(int position, int title) {
		// A fresh menu is built for each call, so items from an earlier row never mix in.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		RecyclerView recycler = recycler();
		recycler.scrollToPosition(position);
		// The row is scrolled to and the recycler laid out again so that
		// findViewHolderForAdapterPosition returns a holder; without this layout a row not yet
		// bound, such as position 4, could give null and the next line would throw.
		recycler.layout(0, 0, recycler.getWidth(), recycler.getHeight());
		recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by visible title against the string resource, so the test does not
			// depend on item ids or their order in the menu.
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
				assertTrue(screen.onContextItemSelected(menu.getItem(i)));
				return;
			}
		}
		// Reached only when no item had the title; the failure message is the title that was
		// looked for.
		fail(screen.getString(title));
	}

	private RecyclerView recycler() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@Test
	public void shareBeforePlayingAndGoToCurrentTrack() {
		Screens.shareBeforePlayingAndGoToCurrentTrack(screen);
	}

	@Test
	public void controlsPauseNextPreviousShareAndStop() {
		Screens.controlsPauseNextPreviousShareAndStop(screen, recycler().findViewHolderForAdapterPosition(0).itemView);
	}

	@Test
	public void listsItsTracksAndPlaysATappedOne() {
		String[] rows = Screens.rows(screen);
		// Five rows with Two at index 1; a SAVED status shows the playlist manager stored the list
		// when the screen started.
		assertEquals(5, rows.length);
		assertTrue(rows[1], rows[1].startsWith("Two"));
		assertEquals(PlaylistStatus.SAVED, Audio592157_PlaylistManager.readStatus(Screens.app));
		recycler().findViewHolderForAdapterPosition(1).itemView.performClick();
		Screens.handOn();
		assertTrue(Screens.audioService.isPlaying());
		assertEquals(1, Screens.audioService.getPlaylist().getCurrentTrackIndex());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The playing row is the one whose text, as read through Screens.rows, begins with "* ".
		assertTrue(Screens.rows(screen)[1].startsWith("* "));
	}

	@Test
	public void shuffleAndRepeatButtonsSetTheModesAndKeepThem() {
		SharedPreferences prefs = Screens.app.getSharedPreferences("com.privibex.khumam.AudioActivity", 0);
		// Two taps on the repeat indicator end on ALL_TRACKS, stored by enum name under
		// REPEAT_MODE in the preference file shared with the other screen tests.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.audioService.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Screens.audioService.getPlaylist().shuffleMode);
	}

	@Test
	public void refreshExpandsThroughItsPlaylistManager() {
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// While the refresh runs the item carries an action view; it is cleared once
		// Screens.handOn lets the work finish, and the list still has five rows.
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertNotNull(refresh.getActionView());
		Screens.handOn();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio592157_PlaylistManager.readStatus(Screens.app));
		assertEquals(5, Screens.rows(screen).length);
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsTitleWithNoStreamRows() throws Exception {
		trackMenu(0, R.string.audio_context_menu_track_info);
		((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
		// Runs after the info task has been awaited, so its result reaches the dialog before the
		// dialog is read.
		Screens.handOn();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// A bundled track has no stream rows: the shoutcast text is gone while the description
		// still shows.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
	}

	@Test
	public void liveStatusThenAFailedPageNotAskedAgain() throws Exception {
		// Row 4 is the live stream; the lambdas let the shared check open track info again and
		// read whichever task the screen holds at that moment.
		Screens.liveStatusThenAFailedPageNotAskedAgain(screen, ((PlaylistAdapter) recycler().getAdapter()).getItem(4),
				() -> trackMenu(4, R.string.audio_context_menu_track_info), () -> screen.trackInfoTask);
	}

	@Test
	public void aBundledTrackIsSetAsRingtone() {
		// The storage permission and a mounted external storage state are set first, so the
		// ringtone item runs with external storage available.
		shadowOf(Screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		trackMenu(0, R.string.audio_context_menu_ringtone);
		Screens.handOn();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(Screens.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void downloadFromTheMenuCachesTheTrackThatThenPlaysAndStops() throws Exception {
		// Port 0 lets the system choose a free port, read back through getAddress when the track's
		// uri is rewritten.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final byte[] audio = new byte[5000];
		server.createContext("/four.wav", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			// The length is sent up front, so the client receives exactly 5000 bytes, the size the
			// cached file is checked against.
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio);
			}
		});
		server.start();
		try {
			// The shipped remote track, served here on a free port.
			AudioItem four = ((PlaylistAdapter) recycler().getAdapter()).getItem(3);
			// The adapter's item is changed in place, so the download action picks up this local
			// uri.
			four.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/four.wav";
			trackMenu(3, R.string.audio_context_menu_download);
			Screens.handOn();
		} finally {
			// Stopped in finally so a failing download does not leave the port bound for later
			// tests.
			server.stop(0);
		}
		// The uri is read again from the adapter because the cache is looked up by the uri the
		// download used.
		String uri = ((PlaylistAdapter) recycler().getAdapter()).getItem(3).uri;
		// The cache service is taken from the screen's private field by reflection.
		AudioCacheService cache = ReflectionHelpers.getField(screen, "audioCacheService");
		CacheItem item = cache.getCacheItem(uri);
		assertTrue(item.cached);
		assertEquals(audio.length, new File(cache.getCachePath(item.fileName)).length());
		trackMenu(3, R.string.audio_context_menu_play);
		// The shared check stops playback and expects row 3, now cached, to offer play again.
		Screens.stopLeavesACachedRowOfferingPlay(screen, 3);
	}

	@Test
	public void rotationGoesOnReadingTrackInfoAndPlaysNothing() {
		Screens.rotationGoesOnReadingTrackInfoAndPlaysNothing(controller);
	}
}
