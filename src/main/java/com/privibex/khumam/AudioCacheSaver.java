/*
 * Service that saves one cache map per start command. It goes to the foreground and writes the map
 * that AudioCacheService holds for the FILENAME extra. It then broadcasts the outcome with
 * FILENAME, drops its notification and stops for that start id.
 */
package com.privibex.khumam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file. Reports SAVED,
 * CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends Service {
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService. The id differs from the download notification's,
        // so stopping this one leaves that in place.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        String fileName = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
        // Nothing is read from disk here; only a map that is already registered can be saved.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(this, fileName);
            } catch (Exception e) {
                // Any exception from write, whether JSON or I/O, becomes ERROR.
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.privibex.khumam.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privibex.khumam.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // Passing true also removes notification 2 when leaving the foreground.
        stopForeground(true);
        // Stops only if no newer start is pending.
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
}
