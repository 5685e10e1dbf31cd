/*
 * Exercises AudioCacheService with FileDownloader, AudioCacheSaver and AudioCacheMap under
 * Robolectric, against a local HTTP server whose audio paths serve a 20000-byte body. Robolectric
 * does not run services that the code under test starts, so runServices takes each started intent
 * and delivers it to a built service, reusing a single FileDownloader so its state carries between
 * intents, and then idles the main looper. A LocalBroadcastManager receiver records the cache
 * broadcasts, which tests look up by action suffix, and waitFor repeats runServices until a
 * condition holds. Temp files and the static cache maps for the file names used here are cleared
 * after each test.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.privibex.khumam.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Action and extra names are formed by appending suffixes such as DOWNLOAD, FROM_URI or
	 * AUTOPLAY to these prefixes.
	 */
	private static final String ACTION = "com.privibex.khumam.AudioCache.action.";
	private static final String EXTRA = "com.privibex.khumam.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The body every audio path serves, compared byte for byte with the cached file.
	 */
	private final byte[] audio = new byte[20000];
	/**
	 * Appended to on the main looper by the receiver and never cleared within a test, so the first
	 * entry is the first broadcast of the test.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Every service built here, so tearDown can destroy them all.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private HttpServer server;
	private String base;
	/**
	 * Built on the first FileDownloader intent and reused for the rest, so later intents such as a
	 * cancel reach the same instance.
	 */
	private ServiceController<FileDownloader> downloader;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /slow.mp3 sends 500 pieces 20 ms apart, about ten seconds, long enough for the cancel
		// test to find it downloading; /page answers with an HTML content type.
		server.createContext("/a.mp3", ex -> reply(ex, "audio/mpeg", 1));
		server.createContext("/b.mp3", ex -> reply(ex, "audio/mpeg", 1));
		server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", 1));
		server.createContext("/slow.mp3", ex -> reply(ex, "audio/mpeg", 500));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
			filter.addAction("com.privibex.khumam.AudioCache.broadcast." + name);
		}
		// The default category is added to the filter so that broadcasts carrying it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test, so its receivers go with it
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (ServiceController<?> service : services) service.destroy();
		server.stop(0);
		for (String name : new String[] {"a.mp3", "b.mp3", "slow.mp3"}) {
			// A map built with null is used only to compute each uri's temp path for deletion.
			new File(new AudioCacheMap(null).getTempPath(base + name)).delete();
		}
		// Each cache map name a test writes is reset with null, as savedCacheLoadsInFreshService
		// also does before starting a fresh service.
		for (String name : new String[] {"x.dat", "cur.dat", "other.dat"}) AudioCacheService.putCacheMap(name, null);
	}

	/** Serves the audio bytes, repeated in pieces 20 ms apart. */
	private void reply(com.sun.net.httpserver.HttpExchange ex, String type, int pieces) throws java.io.IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		// A single piece has a known length; several are sent with length 0, which streams the
		// body chunked since the total is not announced.
		ex.sendResponseHeaders(200, pieces == 1 ? audio.length : 0);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = 0; i < pieces; i++) {
				out.write(audio);
				out.flush();
				// Sleeps only between the pieces of a streamed reply.
				if (pieces > 1) Thread.sleep(20);
			}
		} catch (Exception e) {
		}
	}

	/** Hands each started service intent to its service, as Android would, and runs the main looper. */
	private void runServices() throws Exception {
		Intent intent;
		// Loops until no started intent is left, so services started while handling earlier
		// intents are delivered in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (cls == FileDownloader.class) {
				if (downloader == null) services.add(downloader = Robolectric.buildService(FileDownloader.class).create());
				// Always start id 1 with no flags, on the shared downloader.
				downloader.withIntent(intent).startCommand(0, 1);
			} else {
				// Any other service is built fresh from its intent for each delivery.
				Robolectric.buildService(cls.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 1000 rounds 10 ms apart, about ten seconds, each one delivering started services
		// first.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			runServices();
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	private AudioCacheService start(Intent intent) throws Exception {
		// The service gets its first intent at creation; whatever it starts is then delivered
		// before it is returned.
		ServiceController<AudioCacheService> acs = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
		services.add(acs);
		runServices();
		return acs.get();
	}

	private Intent download(String uri) {
		return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}

	private boolean sent(String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("." + name)) return true;
		}
		return false;
	}

	@Test
	public void downloadEndsDownloadedWithFileAndAutoplay() throws Exception {
		final String uri = base + "a.mp3";
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
		// With AUTOPLAY and a PendingIntent, finishing the download should send the pending
		// intent's broadcast as the first one the app sent.
		final AudioCacheService acs = start(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		waitFor(() -> acs.getCacheItem(uri).state == CacheState.DOWNLOADED);
		CacheItem item = acs.getCacheItem(uri);
		assertTrue(item.cached);
		File file = new File(acs.getCachePath(item.fileName));
		assertTrue(java.util.Arrays.equals(audio, Files.readAllBytes(file.toPath())));
		assertTrue(sent("DOWNLOADED"));
		// Read from the application's broadcasts, which include the pending intent's.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// No foreground notification remains once the download has ended.
		assertNull(shadowOf(acs).getLastForegroundNotification());
		// Already cached: no download, and no foreground notification left behind
		acs.download(uri, false, false, null);
		runServices();
		assertTrue(sent("ALREADY_IN_CACHE"));
		assertNull(shadowOf(acs).getLastForegroundNotification());
		// No service intent was left behind, so the cached uri started no new download.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlReplyEndsInErrorWithNoFile() throws Exception {
		final String uri = base + "page";
		final AudioCacheService acs = start(download(uri));
		waitFor(() -> acs.getCacheItem(uri).state == CacheState.ERROR);
		// An HTML reply leaves neither the final file nor its .part file.
		assertFalse(new File(acs.getCachePath(uri)).exists());
		assertFalse(new File(acs.getCachePath(uri) + ".part").exists());
		// The first broadcast is the error; it names the uri as FILE, and its message contains the
		// content type.
		Intent error = broadcasts.get(0);
		assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		final String uri = base + "slow.mp3";
		final AudioCacheService acs = start(download(uri));
		// The slow reply keeps the item DOWNLOADING long enough to cancel it.
		waitFor(() -> acs.getCacheItem(uri).state == CacheState.DOWNLOADING);
		acs.cancelDownload(uri);
		waitFor(() -> acs.getCacheItem(uri).state == CacheState.CANCELLED);
		assertFalse(new File(acs.getCachePath(uri)).exists());
		assertFalse(new File(acs.getCachePath(uri) + ".part").exists());
	}

	@Test
	public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
		final String uri = base + "b.mp3";
		final AudioCacheService acs = start(download(uri));
		waitFor(() -> acs.getCacheItem(uri).cached);
		final File file = new File(acs.getCachePath(uri));
		// onStartCommand is called directly with start id 2, after the first start.
		acs.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
		waitFor(() -> sent("DELETED"));
		assertFalse(file.exists());
		assertFalse(acs.getCacheItem(uri).cached);
	}

	@Test
	public void savedCacheLoadsInFreshService() throws Exception {
		AudioCacheService acs = start(new Intent(ACTION + "START"));
		// u1 gets a path, a cached flag and a state, while u2 gets only progress, so loading is
		// checked for each kind of field.
		acs.cacheMap.setPath("u1", acs.cacheMap.getTempPath("u1"));
		acs.setItemFlag("u1", true);
		acs.setItemStatus("u1", CacheState.DOWNLOADED);
		acs.setItemProgress("u2", 1500);
		// Saving goes through a started service; runServices delivers it before the file is
		// checked.
		acs.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x.dat"), 0, 2);
		runServices();
		assertTrue(app.getFileStreamPath("x.dat").exists());
		// The in-memory map for x.dat is cleared, so the fresh service has to read it back from
		// the file.
		AudioCacheService.putCacheMap("x.dat", null);
		final AudioCacheService fresh = start(new Intent(ACTION + "START"));
		// Gathered before any cache file is current: kept in the file's map
		fresh.setItemStatus("u3", CacheState.QUEUED);
		// Switching to x.dat loads the saved map while keeping u3, set beforehand; waitFor polls
		// until u1 appears.
		fresh.setCurrentFile("x.dat");
		waitFor(() -> fresh.hasItem("u1"));
		assertEquals(CacheState.QUEUED, fresh.getCacheItem("u3").state);
		CacheItem item = fresh.getCacheItem("u1");
		assertTrue(item.cached);
		assertEquals(CacheState.DOWNLOADED, item.state);
		// The path stored for u1 comes back as the same temp path.
		assertEquals(acs.cacheMap.getTempPath("u1"), fresh.getCachePath(item.fileName));
		assertEquals(1500, fresh.getCacheItem("u2").progress);
	}

	@Test
	public void aChangeMadeWhileTheSaverWritesIsSavedNextTime() throws Exception {
		AudioCacheService acs = start(new Intent(ACTION + "START"));
		Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "x.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		acs.setItemStatus("u1", CacheState.QUEUED);
		acs.onStartCommand(onlyIfChanged, 0, 2);
		// The saver writes; its SAVED reaches the service after the next change
		Robolectric.buildService(AudioCacheSaver.class).create().get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// A short pause before the change, so it comes strictly after the saver's write.
		Thread.sleep(2);
		acs.setItemStatus("u1", CacheState.DOWNLOADING);
		// Idling delivers the saver's report only now, after the change, which must not count the
		// change as saved.
		shadowOf(Looper.getMainLooper()).idle();
		// A second only-if-changed save must still write, because DOWNLOADING has not yet been
		// written.
		acs.onStartCommand(onlyIfChanged, 0, 3);
		runServices();
		assertEquals(CacheState.DOWNLOADING, AudioCacheMap.read(app, "x.dat").getItem("u1").state);
	}

	@Test
	public void mergeAndDeleteTakesOtherSavedMap() throws Exception {
		// Another map is written to its own file before the service starts.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setStatus("old", CacheState.DOWNLOADED);
		other.write(app, "other.dat");
		final AudioCacheService acs = start(new Intent(ACTION + "START"));
		acs.setCurrentFile("cur.dat");
		acs.setItemStatus("new", CacheState.QUEUED);
		// The other file's entries are merged into the map for cur.dat and the file is deleted;
		// waitFor polls for the deletion.
		acs.mergeAndDelete("other.dat");
		waitFor(() -> !app.getFileStreamPath("other.dat").exists());
		assertEquals(CacheState.DOWNLOADED, acs.getCacheItem("old").state);
		// Both the merged entry and the one set before the merge remain.
		assertEquals(CacheState.QUEUED, acs.getCacheItem("new").state);
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		final String uri = base + "a.mp3";
		final AudioCacheService acs = start(new Intent(ACTION + "START"));
		acs.setCurrentFile("other.dat");
		runServices();
		// The download is requested while other.dat is current.
		acs.onStartCommand(download(uri), 0, 2);
		// Switched before the download runs: the downloader's reports are tagged with other.dat
		acs.setCurrentFile("cur.dat");
		waitFor(() -> sent("DOWNLOADED"));
		// The item is recorded in other.dat's saved map with its file present, and is absent from
		// the service's current map for cur.dat.
		CacheItem item = AudioCacheMap.read(app, "other.dat").getItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertTrue(new File(acs.getCachePath(item.fileName)).exists());
		assertFalse(acs.hasItem(uri));
	}
}
