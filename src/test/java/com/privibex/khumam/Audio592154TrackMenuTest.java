/*
 * Before each test, a local HTTP server on a free loopback port serves an HTML status page, a WAV
 * body, and a slow WAV that keeps sending for seconds. The remote and live rows' URIs are then
 * pointed at it. Tests open a row's context menu through Screens.rowMenu, find an action by its
 * group id and select it. They then check the resulting dialog, toast, default sound or cache
 * state. waitFor polls background work so downloads can finish.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The track context menu of Audio592154: track info, ringtone and cache items. Remote rows are
 * pointed at a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592154TrackMenuTest {
	/**
	 * Positions in the expanded playlist: the first bundled asset, a remote file and the live
	 * stream.
	 */
	private static final int BUNDLED = 0, REMOTE = 3, LIVE = 4;
	/**
	 * Served as the WAV body and compared byte for byte with the cached copy.
	 */
	private final byte[] audio = new byte[20000];
	private HttpServer server;
	private Audio592154 screen;
	private ActivityController<Audio592154> controller;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The assertion below reads these fields back as 3 listeners, 9 peak, 100 maximum, 2
		// unique and 128 kbps, with &amp; shown as &.
		server.createContext("/7.html", ex -> reply(ex, "text/html", "<html><body>3,1,9,100,2,128,Song, Live &amp; Loud</body></html>".getBytes("UTF-8")));
		server.createContext("/four.wav", ex -> reply(ex, "audio/wav", audio));
		server.createContext("/slow.wav", ex -> {
			// Length 0 sends a chunked body. 500 writes with 20 ms pauses take at least 10 s, so a
			// download is still running when it is cancelled. Errors from a closed connection are
			// swallowed.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 500; i++) {
					out.write(audio);
					Thread.sleep(20);
				}
			} catch (Exception e) {
			}
		});
		server.start();
		controller = Screens.start(Audio592154.class);
		screen = controller.get();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Set on the adapter's own item objects after the start, so later menu actions use the
		// local server.
		item(REMOTE).uri = base + "/four.wav";
		item(LIVE).uri = base + "/live";
	}

	@After
	public void stop() {
		server.stop(0);
		// A screen left started keeps its service and receivers into the next test class.
		controller.pause().stop().destroy();
		Screens.stopServices();
	}

	private void reply(com.sun.net.httpserver.HttpExchange ex, String type, byte[] body) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private AudioItem item(int row) {
		return (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
	}

	/** The row's context menu item of that group, or null. */
	private MenuItem menuItem(int row, int group) {
		// As these tests use them, groups are 6 track info, 1 ringtone, 2 notification sound, 11
		// download and play, 12 download, 13 cancel, 14 stop, 16 pause and 19 delete.
		android.view.Menu menu = Screens.rowMenu(screen, row);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int row, int group) {
		MenuItem item = menuItem(row, group);
		assertNotNull("group " + group, item);
		screen.onContextItemSelected(item);
		Screens.handOn();
	}

	private void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of 10 ms, about 5 s, each running Screens.handOn; the final assert
		// fails the test on timeout.
		for (int i = 0; (i < 500) && !done.call(); i++) {
			Screens.handOn();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/** The visible texts of the track info dialog the row's menu shows. */
	private String trackInfo(int row) throws Exception {
		choose(row, 6);
		if (screen.trackInfoTask != null) {
			// Blocks until the background read ends, so its result is posted before handOn runs
			// it.
			screen.trackInfoTask.get();
		}
		Screens.handOn();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// In the assertions below, the visible texts come joined by " / ".
		String texts = Screens.texts(dialog.findViewById(R.id.scrollview), new StringBuilder());
		// Robolectric prepares a managed dialog only when it creates it, so it is made afresh.
		screen.removeDialog(2);
		return texts;
	}

	@Test
	public void trackInfoOfABundledTrackARemoteFileAndALiveStream() throws Exception {
		assertEquals("One / Description / A bundled file", trackInfo(BUNDLED));
		assertEquals("Four / Description / A remote file", trackInfo(REMOTE));
		String nl = System.getProperty("line.separator");
		// The live text spans several lines, so the expected string uses the platform line
		// separator.
		assertEquals("Live" + nl + nl + "Song, Live & Loud / Stream / The stream is online" + nl + "Listeners: 3 (2 unique)" + nl
				+ "Peak listeners: 9" + nl + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps / Description / A live stream",
				trackInfo(LIVE));
	}

	@Test
	public void liveStatusThenAFailedPageNotAskedAgain() throws Exception {
		Screens.liveStatusThenAFailedPageNotAskedAgain(screen, item(LIVE), () -> choose(LIVE, 6), () -> screen.trackInfoTask);
	}

	@Test
	public void aBundledTrackThatCannotBeOpenedShowsUnableToGetTrackInfo() throws Exception {
		// A missing asset makes the read fail, so a toast shows and no dialog is marked as
		// showing.
		item(BUNDLED).uri = "missing.wav";
		choose(BUNDLED, 6);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void setAsRingtoneAsksForStorageThenSetsTheSoundAndRefusesALiveStream() {
		Shadows.shadowOf(Screens.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		// WRITE_SETTINGS is granted and storage mounted up front, so only the storage permission
		// is still missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without storage permission it is asked for first, and the answer sets the sound.
		choose(BUNDLED, 2);
		// 2 is the request code the screen uses, and the result call below answers with the same
		// code.
		assertEquals(2, Shadows.shadowOf(screen).getLastRequestedPermission().requestCode);
		Shadows.shadowOf(Screens.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
		Screens.handOn();
		// The notification sound set before the grant takes effect once the answer comes in.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(Screens.app, RingtoneManager.TYPE_NOTIFICATION));
		choose(BUNDLED, 1);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(Screens.app, RingtoneManager.TYPE_RINGTONE));
		choose(LIVE, 2);
		// A live stream is refused with a toast naming the sound type asked for.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadFromTheMenuCachesTheRowAndDeleteRemovesIt() throws Exception {
		final String uri = item(REMOTE).uri;
		final AudioCacheService cache = Screens.cacheService;
		// Delete is not offered before anything is cached.
		assertNull(menuItem(REMOTE, 19));
		choose(REMOTE, 12);
		waitFor(() -> cache.getCacheItem(uri).cached);
		final File file = new File(cache.getCachePath(uri));
		// The cached file must hold exactly the bytes the server sent.
		assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
		// Once the row is cached, download disappears from the menu, and it returns after delete.
		assertNull(menuItem(REMOTE, 12));
		choose(REMOTE, 19);
		waitFor(() -> !file.exists() && !cache.getCacheItem(uri).cached);
		assertNotNull(menuItem(REMOTE, 12));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedTrackThenPauseAndStopFollow() throws Exception {
		final String uri = item(REMOTE).uri;
		choose(REMOTE, 11);
		waitFor(() -> Screens.audioService.isPlaying());
		assertEquals(uri, Screens.audioService.getCurrentItem().uri);
		assertTrue(Screens.cacheService.getCacheItem(uri).cached);
		// The player's data source is the cache path, not the URL, so it plays the downloaded
		// copy.
		assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(Screens.cacheService.getCachePath(uri)),
				org.robolectric.Shadows.shadowOf(Screens.audioService.player).getDataSource());
		// The cache sync marks the playing row, whose menu then offers pause.
		waitFor(() -> menuItem(REMOTE, 16) != null);
		choose(REMOTE, 16);
		assertTrue(Screens.audioService.isPaused());
		choose(REMOTE, 14);
		Screens.stopLeavesACachedRowOfferingPlay(screen, REMOTE);
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// Switches the row to the slow endpoint before the download starts.
		final String uri = item(REMOTE).uri.replace("four", "slow");
		item(REMOTE).uri = uri;
		// Selected without handOn, so the download is only requested here and runs on the service
		// built below.
		screen.onContextItemSelected(menuItem(REMOTE, 12));
		// The downloader runs on its own thread, as on Android, so the cancel meets it mid-way.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		// The recorded start intent goes to that service with start id 1.
		downloader.withIntent(Shadows.shadowOf(Screens.app).getNextStartedService()).startCommand(0, 1);
		// While the download is pending, the download item is not offered.
		assertNull(menuItem(REMOTE, 12));
		screen.onContextItemSelected(menuItem(REMOTE, 13));
		// The cancel request reaches the same service instance with start id 2 while the first
		// command is still sending.
		downloader.withIntent(Shadows.shadowOf(Screens.app).getNextStartedService()).startCommand(0, 2);
		waitFor(() -> Screens.cacheService.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(Screens.cacheService.getCacheItem(uri).cached);
		// Ends the service explicitly, since it was built outside the screen.
		downloader.destroy();
	}
}
