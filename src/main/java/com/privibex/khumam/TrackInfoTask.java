/*
 * Subclasses fix the Params type and implement doInBackground, as StreamMetadataTask does by
 * calling the static readTags. AsyncTask passes that result to onPostExecute on the main thread,
 * which forwards it to the receiver given at construction. onPostExecute is final, so no subclass
 * can drop the forward.
 */
package com.privibex.khumam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a track's metadata off the main thread and hands it to the receiver on the main thread.
 * A cancelled task hands over nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, IcecastMetadata> {

	interface TrackInfoReceiver {
		void onTrackInfoReceived(IcecastMetadata metadata);
	}

	private final TrackInfoReceiver receiver;

	TrackInfoTask(TrackInfoReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	protected final void onPostExecute(IcecastMetadata metadata) {
		receiver.onTrackInfoReceived(metadata);
	}

	/**
	 * The title, bitrate, artist, album and year tags of an asset or a URL. A file that has no title or cannot be read
	 * gives none(); a readable file counts as online.
	 */
	static IcecastMetadata readTags(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) source;
				// An asset is read only within its offset and length inside the file descriptor it
				// shares.
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else {
				// Any non-descriptor source must be a String; anything else fails the cast, and
				// the ClassCastException is caught below as none().
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if ((title == null) || (title.length() == 0)) {
				return IcecastMetadata.none();
			}
			IcecastMetadata md = new IcecastMetadata();
			md.streamTitle = title;
			md.status = 1;
			md.trackInfo = new TrackInfo();
			md.trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			md.trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			md.trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (bitrate != null) {
				// The retriever gives bits per second, so "128000" becomes 128 kbps. A non-numeric
				// value throws NumberFormatException, caught below as none().
				md.bitrate = Integer.parseInt(bitrate) / 1000;
			}
			return md;
		} catch (RuntimeException e) {
			return IcecastMetadata.none();
		} finally {
			try {
				// release can throw; that is swallowed so it cannot replace the value already
				// being returned.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
