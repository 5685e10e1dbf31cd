/*
 * Runs playlist load, expand, save and cancel requests for the app, reporting each outcome both as
 * a local broadcast and as a status name kept in private SharedPreferences, which the static query
 * methods read without needing a running instance. Loading reads a PlaylistFile, checks its age
 * against a limit and hands a fresh playlist to AudioService. Expanding rebuilds the current
 * playlist through a PlaylistBuilder fed from four string-array resources, and can then save the
 * result. The current playlist lives in a static field that expand and save read and that the
 * loaded and expanded broadcasts replace. Cancel requests are caught in onStartCommand on the main
 * thread, which sets a volatile flag and cancels the file or builder task the worker thread is
 * running.
 */
package com.privibex.khumam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.privibex.khumam.Playlist.PlaylistBuilder;
import com.privibex.khumam.Playlist.PlaylistFile;
import com.privibex.khumam.Playlist.PlaylistFile.FileTaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio592173_PlaylistManager extends IntentService {

	/**
	 * PREFIX ends with a dot so action and broadcast names can be appended directly; the
	 * preferences file name is made by stripping that dot again.
	 */
	private static final String PREFIX =
			"com.privibex.khumam.Audio592173.PlaylistManager.";

	// Extras use their own prefix, without the "Audio592173" part
	private static final String EXTRA_PREFIX =
			"com.privibex.khumam.PlaylistManager.extra.";

    /**
     * These actions are dispatched in onHandleIntent; CANCEL is also matched in onStartCommand so
     * it acts before it waits in the worker queue.
     */
    private static final String ACTION_LOAD =
			PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
			PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
			PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
			PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A long extra: createLoadIntent always puts 0, which means no limit, while an intent without
     * it gets a one-day limit in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Only honoured when the file name extra is not the empty string; see the expand branch of
     * onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * These four IDs name the string arrays read in expandThePlaylist; an absent extra is read as
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() of the status field at the moment of the broadcast.
     */
    private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST =
			PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		BROADCAST + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		BROADCAST + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    		BROADCAST + "ERROR";

	/**
	 * Same text as PREFIX without its final dot, used as the SharedPreferences file name.
	 */
	private static final String PLAYLIST_STATUS_PREFERENCES =
			PREFIX.substring(0, PREFIX.length() - 1);
	private static final String KEY_PLAYLIST_STATUS = "STATUS";

	/**
	 * In-memory copy of the last status passed to setStatus; other components read the persisted
	 * copy through getStatus instead.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in fields so onStartCommand and onDestroy, running on the main thread, can cancel
	 * whichever task the worker thread holds.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;

	/**
	 * Assigned in onCreate; every broadcast method relies on it being set.
	 */
	private LocalBroadcastManager broadcastManager;

    public Audio592173_PlaylistManager() {
        super("Audio592173_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;

        playlistFile = null;
        playlistBuilder = null;
    }

    public static String getPrefix() {
		return PREFIX;
	}

    /**
     * Reads the persisted status, so an activity can ask this while the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (
    			status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING
    			);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (
    			status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING
    			);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

	/**
     * Creates an intent that starts this service to load a playlist (has response)
     */
    static Intent createLoadIntent(Context context, String fileName) {

    	// Explicit intent addressed to this service; the null is the data URI.
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Audio592173_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored text matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
				contextWrapper.getSharedPreferences(
						PLAYLIST_STATUS_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_PLAYLIST_STATUS)) {
			String name = preferences.getString(KEY_PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio592173_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns null when the read is cancelled or failed, the file is too old, or an IOException
	 * occurs; in the first two cases the status is left as the caller set it. Example: with a
	 * one-day limit of 86,400,000 ms and a file timestamp two hours before timeStart, age is
	 * 7,200,000, so the playlist is FRESH. A timestamp later than timeStart gives a negative age
	 * and counts as STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {

		Playlist playlist = null;

		playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the read so the time spent reading does not count toward the file's
				// age.
				long timeStart = System.currentTimeMillis();
				playlistFile.read(this, fileName);
				if (!(playlistFile.isCancelled()) &&
						!(playlistFile.isFailed())) {

	   				long age = timeStart - playlistFile.timestamp;
	   				if (
	   						maxAgeMilliseconds <= 0 ||
	   						(age >= 0 && age <= maxAgeMilliseconds)
	   						) {
	   					playlist = playlistFile.toPlaylist(this);
	   					setStatus(PlaylistStatus.FRESH);
	   					// AudioService hears of the playlist here, before onHandleIntent checks
	   					// for cancellation and broadcasts.
	   					AudioService.playlistLoaded(playlist);
	   				} else {
	   					setStatus(PlaylistStatus.STALE);
	   				}
	 			}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty file name sets ERROR_SAVING and sends the error broadcast
	 * with the file name. A successful write sends PLAYLIST_SAVED. SAVING is set here as well
	 * because the expand path calls this without going through ACTION_SAVE.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistFile = new PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * Sets and saves this application's playlist status
	 * 
	 * @param status the playlist status to set
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences preferences =
				getSharedPreferences(PLAYLIST_STATUS_PREFERENCES,
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this; both
	 * name extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an {@link Intent} to notify any interested broadcast receivers
	 * of the load result.
	 * 
	 * @param fileName <code>String</code> name of the playlist file
	 * @param playlist {@link Playlist} the playlist
	 */
	private void broadcastLoadedIntent(String fileName, Playlist playlist) {

		if (fileName == null || playlist == null) return;

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before sending, so a receiver that calls
		// getCurrentPlaylist gets the one just loaded.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an {@link Intent} to notify any interested broadcast receivers
	 * that the load failed.
	 * 
	 * @param fileName <code>String</code> name of the playlist file
	 */
	private void broadcastNotLoadedIntent(String fileName) {

		if (fileName == null) return;

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status loadPlaylist left, for example STALE or NOT_FOUND, so receivers
		// can tell why nothing loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an {@link Intent} to notify any interested broadcast receivers
	 * of the expand result and makes the expanded playlist the current one.
	 * 
	 * @param expandedPlaylist {@link Playlist} the new (expanded) playlist
	 */
	private void broadcastExpandedIntent(Playlist expandedPlaylist) {

		if (expandedPlaylist == null) return;

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtained once per service instance; all broadcasts go through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, but a pending or running file read is cancelled by
		// setting its state; the builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null &&
					(playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = FileTaskState.CANCELLED;
			}
		}

		if (playlistBuilder != null &&
				(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

    	super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

        	// LOADING is stored first, so an invalid file name turns it straight into
        	// ERROR_LOADING.
        	setStatus(PlaylistStatus.LOADING);

        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// The one-day default applies only when the extra is absent.
        	// A value of 0 or less means no limit.
        	long maxAgeMilliseconds = intent.getLongExtra(
        			EXTRA_MAX_AGE_MILLISECS,
        			DateUtils.DAY_IN_MILLIS);

        	if (fileName == null || "".equals(fileName)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(fileName, null);
        		return;
        	}

    		final Playlist playlist = loadPlaylist(
    				fileName, maxAgeMilliseconds);
    		// Cancellation, from the flag or from either task, wins over the load result, so a
    		// playlist loaded just before cancellation is not broadcast as loaded.
    		if (
    				cancelled ||
    				(playlistFile != null && playlistFile.isCancelled()) ||
    				(playlistBuilder != null && playlistBuilder.isCancelled())
    				) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(fileName, null);
        		return;
    		}
    		if (playlist == null) {
    			// Failed to load
    			broadcastNotLoadedIntent(fileName);
    		} else {
    			broadcastLoadedIntent(fileName, playlist);
    		}
        } else if (ACTION_EXPAND.equals(action)) {

        	setStatus(PlaylistStatus.EXPANDING);

        	// Snapshot of the static field, so a later replacement does not change the playlist
        	// being expanded.
        	Playlist playlistToExpand = currentPlaylist;
        	String playlistId = (
        			(playlistToExpand != null) ? playlistToExpand.id : null);

        	if (playlistToExpand == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
        	}

        	String fileName = intent.getStringExtra(EXTRA_FILENAME);
        	// With a null file name and the flag true this is true, and savePlaylist then reports
        	// ERROR_SAVING; with "" it is false whatever the flag says.
        	boolean isSaveAfterExpanding =
        			!("".equals(fileName)) &&
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist expandedPlaylist = expandThePlaylist(
					playlistToExpand,
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)
					);

			// Cancellation through the flag alone is reported inside expandThePlaylist, which is
			// why the error branch below requires !cancelled, avoiding a second error broadcast.
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(expandedPlaylist);
    			// The broadcast makes the expanded playlist current before the optional save,
    			// which is given the playlist directly.
    			broadcastExpandedIntent(expandedPlaylist);

    			if (isSaveAfterExpanding) {
    				savePlaylist(expandedPlaylist, fileName);
    			}
			} else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {

			// savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
			// playlist.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {
			
			// Cancellation is handled in onStartCommand method 
		}
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            // Handled here because onHandleIntent runs one intent at a time and would only reach
            // CANCEL after the current job ends; stopSelf then leads to onDestroy, which cancels
            // any task still pending.
            if (ACTION_CANCEL.equals(action)) { 
            	
            	cancelled = true;
            	
        		if (playlistFile != null) {
        			playlistFile.state = FileTaskState.CANCELLED;
        		}
        		if (playlistBuilder != null) {
        			playlistBuilder.cancel();
        		}
    			
    			stopSelf();
            }
        }

        // The super call still queues the CANCEL intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Returns null when cancelled, after sending its own error broadcast, or when no Resources are
	 * available; otherwise returns what the builder builds. A resource ID of 0 is not valid, so a
	 * missing ID extra makes getStringArray throw Resources.NotFoundException.
	 */
	private Playlist expandThePlaylist(
			Playlist playlist,
			int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {

		if (playlist == null) return null;

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
			return null;
		}

		Resources resources = getResources();
		if (resources == null) return null;

		// Stored in the field before any work so a cancel request can reach it; id, title and the
		// other metadata are copied from the source playlist, so only the tracks come from the
		// resource arrays.
		playlistBuilder = new PlaylistBuilder(
				playlist.id, playlist.title);
		if (playlistBuilder == null) return null;

		String[] files = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);

		playlistBuilder.description = playlist.description;
		playlistBuilder.imageUrl = playlist.imageUrl;
		playlistBuilder.author = playlist.author;
		playlistBuilder.options = playlist.options;
		playlistBuilder.ownerClassName = playlist.ownerClassName;
		return playlistBuilder.addTracks(
				files, titles, descriptions, trackTypes).build();
	}

}
