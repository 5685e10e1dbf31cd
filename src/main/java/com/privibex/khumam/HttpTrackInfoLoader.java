/*
 * Fetches and parses the server's status page in TrackInfoTask's background step and returns the
 * fields as an IcecastMetadata. It never throws: every failure becomes none().
 */
package com.privibex.khumam;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from the 7.html page of its server, e.g. for
 * http://host:8000/live the page http://host:8000/7.html, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,streamTitle".
 * A failed request or a page in another form gives none().
 */
final class HttpTrackInfoLoader extends TrackInfoTask<String> {

	HttpTrackInfoLoader(TrackInfoReceiver receiver) {
		super(receiver);
	}

	@Override
	protected IcecastMetadata doInBackground(String... params) {
		try {
			// The absolute path replaces the stream's path and any query, keeping the scheme, host
			// and port.
			HttpURLConnection connection =
					(HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
			// The status page is served to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				// With \\A as delimiter, next() returns the whole body; an empty body throws,
				// which ends in none().
				String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				// The title may itself hold commas, so the split stops at the seventh field.
				String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
				IcecastMetadata md = new IcecastMetadata();
				md.currentListeners = Integer.parseInt(fields[0].trim());
				md.status = Integer.parseInt(fields[1].trim());
				md.peakListeners = Integer.parseInt(fields[2].trim());
				md.maxListeners = Integer.parseInt(fields[3].trim());
				md.uniqueListeners = Integer.parseInt(fields[4].trim());
				md.bitrate = Integer.parseInt(fields[5].trim());
				md.streamTitle = fields[6];
				return md;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return IcecastMetadata.none();
		}
	}
}
