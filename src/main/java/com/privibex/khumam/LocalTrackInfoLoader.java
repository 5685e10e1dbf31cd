/*
 * Hands the descriptor to the inherited readTags and closes it in every case, even when readTags
 * throws; a failing close is ignored.
 */
package com.privibex.khumam;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset.
 */
final class LocalTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

	LocalTrackInfoLoader(TrackInfoReceiver receiver) {
		super(receiver);
	}

	@Override
	protected IcecastMetadata doInBackground(AssetFileDescriptor... params) {
		try {
			return readTags(params[0]);
		} finally {
			try {
				params[0].close();
			} catch (IOException e) {
			}
		}
	}
}
