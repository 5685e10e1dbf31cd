/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track, its
 * asset folder and the sound type from extras, then builds media store values. It opens the source
 * through open(), copies it into a new media entry and points the chosen default sound at that
 * entry. The result action starts as the error one and changes only after every step has
 * succeeded. So any IOException or RuntimeException along the way ends in the error broadcast.
 */
package com.privibex.khumam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared folder of its sound type, registers it with the media store and
 * makes it the default ringtone, notification or alarm sound. Sends RINGTONE_SET or ERROR
 * locally.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.privibex.khumam.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.privibex.khumam.SetRingtoneService.AUDIO_FOLDER");
		// A missing type falls back to TYPE_RINGTONE, which then picks both the folder and the
		// flags below.
		int type = intent.getIntExtra("com.privibex.khumam.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		// Stays the error action unless the last step is reached.
		String result = "com.privibex.khumam.SetRingtoneService.ERROR";
		try {
			// The file name is the URI's last path segment, so "a/b.mp3" gives "b.mp3". A missing
			// item extra makes item null, and the NullPointerException is caught below as an
			// error.
			String name = Uri.parse(item.uri).getLastPathSegment();
			String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
					(type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS :
					Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// An extension MimeTypeMap does not know gives a null MIME type.
			values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
			// Exactly one of the three flags is true, matching the folder chosen above.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			// The track is opened first, so nothing is registered for a track that cannot be read.
			InputStream in = open(item, folder);
			Uri uri;
			try {
				OutputStream out;
				// From Android 10 the media store makes the file; before, it records the file
				// written here.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = getContentResolver().openOutputStream(uri);
				} else {
					File dir = Environment.getExternalStoragePublicDirectory(dirName);
					// The mkdirs result is not checked; if the folder cannot be made, the
					// FileOutputStream below throws and the error broadcast goes out.
					dir.mkdirs();
					File file = new File(dir, name);
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					// A row left for the same file would make the insert fail, so it goes first.
					Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
					getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
					uri = getContentResolver().insert(table, values);
					out = new FileOutputStream(file);
				}
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read stops returning bytes.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					// Both closes sit in finally blocks, so a failed copy still releases the
					// output and then the input stream.
					out.close();
				}
			} finally {
				in.close();
			}
			// Reached only after the whole copy; the default points at the media store URI, not a
			// file path.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "com.privibex.khumam.SetRingtoneService.RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		// An intent's categories must all appear in a receiver's filter, so listeners register
		// with CATEGORY_DEFAULT, as the tests do.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * An asset is read from the playlist folder, a downloaded track from the cache, any other
	 * track from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Folder "songs" and uri "one.wav" give "songs/one.wav"; a null or empty folder opens
			// the uri alone.
			return getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		// A null map, an entry not marked cached, or a cached file that has since gone all fall
		// through to the network.
		if ((cache != null) && cache.getItem(item.uri).cached) {
			File file = new File(cache.getPath(item.uri));
			if (file.exists()) {
				return new FileInputStream(file);
			}
		}
		// A URI that URL cannot parse throws MalformedURLException, an IOException, which the
		// caller reports as an error.
		return new URL(item.uri).openStream();
	}
}
