/*
 * Runs as an Android service that keeps one current audio cache map, keyed by source URI, and
 * drives the worker services FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater by starting them with intents. It learns their results through four inner
 * receivers that onCreate registers with the local broadcast manager. Each result updates the
 * current map and is sent on under the service's own AudioCache broadcast actions. Every item
 * status change stamps lastModifiedTime, and isModified compares it with the start time of the
 * last completed save, so a save runs only when something changed. The activeDownloads counter and
 * the pendingDownloads set keep the service in the foreground while downloads run, and
 * saveIfModified runs when the count drops back to zero. A static registry of maps by cache-file
 * name keeps a map reachable after the service moves to another one.
 */
package com.privibex.khumam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.privibex.khumam.AudioCacheMap.AudioCacheMapListener;
import com.privibex.khumam.CacheItem.CacheState;
import com.privibex.khumam.FileDeleteTask.FileDeleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves callers both as a bound service, through onBind, and as a started service, through
 * onStartCommand actions. The broadcast helpers use localBroadcastManager, which onCreate sets, so
 * none of the methods that broadcast may run before onCreate.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    
    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. It stays
     * null until the first putCacheMap call creates it, and until then getCacheMap returns null
     * for every name.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Set in onCreate. Every outgoing broadcast and every receiver registration goes through it,
     * so the broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    
    /**
     * Name of the cache file whose save is running, or "" when no save is running. startSaver
     * refuses to start a second save under the same name, and the saver receiver accepts only
     * results whose FILENAME equals this value.
     */
    private String savingFileName;
    
    /**
     * Receives AudioCacheSaver results. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    
    /**
     * Name of the cache file that AudioCacheLoader is loading, or "". loadCache skips a name equal
     * to it. The loader receiver clears it on LOADED for the current name, and on CANCELLED,
     * FILE_NOT_FOUND and ERROR for this name.
     */
    private String loadingFileName;
    
    /**
     * Receives AudioCacheLoader results, both for plain loads and for merge-and-delete loads.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    
    /**
     * Receives AudioCacheUpdater results. The updater handles finished downloads that
     * FileDownloaderReceiver hands on because they belong to a cache file other than the current
     * one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Stamped by statusCallback on every item status change and by the loader receiver after each
     * load or merge. isModified compares it with lastSavedTime.
     */
    private long lastModifiedTime;
    
    /**
     * Written only from savingStartTime when a matching SAVED arrives. For example, a save that
     * starts at 1000, a change at 1005 and SAVED at 1010 leave lastSavedTime at 1000 and
     * lastModifiedTime at 1005, so the map still counts as modified.
     */
    private long lastSavedTime;
    
    /** When the running save started; its SAVED makes it lastSavedTime. */
    private long savingStartTime;
    
    /**
     * Receives FileDownloader broadcasts: DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR.
     */
    private FileDownloaderReceiver downloaderReceiver;
    
    /**
     * Name of the cache file the current map belongs to. "" means none has been chosen yet, which
     * setCurrentFile treats as a special case. Each download and cancel intent carries it as
     * AUDIO_CACHE_FILENAME, so FileDownloaderReceiver can tell whether a result belongs to the
     * current map.
     */
    private String currentFileName = "";
    
    /**
     * A name to load once the running save ends. Each saver outcome loads it and then clears it.
     * loadCache and a LOADED for it also clear it, so the same name is not loaded twice.
     */
    private String queuedFileName = "";
    
    /**
     * Given to every map this service creates and re-attached to maps taken from the registry. A
     * deletion the map performs is then sent on as DELETED, or as ERROR whose message contains the
     * path.
     */
    private AudioCacheMapListener mapListener = new AudioCacheMapListener() {
        
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            // deleted is the outcome reported by the map. The path goes into both broadcasts so
            // receivers can tell which file was affected.
            if (deleted) {
                // Deleted
                broadcastDeleted(key, path);
            } else {
                // Error
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
        
    };
    
    /**
     * Built at construction with the deletion listener only. The status callback is attached in
     * onCreate or by switchCache, so status changes made before onCreate would not stamp
     * lastModifiedTime.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    
    /**
     * Optional extra listener. statusCallback forwards each status change to it after
     * broadcasting, and only when it is non-null.
     */
    private AudioCacheCallback callback;
    
    /**
     * Obtained in onCreate. It creates the notification channel and posts the download progress
     * updates.
     */
    private NotificationManager notificationManager;
    
    /**
     * Built lazily once and reused, so the foreground notification and the progress updates change
     * one notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Raised once for each download that download() starts. It is lowered when a pending download
     * finishes, is cancelled or fails, and clamped at zero. Reaching zero triggers saveIfModified
     * and stopForeground.
     */
    private int activeDownloads;
    
    /**
     * URIs with a download in flight. It is null rather than empty when nothing is pending: every
     * removal site sets it back to null once it empties, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;
    
    /**
     * Attached to whichever map is current. Each status change goes out as a STATUS_CHANGE
     * broadcast carrying the enum name and the item key, and is then passed to callback.
     */
    private AudioCacheCallback statusCallback = new AudioCacheCallback() {
        
        @Override
        public final void onStatusChanged(String key, CacheState state) {
            // This stamp makes isModified true after any status change. saveIfModified depends on
            // it when the last download ends and in onDestroy.
            lastModifiedTime = System.currentTimeMillis();
            // Status changed
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.privibex.khumam.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.privibex.khumam.extra.STATUS", state.name());
            statusIntent.putExtra("com.privibex.khumam.extra.FILE", key);
            localBroadcastManager.sendBroadcast(statusIntent);
            if (callback != null) callback.onStatusChanged(key, state);
        }
        
    };
    
    /**
     * Registers a map under a cache-file name, or removes the entry when cacheMap is null. A null
     * or empty name does nothing. The registry is created on first use. The guards also keep null
     * out of the ConcurrentHashMap, which accepts neither null keys nor null values.
     */
    final public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
                else cacheMaps.remove(fileName);
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, when the registry has never been created, or when no
     * map is registered under the name. switchCache uses null to decide whether it must load the
     * map from storage.
     */
    final public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) return cacheMaps.get(fileName);
        }
        return null;
    }
    
    /**
     * Starts a save of the current map under currentFileName only if a status changed after the
     * last completed save started. When currentFileName is "", startSaver ignores the call.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSaver(currentFileName, cacheMap);
        }
    }
    
    /**
     * Stores true under "notfound_" plus the key in the private "AudioCacheService" preferences;
     * for key "a.cache" the entry is "notfound_a.cache". mergeAndDelete reads that entry and never
     * loads the name again. apply() writes the entry to disk asynchronously.
     */
    private static void markFileNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * The map is registered under the name before AudioCacheSaver starts, because the intent
     * carries only the name. A save under a different name can start while another runs;
     * savingFileName then points to the newer one, and the saver receiver acts only on results for
     * that name.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                // A second request for the name already being saved is dropped, not queued.
                if (!fileName.equals(savingFileName)) {
                    // Only if not already saving this file name
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(fileName, map);
                    saverIntent.putExtra("com.privibex.khumam.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    // Recorded at the start, not at the end, so that a status change made while
                    // the saver writes still counts as a modification once SAVED sets
                    // lastSavedTime.
                    savingStartTime = System.currentTimeMillis();
                    // Uses startForegroundService on Android 8 and later, so the saver can run
                    // while this app is in the background.
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }
    
    /**
     * If the registry has no map for the name, a new map is made current and loaded
     * asynchronously. The LOADED broadcast then calls back here with loadOnSwitch true. Otherwise
     * the registered map becomes current. Either way, with loadOnSwitch, it takes in the items of
     * the previous map.
     */
    private void switchCache(String fileName, boolean loadOnSwitch) {
        // A map registered under the name is reused as it is. Only an unknown name causes a load
        // from storage.
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            // New map
            AudioCacheMap previous = cacheMap;
            // A fresh map replaces the current one at once, so callers see the new file's map
            // while the load is still running.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = statusCallback;
            // Items gathered before the switch are copied into the new map before it is registered
            // and loaded.
            if (loadOnSwitch && previous != null) cacheMap.merge(previous);
            putCacheMap(fileName, cacheMap);
            // Runs asynchronously. The loader's LOADED for this name comes back as
            // switchCache(key, true), which then finds the map registered just above.
            loadCache(fileName);
        } else {
            // Already in memory
            newMap.listener = mapListener;
            // Listeners are re-attached because a registry map may have lost them: onDestroy sets
            // both to null while the static registry still holds the map.
            newMap.statusCallback = statusCallback;
            // Merge files in current cache map with the new one
            if (loadOnSwitch && cacheMap != null) {
                // Skips the merge when the registry entry is the current map itself, as when
                // LOADED arrives for the map this method registered and that entry is still the
                // same object, so a map is never merged into itself.
                if (newMap != cacheMap) {
                    newMap.merge(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // Set in both branches. Downloads started after the switch carry the new name, and results
        // still carrying the old name are treated as belonging to another map.
        currentFileName = fileName;
    }
    
    /**
     * Both times start at 0, so this is false until the first status change. For example,
     * lastModifiedTime 1005 and lastSavedTime 1000 give true.
     */
    private boolean isModified() {
        return lastModifiedTime > lastSavedTime;
    }
    
    /**
     * Tells listeners a cache file was loaded or merged. The name goes in the FILENAME extra.
     */
    final void broadcastLoaded(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privibex.khumam.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privibex.khumam.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Sent when a load or save for the named file was cancelled.
     */
    final void broadcastCancelled(String key) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privibex.khumam.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privibex.khumam.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * A generic error whose FILE extra is "", so it is tied to no single item. Loader and saver
     * failures use it, as do download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.privibex.khumam.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privibex.khumam.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Uses channel "audio_cache", which onCreate creates on Android 8 and later. Ongoing and
     * alert-once, so repeated progress updates neither re-alert the user nor let the user swipe
     * the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Returns true when the URI is already pending, when it is cached with its file present and
     * overwrite is false, or when a download was started. Returns false when there is no map, the
     * URI is null or empty, or ConnectionSettings forbids downloads; in those cases nothing
     * changes.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning true here keeps a second request for the same URI from starting a duplicate
        // download or raising the counter twice.
        if (isPending(fromUri)) return true;
        // The shared builder may still hold the previous download's file name, so the text is
        // cleared before the foreground notification is built.
        Notification notification = getNotificationBuilder().setContentText("").build();
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // The file on disk is checked as well as the map entry. When the recorded file is
                // missing, the code falls through and downloads the URI again.
                if (!overwrite && cacheMap.contains(fromUri)) {
                    // Already in cache map
                    String toPath = cacheMap.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        // Setting READY fires statusCallback, so an already cached item still
                        // produces a STATUS_CHANGE as well as ALREADY_IN_CACHE.
                        cacheMap.setStatus(fromUri, CacheState.READY);
                        Intent alreadyIntent = new Intent();
                        alreadyIntent.setAction("com.privibex.khumam.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyIntent.putExtra("com.privibex.khumam.extra.FROM_URI", fromUri);
                        alreadyIntent.putExtra("com.privibex.khumam.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(alreadyIntent);
                        return true;
                    }
                }
                if (ConnectionSettings.isAllowed()) {
                    // QUEUED is set before the downloader starts, so cancelDownload can already
                    // cancel the URI.
                    cacheMap.setStatus(fromUri, CacheState.QUEUED);
                    // Create the folder if necessary
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The item's path is pointed at the temporary path first, and the same path is
                    // sent as TO_PATH, so the map and the downloader agree on where the bytes go.
                    String toPath = cacheMap.getTempPath(fromUri);
                    cacheMap.setPath(fromUri, toPath);
                    Intent dlIntent = new Intent(this, FileDownloader.class);
                    dlIntent.putExtra("com.privibex.khumam.extra.FROM_URI", fromUri);
                    dlIntent.putExtra("com.privibex.khumam.extra.TO_PATH", cacheMap.getPath(fromUri));
                    dlIntent.putExtra("com.privibex.khumam.extra.ACCEPT_HEADER", "audio/*"); // Only accept audio files
                    dlIntent.putExtra("com.privibex.khumam.extra.AUTOPLAY", autoplay);
                    // Lets FileDownloaderReceiver match the result to this cache file even if the
                    // current file changes before the download ends.
                    dlIntent.putExtra("com.privibex.khumam.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    dlIntent.putExtra("com.privibex.khumam.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) dlIntent.putExtra("com.privibex.khumam.extra.AUTOPLAY_INTENT", autoplayIntent);
                    dlIntent.putExtra("com.privibex.khumam.extra.OVERWRITE", false);
                    // Add HTML to UNACCEPTABLE MIME TYPES
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    dlIntent.putStringArrayListExtra("com.privibex.khumam.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // The counter is raised and the service enters the foreground only for a download
                    // that starts. It is lowered when a pending download finishes, is cancelled or fails.
                    activeDownloads++;
                    // Uses the same notification id as the progress updates, so those updates
                    // replace this notification.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(dlIntent);
                    // The URI is recorded as pending only after the downloader is started. The
                    // counter was raised above, which keeps the two in step for downloads started
                    // here.
                    addPending(fromUri);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * A plain request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }
    
    /**
     * Acts only on items in QUEUED or DOWNLOADING. Nothing changes here directly; the downloader's
     * CANCELLED broadcast later sets the status and lowers the counter in FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheState status = cacheMap.getStatus(fromUri);
                if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.privibex.khumam.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.privibex.khumam.extra.FROM_URI", fromUri);
                    cancelIntent.putExtra("com.privibex.khumam.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.privibex.khumam.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(cancelIntent);
                }
            }
        }
    }
    
    /**
     * Returns true whenever the URI is in the map and ConnectionSettings allows it: deletion
     * started, file already missing, or empty path. Otherwise returns false. The actual deletion
     * runs in FileDeleteTask, so the result is known only later, through the listener.
     */
    public final boolean deleteFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectionSettings.isAllowed()) {
                if (cacheMap.contains(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteListener() {
                                
                                @Override
                                public void onResult(boolean deleted) {
                                    // On success the flag is cleared and the status set to READY,
                                    // so the item can be downloaded again, and DELETED is
                                    // broadcast. On failure only an error is broadcast and the
                                    // item keeps its state.
                                    if (deleted) {
                                        // Deleted
                                        cacheMap.setFlag(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        // Error
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                            // Returns before deletion completes, so true means the delete was
                            // started, not that it succeeded.
                            return true;
                        }
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheState.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Delegates to the current map and is ignored when there is none, as after onDestroy. The
     * map's setStatus fires statusCallback, which stamps lastModifiedTime.
     */
    public final void setItemStatus(String key, CacheState value) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, value);
        }
    }
    
    /**
     * Delegates to the current map and is ignored when there is none.
     */
    public final void setItemFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, value);
        }
    }
    
    /**
     * Delegates to the current map and is ignored when there is none.
     */
    public final void setItemProgress(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, value);
        }
    }
    
    /**
     * Carries both the source URI and the local path, so receivers can update either view.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.privibex.khumam.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.privibex.khumam.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.privibex.khumam.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }
    
    /**
     * Sent by FileDownloaderReceiver and by the updater receiver when a download completes.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.privibex.khumam.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.privibex.khumam.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.privibex.khumam.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }
    
    /**
     * Returns CacheItem.empty() rather than null when no map is current.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    
    /**
     * Returns false when no map is current. FileDownloaderReceiver uses the map's hasItem to
     * accept broadcasts for other cache files.
     */
    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }
    
    /**
     * Delegates to the map's contains, the same check download() uses to find cached items.
     * Returns false with no map.
     */
    public final boolean isInCache(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }
    
    /**
     * Returns "" with no map, so callers never receive null from this branch.
     */
    public final String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }
    
    /**
     * Safe to call while the set is null or the URI is null; both give false.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }
    
    /**
     * Creates the set lazily. Adding a URI that is already pending changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }
    
    /**
     * Starts AudioCacheLoader on another cache file with MERGE_AND_DELETE, so the loader receiver
     * folds that file into the current map and deletes it. Skipped for "", for the current file,
     * and for names already marked not found. loadingFileName is neither checked nor set on this
     * path.
     */
    public final void mergeAndDelete(String key) {
        if (key.length() > 0) {
            boolean notFound = false;
            if (key.length() > 0) {
                // Reads the marker that markFileNotFound writes. A name whose file was missing or
                // already merged is never loaded again.
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean("notfound_" + key, false);
                }
            }
            // Not already marked as not found
            if (!notFound) {
                // Not the current cache map
                if (!key.equals(currentFileName)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.privibex.khumam.extra.FILENAME", key);
                    loadIntent.putExtra("com.privibex.khumam.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }
    
    /**
     * Ignores null or empty keys and the name already loading. The result arrives through
     * AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadCache(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(loadingFileName)) {
                // Only if not already loading this file name
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.privibex.khumam.extra.FILENAME", key);
                loadingFileName = key;
                startService(loadIntent);
                // A queued load of this same name is dropped, so the saver receiver does not start
                // it a second time.
                if (key.equals(queuedFileName)) queuedFileName = "";
            }
        }
    }
    
    /**
     * Always saves the current map, whichever file the key names. A SAVE_CACHE intent with another
     * file name therefore writes the current map under that name.
     */
    private void saveCache(String key) {
        startSaver(key, cacheMap);
    }
    
    /**
     * Four cases. With no file chosen yet, it switches at once and merges the items collected so
     * far. Switching from "a" to "b" registers and saves "a", then switches to "b" without
     * merging. Passing the current name does nothing. With no map at all, it switches without
     * saving.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(currentFileName)) {
                    // New cache map
                    if (currentFileName != null && currentFileName.length() > 0) {
                        // Save current cache before switching
                        putCacheMap(currentFileName, cacheMap);
                        saveCache(currentFileName);
                    } else {
                        // Merging here keeps the items gathered before any cache file was named.
                        switchCache(fileName, true);
                        return;
                    }
                } else {
                    // Same cache map
                    return;
                }
            }
            // Reached after saving the old map, or when cacheMap is null. Either way the maps are
            // not merged.
            switchCache(fileName, false);
        }
    }
    
    /**
     * Same ERROR action as broadcastError, but with a message and the item's URI, so receivers can
     * tell the two apart by the FILE extra.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.privibex.khumam.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.privibex.khumam.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.privibex.khumam.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }
    
    @Override
    final public IBinder onBind(Intent intent) {
        // A new binder wraps this service on each bind, so in-process clients call the public
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }
    
    @Override
    final public void onCreate() {
        super.onCreate();
        // Must be set first: every registration below and every later broadcast uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Get the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the NotificationChannel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before startForeground posts a notification on channel
            // "audio_cache" on Android 8 and later. Low importance, hidden on the lock screen, no
            // badge, no lights and no vibration keep the download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map. This replaces it only when it is null or the
        // shared AudioCacheMap.EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(mapListener);
        // Without this, status changes would neither broadcast nor stamp lastModifiedTime, and
        // nothing would ever be saved.
        cacheMap.statusCallback = statusCallback;
        // Each receiver is registered once. The null checks keep it from being registered twice,
        // and onDestroy sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privibex.khumam.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.privibex.khumam.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.privibex.khumam.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.privibex.khumam.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.privibex.khumam.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privibex.khumam.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.privibex.khumam.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.privibex.khumam.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The idle state for the save guard. Saves compare against "", not null.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privibex.khumam.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.privibex.khumam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.privibex.khumam.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.privibex.khumam.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // The idle state for the load guard.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privibex.khumam.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.privibex.khumam.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.privibex.khumam.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    final public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.privibex.khumam.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
            if (key == null || key.length() == 0) {
                // Use current if not specified
                if (currentFileName != null && currentFileName.length() > 0) key = currentFileName;
            }
            loadCache(key);
        } else if (action.equals("com.privibex.khumam.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
            if (key == null || key.length() == 0) {
                // Use current if not specified
                if (currentFileName != null && currentFileName.length() > 0) key = currentFileName;
            }
            // Saves unconditionally unless ONLY_IF_CHANGED is set. With the flag set and
            // lastModifiedTime 500 equal to lastSavedTime 500, nothing is saved.
            if (!intent.getBooleanExtra("com.privibex.khumam.extra.ONLY_IF_CHANGED", false) || isModified()) {
                saveCache(key);
            }
        } else if (action.equals("com.privibex.khumam.AudioCache.action.START")) {
        } else if (action.equals("com.privibex.khumam.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.privibex.khumam.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.privibex.khumam.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.privibex.khumam.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.privibex.khumam.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.privibex.khumam.extra.AUTOPLAY_INTENT");
            // Same path as a bound caller's download(); the boolean result is discarded.
            download(fromUri, overwrite, autoplay, playIntent);
        } else if (action.equals("com.privibex.khumam.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.privibex.khumam.extra.FROM_URI");
            // The boolean result is discarded; outcomes reach callers only as broadcasts.
            deleteFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }
    
    @Override
    final public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    final public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no worker result touches state during teardown. Because
     * the saver receiver is gone, the SAVED for the save started below is not handled by this
     * instance.
     */
    @Override
    final public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard means saveIfModified below is not blocked by an earlier save
            // still running under the same name.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap and currentFileName are still set. The map stays in the static
        // registry after this instance drops it.
        saveIfModified();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            // The callbacks refer to this service, so they are detached. switchCache re-attaches
            // them when a later instance takes the map from the registry.
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    final public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
    
    /**
     * Handles loader results. A plain load is acted on only while its name is current. A
     * merge-and-delete load folds the loaded map into the current one. FILE_NOT_FOUND and ERROR
     * end a plain load with an error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        final public void onReceive(Context context, Intent intent) {
            
            final String ACTION_LOADED = "com.privibex.khumam.AudioCacheLoader.broadcast.LOADED";
            final String ACTION_FILE_NOT_FOUND = "com.privibex.khumam.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            final String ACTION_CANCELLED = "com.privibex.khumam.AudioCacheLoader.broadcast.CANCELLED";
            final String ACTION_ERROR = "com.privibex.khumam.AudioCacheLoader.broadcast.ERROR";
            String action = intent.getAction();
            if (ACTION_LOADED.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean merged = false;
                    // Merge-and-delete loads come from mergeAndDelete and never from loadCache, so
                    // they leave loadingFileName alone.
                    if (intent.getBooleanExtra("com.privibex.khumam.extra.MERGE_AND_DELETE", false)) {
                        if (key != null && key.length() > 0) {
                            if (!key.equals(currentFileName)) {
                                // Loaded into a temporary cache map, so merge it into the current cache map
                                AudioCacheMap mergeMap = getCacheMap(key);
                                // The loaded map is looked up in the registry. If no map is
                                // registered under the key, nothing is merged and no LOADED is
                                // broadcast.
                                if (mergeMap != null) {
                                    mergeMap.listener = mapListener;
                                    mergeMap.statusCallback = statusCallback;
                                    // Merge files in current cache map with the new one
                                    if (mergeMap != cacheMap) {
                                        // The current items go into the loaded map rather than the
                                        // reverse, and the loaded map then becomes current under
                                        // the current file name.
                                        if (cacheMap != null) mergeMap.merge(cacheMap);
                                    }
                                    cacheMap = mergeMap;
                                    putCacheMap(currentFileName, cacheMap);
                                    // Delete the saved file of the merged cache map
                                    final File mergeFile = getFileStreamPath(key);
                                    final String mergedPath = mergeFile.getAbsolutePath();
                                    if (mergeFile.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteListener() {
                                            @Override
                                            public void onResult(boolean deleted) {
                                            }
                                        });
                                        deleteTask.execute(mergedPath);
                                    }
                                    // Mark as not found
                                    markFileNotFound(AudioCacheService.this, key);
                                    if (key != null && key.length() > 0) {
                                        // The merged name is dropped from the registry, so a later
                                        // switch to it finds no map in memory.
                                        if (cacheMaps != null) cacheMaps.remove(key);
                                    }
                                    merged = true;
                                }
                            }
                        }
                        if (merged) {
                            // Stamped so the combined map counts as modified and the next
                            // saveIfModified writes it.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else if (key.equals(currentFileName)) {
                        // The registry now holds the loaded map for this name, so switchCache
                        // takes its in-memory branch and merges in any items gathered during the
                        // load.
                        switchCache(key, true);
                        if (key.equals(queuedFileName)) queuedFileName = "";
                        // Stamped so that the merged result counts as modified.
                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFileName = "";
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
                // Only the load in progress is reported cancelled. A CANCELLED for any other name
                // is ignored.
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            } else if (ACTION_FILE_NOT_FOUND.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
                // For a merge, a missing file is expected and only recorded, so the name is not
                // retried. For a plain load, the error is reported if the name is still loading.
                if (intent.getBooleanExtra("com.privibex.khumam.extra.MERGE_AND_DELETE", false)) {
                    // Cache file not found, so mark as not found
                    markFileNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFileName)) {
                        // Give up
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
                // Merge errors are ignored and leave no marker, so a later mergeAndDelete tries
                // the same file again.
                if (!intent.getBooleanExtra("com.privibex.khumam.extra.MERGE_AND_DELETE", false)) {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
        
    }
        
    /**
     * Handles saver results for the save in progress only. Any of the three outcomes clears the
     * guard and starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        final public void onReceive(Context context, Intent intent) {
            
            final String ACTION_SAVED = "com.privibex.khumam.AudioCacheSaver.broadcast.SAVED";
            final String ACTION_CANCELLED = "com.privibex.khumam.AudioCacheSaver.broadcast.CANCELLED";
            final String ACTION_ERROR = "com.privibex.khumam.AudioCacheSaver.broadcast.ERROR";
            String action = intent.getAction();
            if (ACTION_SAVED.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // Marks the map as saved as of the save's start, so that isModified is false
                    // until the next change, a change made while it was writing included.
                    lastSavedTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.privibex.khumam.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.privibex.khumam.extra.FILENAME", key);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // The queued load waits until the save has finished.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
        
    }
        
    /**
     * Handles AudioCacheUpdater results, which use KEY and PATH extras instead of FROM_URI and
     * TO_PATH. A completed update fires autoplay and, for a pending URI, does the same counter
     * bookkeeping as a direct download. Cancelled and failed updates only do the bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String ACTION_SAVED = "com.privibex.khumam.AudioCacheUpdater.broadcast.SAVED";
            final String ACTION_CANCELLED = "com.privibex.khumam.AudioCacheUpdater.broadcast.CANCELLED";
            final String ACTION_ERROR = "com.privibex.khumam.AudioCacheUpdater.broadcast.ERROR";
            String action = intent.getAction();
            if (ACTION_SAVED.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.privibex.khumam.extra.PATH");
                    if (intent.getBooleanExtra("com.privibex.khumam.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.privibex.khumam.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // A URI no longer pending, for example because FileDownloaderReceiver already
                    // removed it, still gets DOWNLOADED but leaves the counter alone.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // Reaching zero saves any changes and removes the foreground notification,
                        // since true is passed to stopForeground.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.KEY");
                if (key != null && key.length() > 0) {
                    // No status is set and nothing is broadcast; only the pending entry and the
                    // counter are updated.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String key = intent.getStringExtra("com.privibex.khumam.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Same bookkeeping as a cancellation, with no status change or broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Handles FileDownloader broadcasts, updates the item in the current map, and sends each event
     * on under the service's own actions. It decides from the cache file name whether a finished
     * download counts against this service's counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        final public void onReceive(Context context, Intent intent) {
            
            final String ACTION_DOWNLOADED = "com.privibex.khumam.FileDownloader.broadcast.DOWNLOADED";
            final String ACTION_DOWNLOADING = "com.privibex.khumam.FileDownloader.broadcast.DOWNLOADING";
            final String ACTION_PROGRESS = "com.privibex.khumam.FileDownloader.broadcast.PROGRESS";
            final String ACTION_CANCELLED = "com.privibex.khumam.FileDownloader.broadcast.CANCELLED";
            final String ACTION_ERROR = "com.privibex.khumam.FileDownloader.broadcast.ERROR";
            String action = intent.getAction();
            String fromFileName = intent.getStringExtra("com.privibex.khumam.extra.AUDIO_CACHE_FILENAME");
            // A download broadcast counts as this map's when its AUDIO_CACHE_FILENAME extra equals
            // currentFileName. Any other broadcast is still handled here if the current map has
            // an item for the URI, and is otherwise ignored. A DOWNLOADED broadcast not for the
            // current map is also handed on to AudioCacheUpdater below, when it names a cache
            // file, a URI and a path, whether or not it was handled here.
            boolean current = (fromFileName != null && fromFileName.equals(currentFileName));
            if (ACTION_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra("com.privibex.khumam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Checked against the current map, so the URI is marked pending even for a
                    // download this instance did not start. For such a URI, a later finish lowers
                    // the counter, which is clamped at zero.
                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.privibex.khumam.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                        addPending(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.privibex.khumam.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.privibex.khumam.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.privibex.khumam.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // At most one of this chain and the DOWNLOADING check above matches, since each
            // broadcast carries one action.
            if (ACTION_DOWNLOADED.equals(action)) {
                String fromUri = intent.getStringExtra("com.privibex.khumam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.privibex.khumam.extra.TO_PATH");
                        // The flag is set true here, and deleteFile sets it back to false.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.privibex.khumam.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.privibex.khumam.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the set is cleaned below, because removing the URI would
                        // make isPending false. A result for the current file counts as pending
                        // even if the URI was never in the set.
                        boolean pending = (current || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        // Each finished pending download lowers the counter once. With two
                        // downloads running, the first finish leaves one and the service stays in
                        // the foreground.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // Independent of the block above: a URI that the current map also holds is
                    // handled here and is still handed on.
                    if (!current) {
                        // Download for a different cache map
                        String toPath = intent.getStringExtra("com.privibex.khumam.extra.TO_PATH");
                        if (fromFileName != null && fromFileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    // All original extras are copied, then KEY and PATH are added,
                                    // which the updater receiver reads when the update comes back.
                                    Intent updaterIntent = new Intent("com.privibex.khumam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.privibex.khumam.extra.AUDIO_CACHE_FILENAME", fromFileName);
                                    updaterIntent.putExtra("com.privibex.khumam.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.privibex.khumam.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if (ACTION_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra("com.privibex.khumam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        long position = intent.getLongExtra("com.privibex.khumam.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.privibex.khumam.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.privibex.khumam.extra.TO_PATH");
                        // With no TO_PATH, the notification text is empty.
                        String fileName = "";
                        if (toPath != null) {
                            fileName = toPath;
                            // Remove the directory from the path to get the file name
                            int sepPos = fileName.lastIndexOf('/');
                            if (sepPos < 0) sepPos = fileName.lastIndexOf('\\');
                            if (sepPos >= 0) fileName = fileName.substring(sepPos + 1);
                        }
                        // When the byte extras are missing, both default to 0. setProgress(0, 0,
                        // false) shows no progress bar.
                        Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int)total, (int)position, false).build();
                        // Same id as the foreground notification started in download(), so this
                        // updates it in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (ACTION_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra("com.privibex.khumam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // CANCELLED fires statusCallback. The counter is lowered only when the
                        // download was pending or belongs to the current file.
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (ACTION_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra("com.privibex.khumam.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cacheMap.hasItem(fromUri)) {
                        // ERROR fires statusCallback, then the error is sent on with the
                        // downloader's message, or as a generic error when there is none.
                        cacheMap.setStatus(fromUri, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.privibex.khumam.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.privibex.khumam.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.privibex.khumam.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.privibex.khumam.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same pending and counter bookkeeping as a finished or cancelled
                        // download, so a failure also ends the foreground state when it is the
                        // last one.
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
        
    }
    
}
