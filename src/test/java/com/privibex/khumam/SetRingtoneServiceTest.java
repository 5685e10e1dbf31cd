/*
 * Runs SetRingtoneService's intent handler against a local HTTP server and checks which broadcasts
 * it sends and which default sound it leaves. Each setSound call builds the service, calls
 * onHandleIntent directly on the test thread and then drains the main looper, so the receiver
 * registered on LocalBroadcastManager has recorded that call's action before the next call starts.
 * A missing file must give ERROR and leave the alarm unset. A served file must become the
 * notification sound, and a file entered in the audio cache must become the ringtone after the
 * server has stopped.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> actions = new ArrayList<>();

	private void setSound(String url, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra("com.privibex.khumam.SetRingtoneService.AUDIO_ITEM",
						new AudioItem(url, "Tone", "", AudioItem.TrackType.AUDIO))
				.putExtra("com.privibex.khumam.SetRingtoneService.AUDIO_FOLDER", "")
				.putExtra("com.privibex.khumam.SetRingtoneService.RINGTONE_TYPE", type);
		// create() runs the service's onCreate first. onHandleIntent is then called synchronously
		// rather than through startService, so the handler's work ends before the call returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
		// this idle the actions list would still be empty at the assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void remoteTrackBecomesTheDefaultSoundOrAnErrorIsSent() throws Exception {
		final byte[] data = {1, 2, 3, 4};
		// Port 0 lets the system pick a free port, which base later reads back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/tone.ogg");
			// Only /tone.ogg is found. A -1 length tells HttpServer there is no body, which is why
			// the 404 branch writes an empty array.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? data.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? data : new byte[0]);
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter("com.privibex.khumam.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.privibex.khumam.SetRingtoneService.ERROR");
		// Every category an intent carries must appear in the filter, so this lets broadcasts
		// tagged with the default category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cuts off the 39-character "com.privibex.khumam.SetRingtoneService." prefix,
				// leaving ERROR or RINGTONE_SET.
				actions.add(intent.getAction().substring(39));
			}
		}, filter);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			setSound(base + "/missing.ogg", RingtoneManager.TYPE_ALARM);
			setSound(base + "/tone.ogg", RingtoneManager.TYPE_NOTIFICATION);
		} finally {
			// The server stops in finally so its port is freed even when a call throws, and from
			// here on the cached case gets no network.
			server.stop(0);
		}
		// A downloaded track is read from the cache, with the server gone.
		AudioCacheMap cache = new AudioCacheMap(null);
		File file = new File(cache.getDirectory(), "cached.ogg");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {5, 6, 7, 8});
		// Maps a URL the server never answered to the local file and flags it. The map is then
		// installed for AudioCacheService and reset to null after the call, so it does not outlive
		// this test.
		cache.setPath(base + "/cached.ogg", file.getPath());
		cache.setFlag(base + "/cached.ogg", true);
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		setSound(base + "/cached.ogg", RingtoneManager.TYPE_RINGTONE);
		AudioCacheService.putCacheMap("audio_cache.dat", null);

		// One ERROR from the 404 must come first, then two RINGTONE_SET; any other order or an
		// extra broadcast fails here.
		assertEquals(Arrays.asList("ERROR", "RINGTONE_SET", "RINGTONE_SET"), actions);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The cached bytes 5 to 8 differ from the served 1 to 4, so the next check shows that the
		// ringtone came from the cache file.
		assertArrayEquals(data, read(RingtoneManager.TYPE_NOTIFICATION));
		assertArrayEquals(new byte[] {5, 6, 7, 8}, read(RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * Opens the URI set as the default for the type and reads exactly four bytes. readFully throws
	 * EOFException if fewer exist, while a longer file would still pass.
	 */
	private byte[] read(int type) throws Exception {
		byte[] copy = new byte[4];
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		try (DataInputStream in = new DataInputStream(app.getContentResolver().openInputStream(sound))) {
			in.readFully(copy);
		}
		return copy;
	}
}
