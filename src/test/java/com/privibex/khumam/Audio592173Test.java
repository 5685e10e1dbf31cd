/*
 * Tests the Audio592173 activity, starting it through start(), which destroys any earlier instance
 * first so a second start in the same test sees what the first one stored, as the playlist status
 * check needs. Track info is reached the way a user would: a long press on a row, the first item
 * of the dialog list, then waiting for the info task and idling the main looper. A local server
 * that always answers 404 checks that a failed fetch shows a toast, keeps the failed uri and is
 * not requested again.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio592173 screen from its launcher intent, its services handed on (see Screens).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592173Test {
	private ActivityController<Audio592173> controller;

	/**
	 * A screen started before is left first, as a user leaves it.
	 */
	private Audio592173 start() {
		// The earlier screen is only destroyed, with no pause or stop, before a new one is
		// started.
		if (controller != null) {
			controller.destroy();
		}
		controller = Screens.start(Audio592173.class);
		return controller.get();
	}

	/**
	 * Destroyed screens leave no receiver in the LocalBroadcastManager, which outlives a test.
	 */
	@After
	public void destroy() {
		controller.destroy();
		Screens.stopServices();
	}

	/**
	 * Chooses "track info" in a row's context menu and waits for the reader.
	 */
	private static void trackInfo(Audio592173 activity, int row) throws Exception {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.scrollToPosition(row);
		// The main looper is idled after the scroll and again after the long press, so the row is
		// laid out and the menu dialog exists before each is used.
		shadowOf(Looper.getMainLooper()).idle();
		recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Awaited on the test thread only when the screen started a task; the looper is idled
		// afterwards so its result is shown.
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.get();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Gives null for a field that is not visible, so assertNull means the field is hidden.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	@Test
	public void listsItsTracksAndPlaysATappedOne() {
		Audio592173 activity = start();
		// Each row reads the title and the description joined by " / ".
		assertArrayEquals(new String[] {"One / A bundled file", "Two / A bundled playlist",
				"Three / A bundled playlist", "Four / A remote file", "Live / A live stream"}, Screens.rows(activity));

		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
		Screens.handOn();
		assertTrue(Screens.audioService.isPlaying());
		assertEquals("Three", Screens.audioService.getCurrentItem().title);
		// The total time shown for Three is 0:05.
		assertEquals("0:05", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
	}

	@Test
	public void musicControlsAndSeekBarDriveTheServiceWithNoShuffleOrRepeat() {
		Audio592173 activity = start();
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		Screens.controlsPausePlayNextAndPrevious(activity, recycler.findViewHolderForAdapterPosition(0).itemView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would, to seek to 2000 ms.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Screens.handOn();
		// The screen's redraw moves Robolectric's clock on by a frame, and playback with it.
		assertEquals(2, Screens.audioService.getCurrentPosition() / 1000);
		assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		// Both mode indicators are hidden on this screen.
		assertEquals(View.GONE, activity.findViewById(R.id.indicator_shuffle).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.indicator_repeat).getVisibility());
	}

	@Test
	public void playlistIsExpandedAndSavedOnTheFirstStartAndLoadedOnTheNext() {
		// The first start expands and saves the list; the second, after the first is destroyed,
		// reports FRESH and still lists five rows.
		assertEquals(PlaylistStatus.SAVED, Audio592173_PlaylistManager.getStatus(start()));
		Audio592173 activity = start();
		assertEquals(PlaylistStatus.FRESH, Audio592173_PlaylistManager.getStatus(activity));
		assertEquals(5, Screens.rows(activity).length);
	}

	@Test
	public void trackInfoOfABundledTrackShowsItsFieldsSharesThemAndPlays() throws Exception {
		Audio592173 activity = start();
		trackInfo(activity, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("One", text(dialog, R.id.title_text));
		assertEquals("A bundled file", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.artist_text));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals("Listening to One", share.getStringExtra(Intent.EXTRA_TEXT));
		Screens.handOn();
		assertEquals("One", Screens.audioService.getCurrentItem().title);
	}

	@Test
	public void aFailedFetchShowsTheToastOf19AndIsNotMadeAgain() throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			Audio592173 activity = start();
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			// The live row's uri in the manager's current playlist is pointed at this server.
			Audio592173_PlaylistManager.getCurrentPlaylist().getItem(4).uri = uri;
			trackInfo(activity, 4);
			assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// lastBadHtml holds the uri whose fetch failed.
			assertEquals(uri, activity.lastBadHtml);
			// Robolectric's removeDialog drops the dialog without dismissing it.
			assertNull(shadowOf(activity).getDialogById(3));
			assertNull(shadowOf(activity).getDialogById(2));
			// The second time the failure path is taken at once, with no request.
			trackInfo(activity, 4);
			// Two toasts in all, while the server counted only the first request.
			assertEquals(2, ShadowToast.shownToastCount());
			assertEquals(1, requests.get());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}
}
