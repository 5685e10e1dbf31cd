/*
 * Runs each of the four per-screen playlist manager IntentServices on the test thread and records
 * their local broadcasts as "ACTION STATUS". The screen number selects the manager class, the
 * action and broadcast prefix, and the SharedPreferences where the manager keeps its last status.
 * run hands a sequence of intents to one instance, so a later SAVE or EXPAND works on what an
 * earlier LOAD left behind. seed writes an empty playlist owned by the screen, which the tests
 * load, save, expand, age past a limit, or cancel before expanding.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Each of the four playlist managers, through its own intents and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Each suffix names both a screen class Audio<screen> and its manager
	 * Audio<screen>_PlaylistManager.
	 */
	private static final String[] SCREENS = {"592154", "592157", "592160", "592173"};
	/**
	 * The extras share one prefix with no screen in it, unlike the actions and broadcasts.
	 */
	private static final String EXTRA = "com.privibex.khumam.PlaylistManager.extra.";
	private final Context context = RuntimeEnvironment.getApplication();

	private static String prefix(String screen) {
		// For "592154" this gives "com.privibex.khumam.Audio592154.PlaylistManager.", which is
		// followed by "action." or "broadcast.".
		return "com.privibex.khumam.Audio" + screen + ".PlaylistManager.";
	}

	private Intent intent(String screen, String action, String filename) throws Exception {
		// An explicit intent to the screen's manager; the filename may be null, as it is for
		// CANCEL.
		Intent intent = new Intent(prefix(screen) + "action." + action, null, context,
				Class.forName("com.privibex.khumam.Audio" + screen + "_PlaylistManager"));
		return intent.putExtra(EXTRA + "FILENAME", filename);
	}

	/**
	 * Hands the intents to one manager instance, CANCEL through onStartCommand as Android does,
	 * and returns the broadcasts as "ACTION STATUS".
	 */
	private List<String> run(String screen, Intent... intents) throws Exception {
		final List<String> sent = new ArrayList<String>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// The action's last segment plus the STATUS extra, which reads "null" when the
				// manager sends none, as on every success in these tests.
				sent.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + " " + i.getStringExtra(EXTRA + "STATUS"));
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix(screen) + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The class comes from the first intent, and every intent goes to this one instance so
		// that state from LOAD carries over.
		Class<? extends IntentService> cls = Class.forName(intents[0].getComponent().getClassName()).asSubclass(IntentService.class);
		IntentService service = Robolectric.buildService(cls).create().get();
		// onHandleIntent is protected, and calling it through reflection runs the work on this
		// thread instead of on the IntentService's worker.
		Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		for (Intent intent : intents) {
			if (intent.getAction().endsWith("CANCEL")) {
				service.onStartCommand(intent, 0, 1);
			} else {
				handle.invoke(service, intent);
			}
		}
		// LocalBroadcastManager delivers on the main looper, so the list stays empty until the
		// looper is idled here, and that must happen before unregistering.
		shadowOf(Looper.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		return sent;
	}

	private String status(String screen) {
		String prefs = prefix(screen);
		// The preference file is named by the prefix without its trailing dot, and the manager's
		// last status is kept under "STATUS".
		return context.getSharedPreferences(prefs.substring(0, prefs.length() - 1), 0).getString("STATUS", null);
	}

	private Intent expand(String screen, String filename) throws Exception {
		// SAVE_AFTER_EXPANDING makes the expand also write the filename, which is what produces
		// the PLAYLIST_SAVED broadcast.
		Intent intent = intent(screen, "EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// Builds, for example, "Audio592154_track_files"; "TRACK_TYPES" loses "TRACK_" and
			// becomes "types". getIdentifier gives 0 for an array that does not exist.
			String array = "Audio" + screen + "_track_" + kind.replace("TRACK_", "").toLowerCase();
			intent.putExtra(EXTRA + kind + "_RES_ID", context.getResources().getIdentifier(array, "array", context.getPackageName()));
		}
		return intent;
	}

	/** Saves an empty playlist for the screen, as its first start would seed one. */
	private void seed(String screen) throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio" + screen + "/playlist_1";
		builder.ownerClassName = "com.privibex.khumam.Audio" + screen;
		// Every screen writes to the same "seed.json", so each test seeds again before using it.
		new Playlist.PlaylistFile(builder.build()).write(context, "seed.json");
	}

	@Test
	public void loadOfMissingFileIsNotFound() throws Exception {
		for (String screen : SCREENS) {
			assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(screen, intent(screen, "LOAD", "missing.json")).toString());
			assertEquals("NOT_FOUND", status(screen));
		}
	}

	@Test
	public void expandSavesTheTracksAndLoadReturnsThem() throws Exception {
		// A running AudioService holding the seed list lets the test check that the expanded list
		// reaches it through the manager.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		for (String screen : SCREENS) {
			seed(screen);
			Playlist.PlaylistFile seed = new Playlist.PlaylistFile();
			seed.read(context, "seed.json");
			service.setPlaylist(seed.toPlaylist(context));
			String file = "Audio" + screen + "_playlist.json";
			// LOAD seed, EXPAND with save, then LOAD of the saved file: all succeed, so no status
			// is sent.
			assertEquals("[PLAYLIST_LOADED null, PLAYLIST_EXPANDED null, PLAYLIST_SAVED null, PLAYLIST_LOADED null]",
					run(screen, intent(screen, "LOAD", "seed.json"), expand(screen, file), intent(screen, "LOAD", file)).toString());
			// The service playing the list takes the expanded one.
			assertEquals(5, service.getPlaylist().size());
			Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
			saved.read(context, file);
			Playlist playlist = saved.toPlaylist(context);
			// The bundled more.m3u stands for two.wav and three.wav.
			assertEquals(5, playlist.size());
			// Index 1 is two.wav because the bundled more.m3u at that position expands into
			// two.wav and three.wav.
			assertEquals("two.wav", playlist.getUri(1));
			assertEquals("Three", playlist.getItem(2).title);
			assertEquals("Audio" + screen, playlist.folder);
			// The expanded playlist keeps its owner, whose screen the notification opens.
			assertEquals("com.privibex.khumam.Audio" + screen, playlist.ownerClassName);
			assertEquals(true, playlist.getItem(4).trackType.isLiveStream());
		}
		service.onDestroy();
	}

	@Test
	public void saveWritesTheCurrentPlaylist() throws Exception {
		for (String screen : SCREENS) {
			seed(screen);
			assertEquals("[PLAYLIST_LOADED null, PLAYLIST_SAVED null, PLAYLIST_LOADED null]", run(screen,
					intent(screen, "LOAD", "seed.json"), intent(screen, "SAVE", "copy.json"), intent(screen, "LOAD", "copy.json")).toString());
		}
	}

	@Test
	public void loadPastMaxAgeIsStale() throws Exception {
		for (String screen : SCREENS) {
			seed(screen);
			// Sleeping 5 ms makes the seed file older than the 1 ms MAX_AGE_MILLISECS, so LOAD
			// reports STALE.
			Thread.sleep(5);
			Intent load = intent(screen, "LOAD", "seed.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
			assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(screen, load).toString());
		}
	}

	@Test
	public void cancelBeforeExpandReportsCancelledOnce() throws Exception {
		for (String screen : SCREENS) {
			seed(screen);
			// A CANCEL between LOAD and EXPAND makes the expand report ERROR CANCELLED_EXPANDING
			// instead of EXPANDED and SAVED, and only once.
			assertEquals("[PLAYLIST_LOADED null, ERROR CANCELLED_EXPANDING]", run(screen, intent(screen, "LOAD", "seed.json"),
					intent(screen, "CANCEL", null), expand(screen, "x.json")).toString());
			assertEquals("CANCELLED_EXPANDING", status(screen));
		}
	}
}
