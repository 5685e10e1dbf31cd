/*
 * Parcelable track record holding a URI, text fields and a TrackType. Its predicates on the URI
 * tell assets, web addresses and same-track matches apart. Parcelling writes every field as one
 * string array in a fixed order, and createFromParcel reads it back by index.
 */
package com.privibex.khumam;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. A uri with no scheme and no leading slash names a bundled asset,
 * relative to the playlist folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * The strings of the AudioNNNNNN_track_types arrays, in any case: "audio" is a file, "stream"
	 * a live stream and "playlist" a playlist file (.m3u or .pls) that stands for its tracks.
	 */
	enum TrackType {
		AUDIO, STREAM, PLAYLIST;

		boolean isLiveStream() {
			return this == STREAM;
		}

		static TrackType of(String type) {
			// Trims and upper-cases with Locale.US, so " Stream " gives STREAM; any other word
			// throws IllegalArgumentException.
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	String uri;
	String title;
	String description;
	/**
	 * artist, album and year stay null until set, because the constructor does not take them.
	 */
	String artist;
	String album;
	String year;
	TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * A new item that is the same track as no real one; it stands for "no current track".
	 */
	static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.AUDIO);
	}

	boolean isAsset() {
		return (uri.indexOf(':') < 0) && !uri.startsWith("/");
	}

	boolean isDownloadable() {
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Only a web address is worth sharing.
	 */
	boolean isShareable() {
		return isDownloadable();
	}

	boolean isSameTrack(AudioItem other) {
		// Only uri and title are compared, and TextUtils.equals treats two nulls as equal.
		return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	static boolean areSameTracks(AudioItem a, AudioItem b) {
		// a == b also covers both being null; a null a with a non-null b gives false.
		return (a == b) || ((a != null) && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The index order here must match createFromParcel, and a null trackType throws.
		out.writeStringArray(new String[] {uri, title, description, artist, album, year, trackType.name()});
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			AudioItem item = new AudioItem(s[0], s[1], s[2], TrackType.valueOf(s[6]));
			item.artist = s[3];
			item.album = s[4];
			item.year = s[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
