/*
 * Launches the app's screens in Robolectric with AudioService and AudioCacheService already
 * created and their binders registered for the screens' bind intents. handOn idles the main looper
 * and hands every started service intent to its service, repeating until none are left. The shared
 * static state, which is the application, the live service controllers, the bind intents and the
 * two services, persists across calls; start resets it and destroys the services of the previous
 * start. The rest are scenarios that screen tests call on any screen: reading row and now-playing
 * texts, using the music controls and menu, reading track info from a local HTTP server, polling a
 * row's cache menu groups, and rotating during a track info read.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the screens in Robolectric as Android would: from their launcher intent, with AudioService
 * and AudioCacheService bound, and every started service intent handed to its service (IntentServices run it on the
 * calling thread). Every media source plays for 5 seconds.
 */
final class Screens {
	/**
	 * Set by start, so every other helper needs start to have run first.
	 */
	static Application app;
	/**
	 * Controllers of long-lived services by class name; IntentServices are never kept here,
	 * because each one is destroyed after its intent.
	 */
	private static final Map<String, ServiceController<?>> running = new HashMap<>();
	/** Robolectric lists bind intents among the started ones; these are skipped. */
	private static final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/** The AudioService the last started screen is bound to. */
	static AudioService audioService;
	static AudioCacheService cacheService;

	static <T extends Activity> ActivityController<T> start(Class<T> screen) {
		app = RuntimeEnvironment.getApplication();
		// Services of an earlier start are destroyed first, so their receivers cannot react to
		// this screen's broadcasts.
		stopServices();
		bindIntents.clear();
		// Every source lasts 5000 ms with no preparation delay, so a play request reaches Playing
		// on the next idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The services are bound before the activity is set up, so the bindService calls it makes
		// during setup receive these binders.
		audioService = bind(AudioService.class, "com.privibex.khumam.audio.action.START");
		cacheService = bind(AudioCacheService.class, "com.privibex.khumam.AudioCache.action.START");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Delivers the service intents the activity started while being created, started and
		// resumed.
		handOn();
		return controller;
	}

	/**
	 * Destroys the services that the last start ran, so none of their receivers or statics
	 * outlives the test.
	 */
	static void stopServices() {
		for (ServiceController<?> service : running.values()) {
			service.destroy();
		}
		running.clear();
	}

	/**
	 * Creates the service and hands its binder to bindService calls with the screens' bind intent.
	 */
	static <T extends Service> T bind(Class<T> cls, String action) {
		// Only created; the binder comes from calling onBind directly, because there is no real
		// binding.
		ServiceController<T> controller = Robolectric.buildService(cls).create();
		running.put(cls.getName(), controller);
		Intent intent = new Intent(action, null, app, cls);
		// FilterComparison compares action, data, type, class and categories but not extras, so a
		// started intent equal to a bind intent is recognised in handOn.
		bindIntents.add(new Intent.FilterComparison(intent));
		IBinder binder = controller.get().onBind(intent);
		// Registers this binder for bindService calls made with an intent equal to this one.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
		if (cls == AudioService.class) {
			// The screens also bind AudioService with their PLAY intent.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
		}
		return controller.get();
	}

