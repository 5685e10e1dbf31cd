/*
 * Tests Playlist, its builder and PlaylistFile without any screen: shuffle coverage and saving the
 * shuffle order, next and previous under each repeat mode, and the equality checks. These include
 * how AudioService's static playlistLoaded and playlistExpanded hooks decide whether to take a
 * list. The last test serves .m3u and .pls bodies from a local HTTP server, so the builder's
 * expansion and its cancel during a fetch run against real requests.
 */
package com.privibex.khumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static Playlist.PlaylistBuilder tracks(String id, String... files) {
		// Each file name also serves as the track's title and description; names ending in .m3u or
		// .pls get the "playlist" type, which the builder expands, and everything else gets
		// "audio".
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			types[i] = files[i].endsWith(".m3u") || files[i].endsWith(".pls") ? "playlist" : "audio";
		}
		return new Playlist.PlaylistBuilder(id, "t").addTracks(files, files, files, types);
	}

	@Test
	public void shuffleOrderVisitsEachTrackOnceAndIsSaved() throws Exception {
		Playlist playlist = tracks("p", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9").build();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		Set<Integer> seen = new HashSet<Integer>();
		// With repeat OFF, next returns false once the shuffle order is used up, which ends the
		// loop; ten distinct indices mean every track was visited.
		while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
			seen.add(playlist.getCurrentTrackIndex());
		}
		assertEquals(10, seen.size());
		new Playlist.PlaylistFile(playlist).write(context, "p.json");
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(context, "p.json");
		Playlist saved = file.toPlaylist(context);
		// The written file keeps both the shuffle order and the current track; a fresh shuffle of
		// ten tracks then gives a different order.
		assertTrue(saved.hasSameShuffleOrder(playlist));
		assertEquals(playlist.getCurrentTrackIndex(), saved.getCurrentTrackIndex());
		saved.shuffle();
		assertFalse(saved.hasSameShuffleOrder(playlist));
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist playlist = tracks("p", "a", "b", "c").build();
		playlist.setCurrentTrack(2);
		// At the last track with repeat OFF, a manual next fails and leaves the index at 2.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentTrackIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the track on completion, but a manual next still advances and wraps
		// from 2 to 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentTrackIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentTrackIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS lets previous wrap from 0 to the last index, 2; with OFF, previous at 0
		// fails.
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentTrackIndex());
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentTrack(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentTrackIndex());
	}

	@Test
	public void equalityIgnoresOnlyTheCurrentTrack() {
		Playlist a = tracks("p", "a", "b").build();
		Playlist b = tracks("p", "a", "b").build();
		b.setCurrentTrack(1);
		// Equal except for the current index, so equalsApartFromCurrentTrackIndex holds while
		// isEquivalent does not; a different track, a different id or null fails both.
		assertTrue(a.equalsApartFromCurrentTrackIndex(b));
		assertFalse(a.isEquivalent(b));
		assertFalse(a.equalsApartFromCurrentTrackIndex(tracks("p", "a", "c").build()));
		assertFalse(a.equalsApartFromCurrentTrackIndex(tracks("q", "a", "b").build()));
		assertFalse(a.equalsApartFromCurrentTrackIndex(null));
		// A running AudioService takes an equal playlist and keeps its current track.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// The field is set directly, standing for a list already in play with track 1 current.
		service.playlist = b;
		// The equal loaded list replaces the held one and takes over its current track index, 1.
		AudioService.playlistLoaded(a);
		assertSame(a, service.playlist);
		assertEquals(1, a.getCurrentTrackIndex());
		// It takes an expanded list of the same id, and no other.
		Playlist expanded = tracks("p", "a").build();
		// An expanded list with the same id "p" replaces the held one even though its tracks
		// differ; one with id "q" is ignored.
		AudioService.playlistExpanded(expanded);
		assertSame(expanded, service.playlist);
		AudioService.playlistExpanded(tracks("q", "a").build());
		assertSame(expanded, service.playlist);
	}

	@Test
	public void playlistFilesServedLocallyAreExpandedAndCancelStopsTheBuild() throws Exception {
		// An array cell, so that the handler can reach the builder that is created later in the
		// test.
		final Playlist.PlaylistBuilder[] cancelling = new Playlist.PlaylistBuilder[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				// Paths ending in .m3u get an M3U body with an EXTINF title, a relative entry and
				// an absolute one; every other path gets a one-entry PLS body.
				String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:12,Song A\na.mp3\nhttp://127.0.0.1/b.mp3\n"
						: "[playlist]\nFile1=c.mp3\nTitle1=Song C\nNumberOfEntries=1\n";
				// A request under /cancel cancels the builder while it is still fetching that very
				// list.
				if (path.startsWith("/cancel") && (cancelling[0] != null)) {
					cancelling[0].cancel();
				}
				byte[] bytes = body.getBytes("UTF-8");
				// Paths under /missing answer 404, which makes build return null.
				exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// Three tracks become four: list.m3u gives two, x.wav stays as it is, and radio.pls
			// gives one. Relative entries resolve against the list's URL, while absolute ones are
			// kept unchanged.
			Playlist playlist = tracks("p", base + "list.m3u", "x.wav", base + "radio.pls").build();
			assertEquals(4, playlist.size());
			assertEquals(base + "a.mp3", playlist.getUri(0));
			assertEquals("Song A", playlist.getItem(0).title);
			assertEquals("http://127.0.0.1/b.mp3", playlist.getUri(1));
			assertEquals(base + "c.mp3", playlist.getUri(3));
			assertEquals("Song C", playlist.getItem(3).title);
			assertNull(tracks("p", base + "missing.m3u").build());

			cancelling[0] = new Playlist.PlaylistBuilder("p", "t");
			cancelling[0].addTracks(new String[] {base + "cancel.m3u", "x.wav"}, new String[] {"", ""},
					new String[] {"", ""}, new String[] {"playlist", "audio"});
			// The cancel raised during the first fetch stops the whole build, so even the plain
			// x.wav after it is missing and the built list is empty.
			assertTrue(cancelling[0].isCancelled());
			assertEquals(0, cancelling[0].build().size());
		} finally {
			server.stop(0);
		}
	}
}
