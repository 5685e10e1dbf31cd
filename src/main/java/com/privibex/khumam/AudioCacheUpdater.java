/*
 * Service that marks one downloaded file in a cache map and writes the map back, all inside
 * onStartCommand while in the foreground. It prefers the map AudioCacheService holds, so the
 * change shows in memory at once, and falls back to the saved file.
 */
package com.privibex.khumam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.privibex.khumam.CacheItem.CacheState;

import java.io.FileNotFoundException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache map AUDIO_CACHE_FILENAME, the
 * registered one or else the saved one, and saves it. Reports SAVED or ERROR with the intent's
 * extras, the autoplay ones among them.
 */
public class AudioCacheUpdater extends Service {
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService; its own notification id, as in AudioCacheSaver.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String fileName = intent.getStringExtra("com.privibex.khumam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.privibex.khumam.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // With no saved file yet, an empty map is started, and write below creates the
                    // file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name of PATH is kept; a null PATH throws, which ends in ERROR.
            map.setPath(key, intent.getStringExtra("com.privibex.khumam.extra.PATH"));
            map.setFlag(key, true);
            // If the registered map has a statusCallback, that callback hears DOWNLOADED here,
            // before the write.
            map.setStatus(key, CacheState.DOWNLOADED);
            map.write(this, fileName);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.privibex.khumam.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are copied, so receivers can tell which KEY and PATH the report is
        // about.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
}
