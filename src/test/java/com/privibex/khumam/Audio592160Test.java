/*
 * Drives the Audio592160 activity under Robolectric, mostly through the context menu the activity
 * builds in onCreateTrackContextMenu, which the tests call directly and search by group id rather
 * than by title. Each action is followed by Screens.handOn, and waitFor polls a condition for
 * about five seconds for work that finishes off the main thread. A local HTTP server serves the
 * remote track Four, so downloading, deleting and playing from the cache run without the network;
 * the final check also needs the service to switch from another playlist to this screen's one.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Audio592160 screen from its launcher intent; its shipped list is One, Two and Three (the
 * bundled .m3u expanded), a remote Four and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592160Test {
	private org.robolectric.android.controller.ActivityController<Audio592160> controller;
	private Audio592160 screen;

	@Before
	public void startScreen() {
		controller = Screens.start(Audio592160.class);
		screen = controller.get();
	}

	@After
	public void stopScreen() {
		// A screen left started keeps its receivers into the next test class.
		controller.pause().stop().destroy();
		Screens.stopServices();
	}

	/**
	 * Used only for rows 0 and 1; a row with no bound view holder would throw here.
	 */
	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The context menu the screen builds for a row. */
	private ContextMenuBuilder contextMenu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The screen fills the menu for a position with no row view involved, so rows that are not
		// on screen can be queried as well.
		screen.onCreateTrackContextMenu(menu, position);
		return menu;
	}

	/**
	 * True when any item in the row's current menu has the group id; used to see which actions a
	 * row offers at a given moment.
	 */
	private boolean offers(int position, int group) {
		ContextMenuBuilder menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return true;
			}
		}
		return false;
	}

	/** Picks the row's context menu entry of the group. */
	private void contextAction(int position, int group) {
		ContextMenuBuilder menu = contextMenu(position);
		MenuItem picked = null;
		for (int i = 0; i < menu.size(); i++) {
			// There is no break, so when several items share the group the last one is picked.
			if (menu.getItem(i).getGroupId() == group) {
				picked = menu.getItem(i);
			}
		}
		assertNotNull("group " + group, picked);
		// The screen must report the item as handled, then Screens.handOn runs before the caller
		// goes on.
		assertTrue(screen.onContextItemSelected(picked));
		Screens.handOn();
	}

	private void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 checks 10 ms apart, about five seconds, with Screens.handOn between them so
		// results posted from background work are taken in.
		for (int i = 0; (i < 500) && !done.call(); i++) {
			Thread.sleep(10);
			Screens.handOn();
		}
		// Checked once more so a timeout fails with an assertion rather than returning quietly.
		assertTrue(done.call());
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		Screens.handOn();
	}

	@Test
	public void shareBeforePlayingAndGoToCurrentTrack() {
		Screens.shareBeforePlayingAndGoToCurrentTrack(screen);
	}

	@Test
	public void controlsPauseNextPreviousShareAndStop() {
		Screens.controlsPauseNextPreviousShareAndStop(screen, row(0));
	}

	@Test
	public void listsItsTracksAndPlaysATappedOne() {
		String[] rows = Screens.rows(screen);
		assertEquals(5, rows.length);
		assertTrue(rows[1], rows[1].startsWith("Two"));
		row(1).performClick();
		Screens.handOn();
		assertTrue(Screens.audioService.isPlaying());
		assertEquals(1, Screens.audioService.getPlaylist().getCurrentTrackIndex());
		assertTrue(Screens.rows(screen)[1].startsWith("* "));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The now-playing title follows the tapped row.
		assertEquals("Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatGoToTheServiceAndThePreferences() {
		// A row is played before the indicators are tapped; here a single repeat tap gives
		// ONE_TRACK, and both modes are checked in the service and in the preferences.
		row(0).performClick();
		Screens.handOn();
		click(R.id.indicator_repeat);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, Screens.audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Screens.audioService.getShuffleMode());
		android.content.SharedPreferences prefs = screen.getSharedPreferences("com.privibex.khumam.AudioActivity", 0);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void refreshExpandsThroughItsManagerAndSaves() {
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertNotNull(refresh.getActionView());
		Screens.handOn();
		assertNull(refresh.getActionView());
		// readStatus is given the activity as its context here.
		assertEquals(PlaylistStatus.SAVED, Audio592160_PlaylistManager.readStatus(screen));
		assertEquals(5, Screens.rows(screen).length);
	}

	@Test
	public void trackInfoOfABundledTrack() throws Exception {
		contextAction(0, 6);
		// The chosen group leads the screen to set showingTrackInfo, which is polled since the
		// info is read off the main thread.
		waitFor(() -> screen.showingTrackInfo);
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
		assertEquals("One", title.getText().toString());
		// Once the dialog shows, the screen no longer holds an info task.
		assertNull(screen.infoTask);
	}

	@Test
	public void liveStatusThenAFailedPageNotAskedAgain() throws Exception {
		Screens.liveStatusThenAFailedPageNotAskedAgain(screen, ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(4),
				() -> contextAction(4, 6), () -> screen.infoTask);
	}

	@Test
	public void setsABundledTrackAsRingtone() {
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		contextAction(0, 1);
		// The ringtone uri must already be set when the menu action returns.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * Four is downloaded, played and stopped, deleted, then downloaded and played; the PLAY intent
	 * names this playlist.
	 */
	@Test
	public void downloadsFromTheMenuThenDownloadsAndPlays() throws Exception {
		final byte[] audio = new byte[4000];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context answers every path, /four.wav included, with the 4000-byte body typed
		// as audio/wav.
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio);
			}
		});
		server.start();
		try {
			RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
			((PlaylistAdapter) recycler.getAdapter()).getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/four.wav";
			// Before any download, group 11 is offered for row 3 but not for the live row 4.
			assertTrue(offers(3, 11) && !offers(4, 11));
			// Each following step waits until the row's menu offers the group the next step picks:
			// 19 after this download, then 11 after group 19 is chosen.
			contextAction(3, 12);
			waitFor(() -> offers(3, 19));
			contextAction(3, 14);
			Screens.stopLeavesACachedRowOfferingPlay(screen, 3);
			contextAction(3, 19);
			waitFor(() -> offers(3, 11));
			// The service plays another screen's list, so it loads this one before playing Four.
			Screens.audioService.setPlaylist(new Playlist.PlaylistBuilder("Other/list", "Other").addTracks(
					new String[] {"a", "b", "c", "d"}, new String[4], new String[4], new String[] {"audio", "audio", "audio", "audio"}).build());
			// The service holds another list, so this action must load this screen's playlist; the
			// playlist id and current index 3 below check that.
			contextAction(3, 11);
			waitFor(() -> Screens.audioService.isPlaying());
			// The id names this screen and its playlist.
			assertEquals("Audio592160/playlist_1031626_591227_592160", Screens.audioService.getPlaylist().id);
			assertEquals(3, Screens.audioService.getPlaylist().getCurrentTrackIndex());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void rotationGoesOnReadingTrackInfoAndPlaysNothing() {
		Screens.rotationGoesOnReadingTrackInfoAndPlaysNothing(controller);
	}
}
