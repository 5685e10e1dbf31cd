/*
 * Holds cache items per audio URI in a concurrent map. An item is created on the first write to a
 * key, while reads never add one. Paths are stored as bare file names and resolved against an
 * audio folder under java.io.tmpdir. setStatus passes every change to statusCallback. read and
 * write move the whole map to and from one JSON file through the Context file API.
 */
package com.privibex.khumam;

import android.content.Context;

import com.privibex.khumam.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by the URI of the audio file. Its saved form is a JSON
 * object in the app's files folder: each key maps to {"file", "cached", "state", "progress"}.
 */
public class AudioCacheMap {
    
    public interface AudioCacheMapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }
    
    /**
     * A shared instance with no listener, so anything written to it is seen by every user of
     * EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    
    /**
     * Told of every status change.
     */
    AudioCacheCallback statusCallback;
    
    AudioCacheMapListener listener;
    
    /**
     * A ConcurrentHashMap rejects null keys, so a null key makes any setter throw
     * NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    
    public AudioCacheMap(AudioCacheMapListener listener) {
        this.listener = listener;
    }
    
    /**
     * Getters call items.get directly, so asking about a key never adds it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
    
    /**
     * The other map's items replace those of this map under the same keys.
     */
    void merge(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied, so later changes through either map show
        // in both; statusCallback is not told of the merge.
        items.putAll(other.items);
    }
    
    /**
     * True when a file is recorded for the key, whether or not it is on disk.
     */
    boolean contains(String key) {
        CacheItem item = items.get(key);
        return (item != null && item.fileName != null);
    }
    
    boolean hasItem(String key) {
        return items.containsKey(key);
    }
    
    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty(), so callers can read fields such as cached
        // without a null check.
        return (item != null) ? item : CacheItem.empty();
    }
    
    /**
     * Takes a key or a CacheItem.fileName. Returns "" for a key with no file recorded.
     */
    String getPath(String key) {
        CacheItem item = items.get(key);
        // A string with no item is treated as a file name, so "a.mp3" gives <tmpdir>/audio/a.mp3.
        String name = (item != null) ? item.fileName : key;
        return (name != null) ? new File(getDirectory(), name).getPath() : "";
    }
    
    /**
     * Only the file name is kept: the path must lie in getDirectory().
     */
    void setPath(String key, String path) {
        // For example, "/x/audio/t1.mp3" is stored as "t1.mp3".
        item(key).fileName = new File(path).getName();
    }
    
    String getTempPath(String key) {
        // The name is the key's hash in hex: hashCode 255 gives "ff" and -1 gives "ffffffff".
        return new File(getDirectory(), Integer.toHexString(key.hashCode())).getPath();
    }
    
    /**
     * Android points java.io.tmpdir at the app's cache folder.
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }
    
    CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // Unlike getItem, this returns null when the key is unknown.
        return (item != null) ? item.state : null;
    }
    
    void setStatus(String key, CacheState state) {
        item(key).state = state;
        // Called synchronously after the state is stored, on the caller's thread.
        if (statusCallback != null) statusCallback.onStatusChanged(key, state);
    }
    
    void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }
    
    void setProgress(String key, int position) {
        item(key).progress = position;
    }
    
    /**
     * Reads the saved map; throws FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        // The whole file is read at once into an array sized from its length.
        byte[] data = new byte[(int) file.length()];
        // A missing file throws FileNotFoundException here, which AudioCacheLoader and
        // AudioCacheUpdater catch.
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject saved = json.getJSONObject(key);
            CacheItem item = map.item(key);
            // write leaves out a null fileName, because JSONObject.put drops a key whose value is
            // null, and a missing "file" reads back as null.
            item.fileName = saved.optString("file", null);
            item.cached = saved.optBoolean("cached");
            // An unknown state name throws IllegalArgumentException and fails the whole read.
            item.state = CacheState.valueOf(saved.optString("state", "NONE"));
            item.progress = saved.optInt("progress");
        }
        return map;
    }
    
    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("file", item.fileName).put("cached", item.cached)
                .put("state", item.state.name()).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
    
}
