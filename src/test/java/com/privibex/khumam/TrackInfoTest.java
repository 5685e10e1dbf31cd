/*
 * Tests the two track-info loaders. LocalTrackInfoLoader must read tags from a bundled asset
 * through Robolectric's shadow metadata retriever. HttpTrackInfoLoader must turn a failed or
 * malformed Icecast status page into IcecastMetadata.none(). Both loaders run as tasks that report
 * through a callback, so each test waits on get() and then idles the main looper before it reads
 * received.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private IcecastMetadata received;

	/**
	 * Starts a new server that answers only /7.html, with the given status and page. Any other
	 * path, including the returned /live URL, gets HttpServer's own 404. The server is kept in a
	 * field so that stop can shut it down.
	 */
	private String serve(final int code, final String page) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	@After
	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	private IcecastMetadata load(String url) throws Exception {
		received = null;
		HttpTrackInfoLoader loader = new HttpTrackInfoLoader(md -> received = md);
		// get() waits only for the background work. The callback that sets received runs on the
		// main looper, which the idle below drains.
		loader.execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
		return received;
	}

	@Test
	public void bundledAssetTagsAreRead() throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio592154/one.wav");
		// The shadow matches metadata by data source, so the source is built from the same
		// descriptor, offset and length that the loader is given.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		new LocalTrackInfoLoader(md -> received = md).execute(afd).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tagged", received.getStreamTitle());
		// The tag value 128000 must come back as 128, so the loader divides the bitrate by 1000.
		assertEquals(128, received.bitrate);
		assertEquals("Someone", received.trackInfo.artist);
	}

	@Test
	public void failedOrMalformedStatusPageGivesNone() throws Exception {
		assertSame(IcecastMetadata.none(), load(serve(404, "Not found")));
		// Stops the first server before serve replaces the field with a second one.
		stop();
		assertSame(IcecastMetadata.none(), load(serve(200, "<html><body>3,1,9</body></html>")));
	}
}
