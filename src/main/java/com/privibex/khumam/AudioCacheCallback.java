/*
 * Receives each key's new state from AudioCacheMap.setStatus, on the calling thread.
 */
package com.privibex.khumam;

public interface AudioCacheCallback {
    
    void onStatusChanged(String key, CacheItem.CacheState state);
    
}
