/*
 * Service that, for each start command, loads one saved cache map on the main thread. It answers
 * with a local broadcast whose action ends in the result word and carries FILENAME.
 */
package com.privibex.khumam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the saved cache map FILENAME and registers it with AudioCacheService before reporting
 * LOADED. MERGE_AND_DELETE is echoed in every report.
 */
public class AudioCacheLoader extends Service {
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = intent.getStringExtra("com.privibex.khumam.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            // This catch comes before the general one because FileNotFoundException is also an
            // Exception; a missing file skips putCacheMap.
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // JSON errors, I/O errors and unknown state names all end up here, and nothing is
            // registered.
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.privibex.khumam.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.privibex.khumam.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.privibex.khumam.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.privibex.khumam.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        // Stops the service only if no newer start has arrived, so overlapping loads each finish
        // and report.
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
}
