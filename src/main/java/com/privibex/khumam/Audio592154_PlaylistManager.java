/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome as a local broadcast. A LOAD reads a playlist file into the static
 * loadedPlaylist, an EXPAND rebuilds that playlist with tracks from four string-array resources,
 * and a SAVE writes it back to a file. Every stage is written to SharedPreferences through
 * setStatus, so other components can poll it with readStatus and the isXxx helpers. A CANCEL is
 * caught in onStartCommand on the main thread, before it is queued, so it can stop work that is
 * already running.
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

public class Audio592154_PlaylistManager extends IntentService
{
  /**
   * Set in onCreate; every broadcast from this service goes through it, so nothing is sent before
   * onCreate has run.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand on the main thread and onHandleIntent on the worker thread
   * both read and write these fields.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private volatile boolean cancelRequested;
  /**
   * Static, so it is shared by every instance of the service and is kept after the service stops,
   * for as long as the process lives; EXPAND and SAVE both work on it.
   */
  private static Playlist loadedPlaylist;

  public Audio592154_PlaylistManager()
  {
    super("Audio592154_PlaylistManager");
  }
  
  /**
   * The max age is 0, so loadPlaylist never checks this file's timestamp; an intent without the
   * extra gets one day from onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.privibex.khumam.Audio592154.PlaylistManager.action.LOAD", null, context, Audio592154_PlaylistManager.class);
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.privibex.khumam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the read is cancelled or fails, when no file is found, or when the file is
   * stale, and sets the matching status in each case except a cancelled or failed read.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
      try {
        // The time is taken before the read, so the age is measured from when loading started.
        long now = System.currentTimeMillis();
        this.playlistFile.read(this, filename);
        if (this.playlistFile.isCancelled())
          return null;
        if (!this.playlistFile.isFailed()) {
          long age = now - this.playlistFile.timestamp;
          // A timestamp in the future also counts as stale; for example, with a one-day limit of
          // 86,400,000 ms, a file written 90,000,000 ms ago is rejected.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          result = this.playlistFile.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.playlistLoaded(result);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return result;
  }

  /**
   * Any component can call this, because the status is read from shared preferences rather than
   * from the running service; if no status has been saved, it returns UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    SharedPreferences prefs = ctx.getSharedPreferences("com.privibex.khumam.Audio592154.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }
  
  public static String getActionPrefix() {
    return "com.privibex.khumam.Audio592154.PlaylistManager.";
  }
  
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename skips the write and falls through to ERROR_SAVING
   * and an error broadcast, as an IOException does.
   */
  private void savePlaylist(Playlist list, String filename)
  {
    if ((list != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(list);
      if (this.playlistFile == null)
        return;
      try {
        this.playlistFile.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        // Returning here keeps the error status and error broadcast below from following a
        // successful save.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Updates the in-memory field and the stored copy. commit writes synchronously on the worker
   * thread, so a later readStatus sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.privibex.khumam.Audio592154.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast always carries the current status name; a filename or playlist id is added only
   * when it is not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * An unfinished file task is marked cancelled unless a save is under way, so a save is left to
   * finish its write; a running builder is cancelled in every case.
   */
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING) {
      if (this.playlistFile != null) {
        if ((this.playlistFile.isRunning()) || (this.playlistFile.isPending()))
          this.playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
      }
    }
    if (this.playlistBuilder != null) {
      if ((this.playlistBuilder.isRunning()) || (this.playlistBuilder.isPending())) {
        this.playlistBuilder.cancel();
      }
    }
    super.onDestroy();
  }

  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      // LOADING is stored first, so isLoadingOrExpanding is true for as long as the read runs.
      if ("com.privibex.khumam.Audio592154.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.privibex.khumam.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename))) {
          Playlist result = loadPlaylist(filename, maxAge);
          // A CANCEL from onStartCommand can come in during the read; either flag sends the
          // request to CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
          if ((!this.cancelRequested) && ((this.playlistFile == null) || (!this.playlistFile.isCancelled()))) {
            if ((this.playlistBuilder == null) || (!this.playlistBuilder.isCancelled())) {
              if (result != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedPlaylist = result;
                broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.PLAYLIST_ID", result.id);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
              }
              // The current status tells receivers why nothing loaded, such as NOT_FOUND, STALE or
              // ERROR_LOADING.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.STATUS", this.status.name());
              broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME", filename);
              this.broadcastManager.sendBroadcast(broadcastIntent);
              return;
            }
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached only when the filename is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }if ("com.privibex.khumam.Audio592154.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND depends on an earlier LOAD or EXPAND having set loadedPlaylist; without one, the
        // request ends in ERROR_EXPANDING with no ids.
        Playlist source = loadedPlaylist;
        if (source != null) {
          String sourcePlaylistId = source.id;
          int filesId = intent.getIntExtra("com.privibex.khumam.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.privibex.khumam.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descId = intent.getIntExtra("com.privibex.khumam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesId = intent.getIntExtra("com.privibex.khumam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String newFilename = intent.getStringExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME");
          // A missing filename still passes the empty-string test, and savePlaylist then turns it
          // down with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(newFilename)) && (intent.getBooleanExtra("com.privibex.khumam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Resources res = null;
          String[] files = null;
          String[] titles = null;
          String[] descriptions = null;
          String[] typeStrings = null;
          Playlist newlist = null;
          if (this.cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
          } else if (source != null) {
            res = getResources();
            if (res != null) {
              // The new playlist keeps the source's id and title and copies its other metadata
              // below, so only the track list is replaced.
              this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.title);
              if (this.playlistBuilder != null) {
                files = res.getStringArray(filesId);
                titles = res.getStringArray(titlesId);
                descriptions = res.getStringArray(descId);
                typeStrings = res.getStringArray(typesId);
                this.playlistBuilder.description = source.description;
                this.playlistBuilder.imageUrl = source.imageUrl;
                this.playlistBuilder.author = source.author;
                this.playlistBuilder.options = source.options;
                this.playlistBuilder.ownerClassName = source.ownerClassName;
                newlist = this.playlistBuilder.addTracks(files, titles, descriptions, typeStrings).build();
              }
            }
          }
          // A builder cancelled by CANCEL or onDestroy wins over a finished result, so a cancelled
          // expansion is never reported as EXPANDED.
          if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          } else if (newlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.playlistExpanded(newlist);
            if (newlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.privibex.khumam.Audio592154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces loadedPlaylist, so a later SAVE or EXPAND works on
              // it.
              loadedPlaylist = newlist;
              broadcastIntent.putExtra("com.privibex.khumam.PlaylistManager.extra.PLAYLIST_ID", newlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding)
              savePlaylist(newlist, newFilename);
          }
          else if (!this.cancelRequested) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourcePlaylistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.privibex.khumam.Audio592154.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again itself; setting it here as well means the status is
        // stored before the filename is checked.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(loadedPlaylist, intent.getStringExtra("com.privibex.khumam.PlaylistManager.extra.FILENAME"));
      } else {
        "com.privibex.khumam.Audio592154.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  /**
   * Runs on the main thread while onHandleIntent may be busy, so a CANCEL takes effect at once by
   * setting the flag and cancelling the current file task and builder. The intent is still passed
   * to super and queued, where onHandleIntent ignores it.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ("com.privibex.khumam.Audio592154.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelRequested = true;
      if (this.playlistFile != null) {
        this.playlistFile.state = Playlist.PlaylistFile.FileTaskState.CANCELLED;
      }
      if (this.playlistBuilder != null) {
        this.playlistBuilder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
