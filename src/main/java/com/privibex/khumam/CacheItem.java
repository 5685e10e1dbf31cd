/*
 * Holds an audio file's cache record (file name, cached flag, state and playback position) and
 * turns it into the context-menu entries for its row. The cached flag and the state are separate,
 * so a row can be both cached and PLAYING.
 */
package com.privibex.khumam;

import android.view.Menu;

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
    
    /**
     * Adds to a track row's context menu the items of groups 11 to 19 that fit this cache state.
     * Group 14 plays a cached track and 15 streams it.
     */
    void addMenuItems(Menu menu, int position) {
        // STREAMING counts as playing, so a streamed track also gets pause, stop and rewind.
        boolean playing = (state == CacheState.PLAYING) || (state == CacheState.STREAMING);
        if ((state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING)) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        } else if (!cached) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (playing) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        } else {
            // Each item's id is the row position, so the chosen item tells which row it was for;
            // e.g. an uncached QUEUED row gets only cancel (13) and stream-play (15).
            menu.add(cached ? 14 : 15, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (playing || cached) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }
    
}
