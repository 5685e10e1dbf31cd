/*
 * Loads, expands and saves a playlist on the IntentService worker thread, chosen by the intent
 * action, and reports each outcome through local broadcasts. onHandleIntent sends LOAD to
 * loadPlaylist, builds EXPAND from four string-array resources with a PlaylistBuilder, and sends
 * SAVE to savePlaylist. Each step records a PlaylistStatus in shared preferences through
 * setStatus, so the static helpers can report progress without a service instance. The static
 * currentPlaylist is shared with callers and replaced after a successful load or expand. A CANCEL
 * intent is caught in onStartCommand on the main thread, which sets a volatile flag and cancels
 * the file or expand task the worker thread is checking.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592160_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the string getActionPrefix returns, so other
     * components can build or match them from that prefix.
     */
    private static final String LOAD = "com.privibex.khumam.Audio592160.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.privibex.khumam.Audio592160.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.privibex.khumam.Audio592160.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.privibex.khumam.Audio592160.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST = "com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * The not-loaded and error broadcasts carry STATUS_EXTRA holding the status name, which tells
     * receivers why no playlist arrived.
     */
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = "com.privibex.khumam.Audio592160.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = "com.privibex.khumam.Audio592160.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions; senders and broadcast receivers must use
     * these exact constants.
     */
    private static final String FILENAME_EXTRA = "com.privibex.khumam.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_EXTRA = "com.privibex.khumam.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.privibex.khumam.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.privibex.khumam.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.privibex.khumam.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.privibex.khumam.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.privibex.khumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.privibex.khumam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag has effect only when FILENAME_EXTRA is not the empty string; see the expand
     * branch.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.privibex.khumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Broadcasts
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives each service instance, which stops once its queue is empty;
     * both onHandleIntent and outside callers replace it.
     */
    private static Playlist currentPlaylist;
    // Activity status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; each load or save replaces the task held here.
     */
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Only ever set to true, so once a CANCEL arrives every later intent handled by this same
     * instance also sees it.
     */
    private volatile boolean cancelled;
    
    public Audio592160_PlaylistManager() {    super("Audio592160_PlaylistManager");    }

    /**
     * Reads the playlist from a file. If maxAgeMillis is positive, a file
     * older than that (or dated in the future) is reported as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	// Returns null when the file is stale, missing, unreadable, or its task was cancelled or
	// failed; only a fresh file yields a playlist.
	Playlist playlist = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                // Read from the file
                fileTask.read(this, filename);
        	// Returning here leaves the status at LOADING, as set by onHandleIntent, which then
        	// checks fileTask.isCancelled to report the cancel.
        	if (fileTask.isCancelled() || fileTask.isFailed()) {
        	    return playlist;
        	}
                // Check the age of the file
                long ageMillis = now - fileTask.timestamp;
                // With a one-day limit (86,400,000 ms), a file written two days ago has age
                // 172,800,000 and is STALE; a timestamp in the future gives a negative age and is
                // also STALE; a limit of 0 or less accepts any age.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = fileTask.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.playlistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Creates an intent that loads the playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
	Intent intent = new Intent(LOAD, null, context, Audio592160_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
	// Zero turns off the age check in loadPlaylist; without this extra, onHandleIntent would apply
	// its one-day default.
	intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Reads the last stored status from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and "STATUS" key that setStatus writes; a stored status persists
        // until the next setStatus, even after the service stops.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.privibex.khumam.Audio592160.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }
    
    public static String getActionPrefix() {	return "com.privibex.khumam.Audio592160.PlaylistManager.";	}
    
    static void setCurrentPlaylist(Playlist newPlaylist) {	currentPlaylist = newPlaylist;	}

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or null filename, or no playlist, gives ERROR_SAVING and an error broadcast; a
        // null filename is left out of that broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // On the expand path this moves the status from EXPANDED to SAVING, which also stops
        // onDestroy from cancelling the write.
        setStatus(PlaylistStatus.SAVING);
        fileTask = new Playlist.PlaylistFile(playlist);
        if (fileTask == null) {
            return;
        }
        try {
            // The write runs synchronously on the worker thread, so SAVED is stored only after it
            // returns without an IOException.
            fileTask.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction(PLAYLIST_SAVED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(FILENAME_EXTRA, filename);
            broadcaster.sendBroadcast(i);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
  
    /**
     * Sets the status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
	// The field is set before storing so a following broadcastError reports this status; commit
	// writes synchronously, so readStatus sees the value as soon as this returns.
	this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.privibex.khumam.Audio592160.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                    editor.putString("STATUS", status.name());
                    editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        // Reads the status field, so every caller calls setStatus first to report the right
        // reason.
        Intent i = new Intent();
        i.setAction(ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read shared preferences rather than the field, so they work from any component
     * without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
	PlaylistStatus status = readStatus(context);
	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
	super.onCreate();
        // IntentService delivers intents only after onCreate, so the broadcaster exists before any
        // handler uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
	// A save in progress is left to finish its write; only a pending or running load is marked
	// cancelled.
	if (status != PlaylistStatus.SAVING 
		&& fileTask != null
	 	&& (fileTask.isPending() || fileTask.isRunning())) {
	    fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
        }
        if (expandTask != null 
		&& (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (LOAD.equals(action)) {
		// Stored before the filename is checked, so isLoadingOrExpanding reports the load at once.
		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day
                final long maxAgeMillis = 
                    intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after the load returns; an expandTask left cancelled by an earlier
                    // EXPAND in this instance also routes here to CANCELLED_LOADING.
                    if (cancelled 
                            || (fileTask != null && fileTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
            	    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_BROADCAST);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            setCurrentPlaylist(playlist);
                            i.putExtra(FILENAME_EXTRA, filename);
                            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
		    } else {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the file task reported failure.
                        i.putExtra(STATUS_EXTRA, status.name());
                        i.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(i);
                    }
            	}
            } else if (EXPAND.equals(action)) {
		setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the current playlist, so a load or setCurrentPlaylist must
                // come first.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                // An absent id defaults to 0, which is not a valid resource, so getStringArray
                // would throw Resources.NotFoundException; callers must supply all four ids.
                int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // "".equals(null) is false, so a null filename with the flag set still asks to
                // save, and savePlaylist then stores ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) 
                			&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
		if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Make a PlaylistBuilder
                	expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expandTask != null) {
                	    String [] recordingFiles = resources.getStringArray(filesResourceId);
                	    String [] recordingTitles = resources.getStringArray(titlesResourceId);
                	    String [] recordingDescriptions = resources.getStringArray(descriptionsResourceId);
                	    String [] recordingTrackTypes = resources.getStringArray(trackTypesResourceId);
                	    expandTask.description = playlist.description;
                	    expandTask.imageUrl = playlist.imageUrl;
                	    expandTask.author = playlist.author;
                	    expandTask.options = playlist.options;
                	    expandTask.ownerClassName = playlist.ownerClassName;
                	    expandedPlaylist = expandTask
                	    	.addTracks(recordingFiles, recordingTitles, recordingDescriptions, recordingTrackTypes)
                	    	.build();
                	}
                    }
                }
                // A cancel from the main thread during build wins even when build returned a
                // playlist.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.playlistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Saving happens after the expanded broadcast, so receivers get the playlist
                    // before the file is written.
                    if (saveAfterExpanding) {
                	savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE.equals(action)) {
		setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // SAVE writes the current playlist, not one carried in the intent.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
    
    /**
     * Cancels running work when a cancel intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can cancel work the
        // worker thread is doing now; stopSelf with no start id stops the service even with
        // intents still queued.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileTask != null) {
                fileTask.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
            }
            if (expandTask != null) {
                expandTask.cancel();
            }
            stopSelf();
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
