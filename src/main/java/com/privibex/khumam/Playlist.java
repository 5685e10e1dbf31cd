/*
 * PlaylistBuilder builds a track list from resource arrays and expands .m3u and .pls entries into
 * tracks. next and previous then step through the list in either index order or shuffled order.
 * PlaylistFile saves a Playlist as JSON in the app's private files and reads it back into a new
 * instance. The static appContext is shared state: the builder's context constructor and
 * PlaylistFile.read set it, and expand uses it to open assets. One of them therefore has to run
 * before a builder made from an id and title expands an asset playlist.
 */
package com.privibex.khumam;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of a screen with the current track, the repeat and shuffle modes and the shuffle
 * order. The id names the asset folder: "Audio592154/playlist_1" plays assets in "Audio592154".
 */
public class Playlist {

	enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum ExpandMode { AUTOMATIC }

	/**
	 * MANUAL is the next button; COMPLETED is the end of a track, which repeats it under ONE_TRACK.
	 */
	enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * The last application context seen, for reading the assets of playlist entries that a
	 * builder made without a context expands.
	 */
	private static Context appContext;

	/**
	 * The id also sets the asset folder: build and folderOf take everything before its last slash.
	 */
	String id;
	String title;
	String description;
	String imageUrl;
	String author;
	String options;
	/**
	 * Empty means the asset root.
	 */
	String folder = "";
	String ownerClassName;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Track indices in shuffled play order; used while shuffleMode is SHUFFLE. */
	private int[] order = new int[0];
	/**
	 * -1 means no current track; only PlaylistFile.read can store a value outside the item range,
	 * and getItem then returns null.
	 */
	private int currentTrackIndex = -1;

