/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving a playlist to a file. Each job records
 * its progress as a PlaylistStatus, both in a field and in a private SharedPreferences entry under
 * "STATUS", so other components can poll it through the static readStatus helpers. Results go out
 * as local broadcasts whose actions start with ACTION_PREFIX. A loaded or expanded playlist is put
 * in a static holder before its broadcast is sent, so receivers can fetch it with
 * getCurrentPlaylist. A CANCEL request is caught in onStartCommand on the main thread, which flags
 * the running file task and builder so the worker can report a cancelled status.
 */
package com.privibex.khumam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592157_PlaylistManager extends IntentService {
	/**
	 * Action names and the preferences file name are both built from this prefix; the preferences
	 * name drops its final dot.
	 */
	public static final String ACTION_PREFIX =
			"com.privibex.khumam.Audio592157.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String EXTRA_PARAM_FILENAME =
			"com.privibex.khumam.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
			"com.privibex.khumam.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a LOAD intent carries no max-age extra.
	 */
	static final long DEFAULT_MAXAGE_MILLISECS = 1000L * 60L * 60L * 24L; // 24 hours

	/**
	 * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the file task of the current load or save, so a cancel request or onDestroy can mark
	 * it CANCELLED.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Holds the builder of the current expand, so a cancel request or onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistBuilder builder;

	public Audio592157_PlaylistManager() {
		super("Audio592157_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip its age check, so the file is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio592157_PlaylistManager.ACTION_LOAD, null, context,
				Audio592157_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN when no entry exists; the
	 * preferences name is ACTION_PREFIX without its trailing dot, matching setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				Audio592157_PlaylistManager.ACTION_PREFIX.substring(0,
						Audio592157_PlaylistManager.ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	public static String getActionPrefix() { return Audio592157_PlaylistManager.ACTION_PREFIX; }

	/**
	 * Set before the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast goes out, so a receiver
	 * reading it sees the playlist that broadcast announces.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return Audio592157_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio592157_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * These checks read the persisted status rather than the field, so callers outside the service
	 * can use them.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Called when the service is created
	@Override
	public void onCreate() {
		super.onCreate();

		// Needed before any job runs, because every result and error is sent through this
		// broadcaster.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Called when the service is destroyed
	@Override
	public void onDestroy() {
		// During a save the file task is left alone so the write can finish; otherwise a pending
		// or running load is marked cancelled, and a pending or running builder is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null) {
			if (this.playlistFile.isRunning() || this.playlistFile.isPending()) {
				this.playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
			}
		}
		if (this.builder != null) {
			if (this.builder.isRunning() || this.builder.isPending()) {
				this.builder.cancel();
			}
		}
		super.onDestroy();
	}

	// Called when a service request is passed to the service
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time in arrival order;
		// the do/while(false) lets each branch exit with break.
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			String playlistId = null;

			do { // once
				if (ACTION_LOAD.equals(action)) {
					this.setStatus(PlaylistStatus.LOADING);

					filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);

					// A missing extra gives the 24-hour default, while createLoadIntent passes 0,
					// which turns the age check off.
					long maxAgeMilliseconds = intent.getLongExtra(
							EXTRA_PARAM_MAX_AGE_MILLISECS, DEFAULT_MAXAGE_MILLISECS);

					// A null name produces an ERROR broadcast without a filename extra, because
					// broadcastError adds it only when non-null.
					if (filename == null || "".equals(filename)) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
						this.broadcastError(filename, null);
						break;
					}

					// loadPlaylist returns null for stale, missing, failed or cancelled files and
					// sets the status for each case it detects.
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked before the result is used, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was produced.
					if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
							|| (this.builder != null && this.builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						break;
					}

					if (playlist != null) { // status = FRESH
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// set the static playlist-holder before broadcasting the intent
							Audio592157_PlaylistManager.setCurrentPlaylist(
									playlist);

							broadcastIntent.putExtra(
									EXTRA_PARAM_FILENAME, filename);
							broadcastIntent.putExtra(
									"com.privibex.khumam.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);

							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else { // status != FRESH
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.privibex.khumam.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcastIntent.putExtra(
								EXTRA_PARAM_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}

					break;
				}

				// Builds a new playlist from four parallel string-array resources, keeping the
				// current playlist's id, title, author, options, description and imageUrl.
				if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
					this.setStatus(PlaylistStatus.EXPANDING);

					// initialize necessary data from current playlist
					Playlist current = Audio592157_PlaylistManager.getCurrentPlaylist();
					// Without a current playlist there is nothing to expand, which ends as
					// ERROR_EXPANDING with neither filename nor id.
					if (current != null) {
						playlistId = current.id;

						// Each id must name a string-array resource; getStringArray throws
						// Resources.NotFoundException for an id such as the 0 default.
						int filesResId = intent.getIntExtra(
								"com.privibex.khumam.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra(
								"com.privibex.khumam.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descriptionsResId = intent.getIntExtra(
								"com.privibex.khumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int trackTypesResId = intent.getIntExtra(
								"com.privibex.khumam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						// The assignment inside the condition also keeps the filename for the
						// later save; a null name passes the empty check, and savePlaylist then
						// reports ERROR_SAVING.
						boolean saveAfterExpanding = !"".equals(
								(filename = intent.getStringExtra(EXTRA_PARAM_FILENAME))) &&
								intent.getBooleanExtra(
										"com.privibex.khumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

						Playlist playlist = null;
						do { // once
							if (this.cancelled) {
								this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
								this.broadcastError(null, current.id);
								break;
							}
							if (current == null) {
								break;
							}
							Resources resources = this.getResources();
							if (resources == null) {
								break;
							}
							// Stored in the field before addTracks runs, so a cancel arriving
							// during the build can reach it; the new playlist keeps the current id
							// and title.
							this.builder = new Playlist.PlaylistBuilder(current.id, current.title);
							if (this.builder == null) {
								break;
							}
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// set playlist parameters of expander
							this.builder.author = current.author;
							this.builder.options = current.options;
							this.builder.ownerClassName = current.ownerClassName;
							this.builder.description = current.description;
							this.builder.imageUrl = current.imageUrl;

							playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();

							break;
						} while (false);
						// Checked after the build so that a cancel during addTracks reports
						// CANCELLED_EXPANDING with the playlist id.
						if (this.builder != null && this.builder.isCancelled()) {
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, playlistId);
							break;
						}
						if (playlist != null) {
							// On success the status becomes EXPANDED, AudioService is told, and
							// the holder is updated before PLAYLIST_EXPANDED is broadcast.
							this.setStatus(PlaylistStatus.EXPANDED);

							AudioService.playlistExpanded(playlist);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// set the static playlist-holder before broadcasting the intent
								Audio592157_PlaylistManager.setCurrentPlaylist(
										playlist);

								broadcastIntent.putExtra(
										"com.privibex.khumam.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);

								this.broadcaster.sendBroadcast(broadcastIntent);
							}

							// savePlaylist moves the status on to SAVING, then SAVED or
							// ERROR_SAVING, replacing EXPANDED.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
								break;
							}
						} else if (!this.cancelled) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}

						break;
					} else { // no current expandable playlist
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
						break;
					}
				}

				// Saves whatever the static holder holds; a null playlist or empty name ends as
				// ERROR_SAVING.
				if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
					this.setStatus(PlaylistStatus.SAVING);

					filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
					Playlist playlist = Audio592157_PlaylistManager.getCurrentPlaylist();

					this.savePlaylist(playlist, filename);

					break;
				}

				// The cancel itself was handled in onStartCommand, so nothing is left to do once
				// the intent reaches the worker.
				if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
					break;
				}
			} while (false);
		}
	}

	// Called when the service is started, passes in the intent that started
	// the service and the start ID unique to this start.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent joins the queue, so the cancel reaches the job
		// already running instead of waiting behind it.
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
			}
			if (this.builder != null) {
				this.builder.cancel();
			}
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Example: with max age 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds
	 * the limit, so the status becomes STALE and null is returned. A timestamp in the future gives
	 * a negative age, which is also stale, and a max age of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;

		do { // once
			// Stored in the field before reading, so a cancel request or onDestroy can mark the
			// read cancelled.
			this.playlistFile = new Playlist.PlaylistFile();
			if (this.playlistFile == null) {
				break;
			}

			try {
				// Taken before the read, so time spent reading isn't counted as age.
				long now = System.currentTimeMillis();

				this.playlistFile.read(this, filename); // may throw I/O exception
				if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
					break;
				}
				long ageMilliseconds = now - this.playlistFile.timestamp;
				if (maxAgeMilliseconds > 0L && (ageMilliseconds < 0L ||
						ageMilliseconds > maxAgeMilliseconds)) {
					this.setStatus(PlaylistStatus.STALE);
					break;
				}

				// FRESH is set only after conversion, and AudioService hears of the playlist
				// before it is returned.
				result = this.playlistFile.toPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);

				AudioService.playlistLoaded(result);

				break;
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
				break;
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				break;
			}
		} while (false);

		return result;
	}

	/**
	 * Validates the input, writes the file, then broadcasts either PLAYLIST_SAVED with the
	 * filename or ERROR with status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		do { // once
			if (playlist == null || filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
				break;
			}

			this.setStatus(PlaylistStatus.SAVING);

			// Reusing the playlistFile field lets a cancel request reach the save. onDestroy leaves it
			// alone while the status is SAVING.
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				break;
			}

			try {
				this.playlistFile.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						Audio592157_PlaylistManager.EXTRA_PARAM_FILENAME,
						filename);

				this.broadcaster.sendBroadcast(broadcastIntent);

				break;
			} catch (IOException e) {
				e.printStackTrace();

				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);

				break;
			}
		} while (false);
	}

	/**
	 * The field is updated first so broadcastError reports the new status; commit writes
	 * synchronously, so readStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences(
				Audio592157_PlaylistManager.ACTION_PREFIX.substring(0,
						Audio592157_PlaylistManager.ACTION_PREFIX.length() - 1),
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast always carries the current status name, while filename and playlist id extras
	 * are added only when non-null, so receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.privibex.khumam.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.privibex.khumam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}
}
