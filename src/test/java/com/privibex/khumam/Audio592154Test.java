/*
 * Robolectric tests of the Audio592154 screen together with its audio service, playlist manager
 * and preferences. Each test gets a freshly started screen and tears it and the services down
 * afterwards. Helpers click views, tap rows or select menu items, then call Screens.handOn before
 * anything is asserted. Rows are read as text through Screens.rows, with the current one prefixed
 * "* ". The tests cover playback controls, selection without the service, persisted shuffle and
 * repeat modes, sharing, refreshing and an expand error.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio592154Test {
	private ActivityController<Audio592154> controller;
	private Audio592154 screen;

	@Before
	public void startScreen() {
		// The controller is kept so tests can drive the lifecycle themselves, for example to
		// restart the screen.
		controller = Screens.start(Audio592154.class);
		screen = controller.get();
	}

	@After
	public void stopScreen() {
		// Destroying the screen and stopping the services keeps one test's playback and receivers
		// out of the next.
		controller.pause().stop().destroy();
		Screens.stopServices();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		Screens.handOn();
	}

	private void tapRow(int position) {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// findViewHolderForAdapterPosition returns null for a row not laid out, so only rows on
		// screen can be tapped.
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		Screens.handOn();
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void select(int id) {
		// Calls the handler directly with the toolbar's item instead of clicking a view.
		screen.onOptionsItemSelected(menuItem(id));
		Screens.handOn();
	}

	private ColorFilter tint(int id) {
		// Colour filters tell an on mode from an off one by comparing them.
		return ((ImageView) screen.findViewById(id)).getColorFilter();
	}

	private SharedPreferences audioPrefs() {
		// Mode 0 is MODE_PRIVATE, the file the screen saves its playback modes to.
		return Screens.app.getSharedPreferences("com.privibex.khumam.AudioActivity", 0);
	}

	@Test
	public void shareBeforePlayingAndGoToCurrentTrack() {
		Screens.shareBeforePlayingAndGoToCurrentTrack(screen);
	}

	@Test
	public void listsTheShippedTracksExpandedAndSavedByItsManager() {
		String[] rows = Screens.rows(screen);
		assertEquals(SHIPPED.length, rows.length);
		for (int i = 0; i < rows.length; i++) {
			// The "* " marker is stripped so the current row still matches, and startsWith allows
			// text after the title.
			assertTrue(rows[i], rows[i].replace("* ", "").startsWith(SHIPPED[i]));
		}
		assertEquals(PlaylistStatus.SAVED, Audio592154_PlaylistManager.readStatus(Screens.app));
		// Nothing has been played yet, so the bar shows the no_track text.
		assertEquals(screen.getString(R.string.no_track), ((android.widget.TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItAndShowsPause() {
		// Position 1 is the second shipped row, "Two".
		tapRow(1);
		assertTrue(Screens.audioService.isPlaying());
		assertEquals(1, Screens.audioService.getPlaylist().getCurrentTrackIndex());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(Screens.audioService.getNowPlayingText(), ((android.widget.TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertTrue(Screens.rows(screen)[1].startsWith("* "));
	}

	@Test
	public void pauseNextAndPrevious() {
		tapRow(0);
		click(R.id.pause);
		assertTrue(Screens.audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.next);
		assertEquals(1, Screens.audioService.getPlaylist().getCurrentTrackIndex());
		click(R.id.prev);
		assertEquals(0, Screens.audioService.getPlaylist().getCurrentTrackIndex());
		click(R.id.play);
		assertTrue(Screens.audioService.isPlaying());
		// The seek bar moves playback and the times follow; stop in the menu stops it.
		android.widget.SeekBar bar = (android.widget.SeekBar) screen.findViewById(R.id.seekbar);
		// Calls the seek bar's listener directly with fromUser true, as a drag to 2000 ms would.
		org.robolectric.Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Screens.handOn();
		assertEquals(2000, Screens.audioService.getCurrentPosition());
		// TimeFormatter turns 2000 ms into "0:02"; "0:05" needs a track between 5000 and 5999 ms
		// long.
		assertEquals("0:02", ((android.widget.TextView) screen.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:05", ((android.widget.TextView) screen.findViewById(R.id.time_total)).getText().toString());
		select(R.id.stop);
		assertTrue(Screens.audioService.isStopped());
	}

	@Test
	public void nextAndPreviousOnlyMoveTheSelectionWhileTheServiceIsNotOnThisPlaylist() {
		// With the service detached from this playlist, next and previous must not start playback.
		Screens.audioService.setPlaylist(null);
		int selected = currentRow();
		click(R.id.next);
		click(R.id.next);
		// Each next moves the marked row down one and prev moves it up one, so row r goes to r+2
		// and then to r+1.
		assertEquals(selected + 2, currentRow());
		click(R.id.prev);
		assertEquals(selected + 1, currentRow());
		assertFalse(Screens.audioService.isPlaying());
		assertNull(Screens.audioService.getPlaylist());
	}

	private int currentRow() {
		String[] rows = Screens.rows(screen);
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].startsWith("* ")) {
				return i;
			}
		}
		// -1 when no row carries the marker.
		return -1;
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuKeepTheModeInPreferences() {
		// A mode that is on shows in another colour than one that is off.
		ColorFilter off = tint(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		// The first click goes from OFF to ONE_TRACK, stored by enum name and announced by a
		// toast; the second goes to ALL_TRACKS.
		assertEquals("ONE_TRACK", audioPrefs().getString("REPEAT_MODE", null));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, Screens.audioService.getRepeatMode());
		assertNotEquals(off, tint(R.id.indicator_repeat));
		select(R.id.repeat_mode_off);
		assertEquals("OFF", audioPrefs().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.OFF, Screens.audioService.getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", audioPrefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, Screens.audioService.getPlaylist().shuffleMode);
		assertNotEquals(off, tint(R.id.indicator_shuffle));
		select(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", audioPrefs().getString("PLAYLIST_MODE", null));

		// The next start reads the saved modes.
		select(R.id.repeat_mode_single);
		controller.pause().stop().destroy();
		startScreen();
		// The menu is rebuilt so its checked items come from the saved modes after the restart.
		screen.invalidateOptionsMenu();
		Screens.handOn();
		assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shareSendsTheNowPlayingText() {
		tapRow(0);
		select(R.id.share);
		// The intent is started directly with ACTION_SEND, not wrapped in a chooser.
		Intent send = shadowOf(Screens.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				screen.getString(R.string.listening_to, Screens.audioService.getNowPlayingText())));
	}

	@Test
	public void refreshExpandsThroughTheManagerAndTheSavedPlaylistLoadsOnTheNextStart() {
		MenuItem refresh = menuItem(R.id.refresh);
		// While the expand runs, the refresh item shows an action view, and the view is removed
		// once it finishes.
		assertTrue(screen.onOptionsItemSelected(refresh));
		assertNotNull(refresh.getActionView());
		Screens.handOn();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio592154_PlaylistManager.readStatus(Screens.app));

		// Registered after the refresh and before the restart, so it counts only the load on the
		// next start, expected exactly once.
		final List<String> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_LOADED");
		// The category is needed to match broadcasts that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Screens.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent.getAction());
			}
		}, filter);
		controller.pause().stop().destroy();
		startScreen();
		assertEquals(1, received.size());
		assertEquals(SHIPPED.length, Screens.rows(screen).length);
	}

	@Test
	public void anExpandErrorStopsTheSpinner() {
		MenuItem refresh = menuItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The refresh's recorded service starts are cleared before the ERROR broadcast, so that
		// broadcast is what must stop the spinner.
		shadowOf(Screens.app).clearStartedServices();
		LocalBroadcastManager.getInstance(Screens.app).sendBroadcast(
				new Intent("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.ERROR")
						.addCategory(Intent.CATEGORY_DEFAULT)
						.putExtra("com.privibex.khumam.PlaylistManager.extra.STATUS", "ERROR_EXPANDING"));
		Screens.handOn();
		assertNull(refresh.getActionView());
	}

	/** The beginnings of the rows the shipped arrays give once expanded. */
	private static final String[] SHIPPED = { "One", "Two", "Three", "Four", "Live" };

	@Test
	public void rotationGoesOnReadingTrackInfoAndPlaysNothing() {
		// The scenario itself lives in Screens and is shared with other screens' tests.
		Screens.rotationGoesOnReadingTrackInfoAndPlaysNothing(controller);
	}
}
