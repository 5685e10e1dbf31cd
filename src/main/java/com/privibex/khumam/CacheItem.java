package com.privibex.khumam;

/**
 * One entry of an AudioCacheMap, indexed there by the URI of the audio file.
 */
public class CacheItem {
    
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }
    
    /**
     * Name of the cached file within the map's directory, or null while none is recorded.
     * AudioCacheService.getCachePath turns it into the full path.
     */
    public String fileName;
    
    public boolean cached;
    
    public CacheState state = CacheState.NONE;
    
    /**
     * Playback position in milliseconds.
     */
    public int progress;
    
    public static CacheItem empty() {
        return new CacheItem();
    }
    
}