	@SuppressWarnings("unchecked")
	static void handOn() {
		// The first idle runs whatever the caller posted, which may itself start services.
		shadowOf(Looper.getMainLooper()).idle();
		// After each intent the looper is idled again, so services started in reaction are picked
		// up; the loop ends when no started intent remains.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			if (bindIntents.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			String name = intent.getComponent().getClassName();
			try {
				ServiceController<?> controller = running.get(name);
				if (controller == null) {
					// A service not yet running is built with the intent and created, as Android
					// would create it for its first start.
					controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
				}
				// IntentService work runs synchronously through reflection, and the instance is
				// destroyed afterwards, so each intent gets a fresh one as with a finished
				// IntentService.
				if (controller.get() instanceof IntentService) {
					Method handle = controller.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(controller.get(), intent);
					controller.destroy();
				} else {
					running.put(name, controller);
					// Other services stay running and receive the intent through onStartCommand
					// with startId 1.
					controller.withIntent(intent).startCommand(0, 1);
				}
			} catch (ReflectiveOperationException e) {
				// A missing class or method fails the test with the service's class name.
				throw new AssertionError(name, e);
			}
		}
	}

	/**
	 * The texts of each playlist row, joined by " / "; the current track's row starts with "* ".
	 */
	static String[] rows(Activity activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = recycler.getAdapter();
		String[] rows = new String[(adapter != null) ? adapter.getItemCount() : 0];
		for (int i = 0; i < rows.length; i++) {
			// Each position is bound into a freshly created holder instead of a laid-out child, so
			// rows off screen are read too; the activated state marks the current track.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			rows[i] = (holder.itemView.isActivated() ? "* " : "") + texts(holder.itemView, new StringBuilder());
		}
		return rows;
	}

	static String texts(View view, StringBuilder out) {
		// Depth-first, and only visible TextViews count, so hidden labels are skipped; views that
		// are neither TextView nor ViewGroup add nothing.
		if ((view instanceof TextView) && (view.getVisibility() == View.VISIBLE)) {
			out.append((out.length() > 0) ? " / " : "").append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out.toString();
	}

	/**
	 * The music controls' now-playing line: track title and times.
	 */
	static String nowPlaying(Activity activity) {
		// For example "One [0:00 / 0:05]"; a view the screen lacks adds an empty string.
		return text(activity, R.id.track_title) + " [" + text(activity, R.id.time_current) + " / "
				+ text(activity, R.id.time_total) + "]";
	}

	private static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return (view != null) ? view.getText().toString() : "";
	}

	/**
	 * Plays the row, then pause, play, next and previous with the music controls, share and stop
	 * from the options menu, checking the service after each.
	 */
	static void controlsPauseNextPreviousShareAndStop(Activity screen, View row) {
		controlsPausePlayNextAndPrevious(screen, row);
		android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// Share starts an ACTION_SEND activity, and Stop from the same menu then reaches the
		// service through handOn.
		screen.onOptionsItemSelected(menu.findItem(R.id.share));
		assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());
		screen.onOptionsItemSelected(menu.findItem(R.id.stop));
		handOn();
		assertTrue(audioService.isStopped());
	}

	/**
	 * Plays the row, then pause, play, next and previous with the music controls, checking the
	 * service after each.
	 */
	static void controlsPausePlayNextAndPrevious(Activity screen, View row) {
		// The row click sends the play intent, and handOn delivers it; with no preparation delay
		// the service is already playing when pause is clicked.
		row.performClick();
		handOn();
		click(screen, R.id.pause);
		assertTrue(audioService.isPaused());
		click(screen, R.id.play);
		assertTrue(audioService.isPlaying());
		click(screen, R.id.next);
		assertEquals(1, audioService.getPlaylist().getCurrentTrackIndex());
		click(screen, R.id.prev);
		assertEquals(0, audioService.getPlaylist().getCurrentTrackIndex());
	}

	/**
	 * Share before anything plays sends the app's name; Go to current track shows its toast while
	 * no track is current, and brings the current last row into view.
	 */
	static void shareBeforePlayingAndGoToCurrentTrack(Activity screen) {
		android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.share));
		// With nothing played yet, the share text names the app.
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
		int last = recycler.getAdapter().getItemCount() - 1;
		// The last row is scrolled into view so that it has a holder to click, which makes it the
		// current track; scrolling back to 0 then lets Go to current track prove that it scrolls.
		recycler.scrollToPosition(last);
		handOn();
		recycler.findViewHolderForAdapterPosition(last).itemView.performClick();
		handOn();
		recycler.scrollToPosition(0);
		handOn();
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		handOn();
		assertEquals(last, layout.findLastCompletelyVisibleItemPosition());
	}

	/**
	 * Track info of the live row, whose server answers once: its status shows; then the status
	 * page fails and the dialog shows the title only; after that the stream is not asked again and
	 * its dialog shows at once. open chooses the row's track info; task is the reader it started.
	 */
	static void liveStatusThenAFailedPageNotAskedAgain(Activity screen, AudioItem live, Runnable open,
			Callable<android.os.AsyncTask<?, ?, ?>> task) throws Exception {
		// Counts the hits on the status page; only the first answers 200, and later ones get 404.
		final AtomicInteger requests = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "3,1,9,100,2,128,Song".getBytes("UTF-8");
			exchange.sendResponseHeaders((requests.incrementAndGet() == 1) ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The live item's uri is pointed at this server's port, which was picked by binding port
		// 0, so the reader's request for /7.html on the same host and port reaches the handler.
		live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		String online = screen.getString(R.string.metadata_status_online);
		try {
			assertTrue(trackInfo(screen, open, task).contains(online));
			// The second read gets 404, so the status is missing, and the counter shows exactly
			// one more request.
			assertFalse(trackInfo(screen, open, task).contains(online));
			assertEquals(2, requests.get());
			assertFalse(trackInfo(screen, open, task).contains(online));
			// After the failed page the stream is not asked again, so the count stays at 2.
			assertEquals(2, requests.get());
		} finally {
			server.stop(0);
		}
	}

	/** The texts of the track info dialog that open shows once its reader is done. */
	private static String trackInfo(Activity screen, Runnable open, Callable<android.os.AsyncTask<?, ?, ?>> task)
			throws Exception {
		// Cleared so that getLatestDialog returns the dialog that this open shows.
		ShadowDialog.reset();
		open.run();
		// A null task means no reader was started; otherwise get() waits for its background work
		// before handOn delivers the result.
		if (task.call() != null) {
			task.call().get();
		}
		handOn();
		String texts = texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), new StringBuilder());
		// Robolectric prepares a managed dialog only when it creates it, so it is made afresh.
		screen.removeDialog(2);
		return texts;
	}

	/**
	 * The row, cached and playing, offers Pause and Stop in its cache groups; after Stop from the
	 * options menu it offers Play, as a cached row that is not playing.
	 */
	static void stopLeavesACachedRowOfferingPlay(Activity screen, int row) throws InterruptedException {
		// Polls until the cached, playing row shows the expected groups, and returns the last
		// groups seen so that a mismatch shows what was found.
		assertEquals("16 17 18 19", cacheGroupsOnceSynced(screen, row, "16 17 18 19"));
		android.view.Menu menu = ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.stop));
		handOn();
		assertTrue(audioService.isStopped());
		assertEquals("14 18 19", cacheGroupsOnceSynced(screen, row, "14 18 19"));
	}

	/** The row's context menu groups from 11 to 19, once they are the expected ones or time is up. */
	private static String cacheGroupsOnceSynced(Activity screen, int row, String expected) throws InterruptedException {
		String groups = "";
		// Up to 500 rounds of handOn and a 10 ms sleep, about 5 seconds, because the cache state
		// reaches the menu asynchronously; groups below 11 are ignored.
		for (int i = 0; (i < 500) && !groups.equals(expected); i++) {
			handOn();
			Thread.sleep(10);
			android.view.Menu menu = rowMenu(screen, row);
			StringBuilder found = new StringBuilder();
			for (int j = 0; j < menu.size(); j++) {
				if (menu.getItem(j).getGroupId() >= 11) {
					found.append((found.length() > 0) ? " " : "").append(menu.getItem(j).getGroupId());
				}
			}
			groups = found.toString();
		}
		return groups;
	}

	/**
	 * Rotated while the first row's track info is being read and nothing plays, with a launch
	 * intent that asks to play the first track: the screen reads and shows the info once its
	 * playlist has loaded again, and plays nothing.
	 */
	static void rotationGoesOnReadingTrackInfoAndPlaysNothing(ActivityController<? extends Activity> controller) {
		// The paused executor holds the AsyncTask read until runAll, so the rotation happens while
		// the read is still pending.
		org.robolectric.android.util.concurrent.PausedExecutorService reader = new org.robolectric.android.util.concurrent.PausedExecutorService();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(reader);
		// The launch intent now asks to play track 0, and the test checks that the recreated
		// screen still plays nothing.
		controller.get().getIntent().putExtra("AutoPlayTrack", 0);
		android.view.Menu menu = rowMenu(controller.get(), 0);
		for (int i = 0; i < menu.size(); i++) {
			// Selects the row's group 6 items, which start the track info read.
			if (menu.getItem(i).getGroupId() == 6) {
				controller.get().onContextItemSelected(menu.getItem(i));
			}
		}
		controller.recreate();
		// Android shows the saved progress dialog again at once; Robolectric restores no dialog.
		controller.get().showDialog(3);
		handOn();
		// The pending read runs only now, after the rotation, and handOn delivers its result to
		// the recreated screen.
		reader.runAll();
		handOn();
		assertEquals("One", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
		assertTrue(audioService.isStopped());
	}

	/** The context menu of the row, laid out in a tall list so that every row has a view. */
	static android.view.Menu rowMenu(Activity screen, int row) {
		// An internal ContextMenuBuilder collects the items that the row's view adds when its
		// context menu is created.
		com.android.internal.view.menu.ContextMenuBuilder menu = new com.android.internal.view.menu.ContextMenuBuilder(screen);
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// A 480 by 2000 layout gives every row a holder, so findViewHolderForAdapterPosition does
		// not return null for the requested row.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 2000);
		recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		return menu;
	}

	private static void click(Activity screen, int id) {
		// Every control click is followed by handOn, so the resulting service intent has been
		// handled before the caller checks the service.
		screen.findViewById(id).performClick();
		handOn();
	}
}
