/*
 * Deletes on a background thread and hands File.delete's result to the listener on the main
 * thread; false also covers a file that does not exist.
 */
package com.privibex.khumam;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    
    public interface FileDeleteListener {
        void onResult(boolean deleted);
    }
    
    private final FileDeleteListener listener;
    
    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }
    
    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) listener.onResult(deleted);
    }
    
}