	/**
	 * True when a track's type is a playlist file, so the list must be expanded by its playlist
	 * manager before it can be shown.
	 */
	static boolean needsExpansion(Context context, int typesRes, int filesRes) {
		// Only the types array is looked at, and the first playlist type found ends the scan.
		for (String type : context.getResources().getStringArray(typesRes)) {
			if (AudioItem.TrackType.of(type) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Playlists share no state that could need bringing up to date, so there is nothing to check.
	 */
	static void checkState() {
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	int getCurrentTrackIndex() {
		return currentTrackIndex;
	}

	AudioItem getCurrentItem() {
		return getItem(currentTrackIndex);
	}

	boolean isCurrentTrack(int index) {
		return isValidIndex(index) && (index == currentTrackIndex);
	}

	void setCurrentTrack(int index) {
		// An out-of-range index is ignored and the current track stays as it was.
		if (isValidIndex(index)) {
			currentTrackIndex = index;
		}
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals is null-safe, so a null uri matches an item whose uri is null;
			// indexOf compares with isSameTrack instead.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Same id and same tracks in the same order.
	 */
	boolean equalsApartFromCurrentTrackIndex(Playlist other) {
		// TextUtils.equals treats two null ids as equal; modes and shuffle order are not compared.
		if ((other == null) || !TextUtils.equals(id, other.id) || (other.items.size() != items.size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameTrack(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	boolean isEquivalent(Playlist other) {
		return (other == this) || (equalsApartFromCurrentTrackIndex(other) && (other.currentTrackIndex == currentTrackIndex));
	}

	boolean hasSameShuffleOrder(Playlist other) {
		// Compared element by element, so two orders match only with the same length and the same
		// indices.
		return (other != null) && Arrays.equals(order, other.order);
	}

	/**
	 * Draws a new shuffle order.
	 */
	void shuffle() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			list.add(i);
		}
		// Every index appears exactly once; e.g. three items may give [2, 0, 1]. The order is
		// sized for the items present now.
		Collections.shuffle(list);
		order = new int[list.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = list.get(i);
		}
	}

	/**
	 * Moves to the next track in play order. Past the last one it wraps around unless repeat is
	 * OFF, and then it returns false and stays.
	 */
	boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// Under ONE_TRACK a finished track stays current and true is returned, so the same track
		// plays again. A MANUAL advance still moves on, and wraps because repeat is not OFF.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentTrackIndex)) {
			return true;
		}
		// With no current track position() is -1, so play starts at the first track in play order.
		// E.g. with order [2, 0, 1] and current track 0, position 1 becomes 2, and track order[2]
		// = 1 is next.
		int position = position() + 1;
		if (position >= items.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentTrackIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping around as next does.
	 */
	boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		// With no current track this is -2, so OFF returns false and the other repeat modes jump
		// to the last track in play order.
		int position = position() - 1;
		if (position < 0) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = items.size() - 1;
		}
		currentTrackIndex = trackAt(position);
		return true;
	}

	private boolean isShuffled() {
		// An order whose length no longer fits the items is not used, and play falls back to index
		// order; this also covers a saved file whose order and tracks differ in length.
		return (shuffleMode == ShuffleMode.SHUFFLE) && (order.length == items.size());
	}

	/** The place of the current track in play order; -1 when there is none. */
	private int position() {
		if (isShuffled()) {
			for (int i = 0; i < order.length; i++) {
				if (order[i] == currentTrackIndex) {
					return i;
				}
			}
			return -1;
		}
		return currentTrackIndex;
	}

	private int trackAt(int position) {
		// Expects a position from 0 to size - 1, which next and previous ensure.
		return isShuffled() ? order[position] : position;
	}

	/**
	 * Collects the tracks of a playlist. addTracks may run on a worker thread while cancel is
	 * called from another; it then stops between entries and between lines of a playlist file.
	 */
	static class PlaylistBuilder {
		/** The id of the playlist. */
		String name;
		String title;
		String description;
		String imageUrl;
		String author;
		String options;
		String ownerClassName;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile, so a cancel from another thread is seen by the loops in addTracks and expand.
		 */
		private volatile PlaylistFile.FileTaskState state = PlaylistFile.FileTaskState.PENDING;

		PlaylistBuilder(Context context) {
			// Leaves name null, so the folder is empty and assets are opened from the root.
			appContext = context.getApplicationContext();
		}

		PlaylistBuilder(String id, String title) {
			this.name = id;
			this.title = title;
		}

		boolean isPending() {
			return state == PlaylistFile.FileTaskState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFile.FileTaskState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFile.FileTaskState.CANCELLED;
		}

		void cancel() {
			// Called before addTracks, this makes addTracks return at once. Called during it, the
			// loops stop and the state stays CANCELLED, and build still returns a playlist with
			// the tracks collected so far.
			state = PlaylistFile.FileTaskState.CANCELLED;
		}

		PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			// The four arrays are read in parallel by index, so titles, descriptions and types
			// must be at least as long as files.
			return addTracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types));
		}

		/**
		 * An entry of type "playlist" is replaced by the tracks of its file. A file that cannot
		 * be read fails the build.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = PlaylistFile.FileTaskState.RUNNING;
			try {
				for (int i = 0; (i < files.length) && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						// The playlist entry's own title is dropped, and its description is given
						// to each track of the file.
						expand(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
				if (!isCancelled()) {
					state = PlaylistFile.FileTaskState.DONE;
				}
			} catch (IOException e) {
				// Tracks added before the failure stay in items, but build then returns null.
				e.printStackTrace();
				state = PlaylistFile.FileTaskState.FAILED;
			}
			return this;
		}

		/**
		 * Reads an .m3u (#EXTINF titles) or .pls ([playlist], FileN and TitleN) file, a bundled
		 * asset or a URL. Relative entries are resolved against the playlist file.
		 */
		private void expand(String file, String description) throws IOException {
			InputStream in;
			// Any string with a scheme separator is fetched over the network, and anything else is
			// an asset; e.g. name "Audio592154/playlist_1" and file "list.m3u" open
			// "Audio592154/list.m3u".
			if (file.contains("://")) {
				URLConnection connection = new URL(file).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			} else {
				String folder = folderOf(name);
				in = appContext.getAssets().open(folder.isEmpty() ? file : folder + "/" + file);
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				boolean pls = false;
				String title = null;
				AudioItem last = null;
				String line;
				while (((line = reader.readLine()) != null) && !isCancelled()) {
					line = line.trim();
					// Keys match case-insensitively, while values are cut from the original line
					// and keep their case.
					String key = line.toLowerCase(Locale.US);
					String uri = null;
					if (key.equals("[playlist]")) {
						// From the [playlist] line on, every later line is read in .pls form.
						pls = true;
					} else if (pls) {
						if (key.startsWith("file")) {
							// E.g. "File1=a.mp3" gives "a.mp3"; the number after File is not
							// checked.
							uri = line.substring(line.indexOf('=') + 1);
						} else if (key.startsWith("title") && (last != null)) {
							// A TitleN line renames the track added last, so it has to follow its
							// FileN line.
							last.title = line.substring(line.indexOf('=') + 1);
						}
					} else if (key.startsWith("#extinf:")) {
						// E.g. "#EXTINF:123,Artist - Song" gives "Artist - Song", which is kept
						// for the next track line only.
						title = line.substring(line.indexOf(',') + 1);
					} else if ((line.length() > 0) && !line.startsWith("#")) {
						uri = line;
					}
					if (uri != null) {
						// E.g. "a.mp3" in a list at ".../dir/list.m3u" resolves to
						// ".../dir/a.mp3"; an absolute entry stays as it is, and a malformed one
						// throws IllegalArgumentException.
						uri = URI.create(file).resolve(uri).toString();
						last = new AudioItem(uri, (title != null) ? title : uri, description, AudioItem.TrackType.AUDIO);
						items.add(last);
						title = null;
					}
				}
			} catch (IllegalArgumentException e) {
				// URI syntax errors become an IOException, so addTracks marks the build FAILED.
				throw new IOException(e);
			} finally {
				reader.close();
			}
		}

		/**
		 * Null when a playlist file could not be read.
		 */
		Playlist build() {
			// A cancelled or still running state does not stop the build; only FAILED does.
			if (state == PlaylistFile.FileTaskState.FAILED) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = name;
			playlist.title = title;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.options = options;
			playlist.folder = folderOf(name);
			playlist.ownerClassName = ownerClassName;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			// A shuffle order is drawn even in SEQUENTIAL mode, so it is ready if shuffle is
			// turned on later; the current track stays -1.
			playlist.shuffle();
			return playlist;
		}
	}

	private static String folderOf(String id) {
		// E.g. "Audio592154/playlist_1" gives "Audio592154" and "a/b/c" gives "a/b"; no slash, or
		// a slash only at index 0, gives an empty folder.
		return ((id != null) && (id.lastIndexOf('/') > 0)) ? id.substring(0, id.lastIndexOf('/')) : "";
	}

	/**
	 * A playlist saved as JSON in the app's files, with its tracks, current track, modes, shuffle
	 * order and the time it was written.
	 */
	static class PlaylistFile {

		enum FileTaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from the main thread while a task runs. */
		volatile FileTaskState state = FileTaskState.PENDING;
		/** Milliseconds since the epoch; set by write and read. */
		long timestamp;
		/**
		 * This is null after the no-argument constructor until read succeeds; toPlaylist returns
		 * this same instance.
		 */
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == FileTaskState.PENDING;
		}

		boolean isRunning() {
			return state == FileTaskState.RUNNING;
		}

		boolean isCancelled() {
			return state == FileTaskState.CANCELLED;
		}

		boolean isFailed() {
			return state == FileTaskState.FAILED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it cannot
		 * be read or parsed.
		 */
		void read(Context context, String name) throws IOException {
			// Set before the cancel check, so even a cancelled read updates the shared context.
			appContext = context.getApplicationContext();
			if (isCancelled()) {
				return;
			}
			state = FileTaskState.RUNNING;
			InputStream in = context.openFileInput(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the file, which ends the loop; a cancel ends it
				// early, and the method then returns with the playlist untouched.
				for (int n; ((n = in.read(buffer)) > 0) && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist p = new Playlist();
				// Fields stored as null are absent from the file, since JSONObject.put with a null
				// value removes the key, so optString falls back to null for them.
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.imageUrl = json.optString("imageUrl", null);
				p.author = json.optString("author", null);
				p.options = json.optString("options", null);
				// An unknown enum name throws IllegalArgumentException, which, like a missing key,
				// marks the read FAILED.
				p.folder = json.getString("folder");
				p.ownerClassName = json.optString("ownerClassName", null);
				p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("tracks");
				JSONArray order = json.getJSONArray("order");
				// The order keeps its stored length even if that differs from the track count;
				// isShuffled then ignores it.
				p.order = new int[order.length()];
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					p.items.add(new AudioItem(t.getString("uri"), t.getString("title"),
							t.getString("description"), AudioItem.TrackType.valueOf(t.getString("type"))));
				}
				for (int i = 0; i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}
				// Taken as stored; getItem and isCurrentTrack treat an out-of-range value as no
				// track.
				p.currentTrackIndex = json.getInt("currentTrackIndex");
				timestamp = json.getLong("timestamp");
				playlist = p;
				state = FileTaskState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = FileTaskState.FAILED;
				throw new IOException(e);
			}
		}

		void write(Context context, String name) throws IOException {
			state = FileTaskState.RUNNING;
			// Taken before serialising, so the field and the saved timestamp agree.
			timestamp = System.currentTimeMillis();
			// Needs a playlist from the one-argument constructor or from a finished read.
			Playlist p = playlist;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.trackType.name()));
				}
				JSONArray order = new JSONArray();
				for (int i : p.order) {
					order.put(i);
				}
				JSONObject json = new JSONObject().put("id", p.id).put("title", p.title)
						.put("description", p.description).put("imageUrl", p.imageUrl)
						.put("author", p.author).put("options", p.options).put("folder", p.folder)
						.put("ownerClassName", p.ownerClassName).put("expandMode", p.expandMode.name())
						.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
						.put("currentTrackIndex", p.currentTrackIndex).put("order", order)
						.put("tracks", tracks).put("timestamp", timestamp);
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = FileTaskState.DONE;
			} catch (JSONException e) {
				state = FileTaskState.FAILED;
				throw new IOException(e);
			}
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}
	}
}
