/*
 * Downloads files on the IntentService's single worker thread. onStartCommand runs on the main
 * thread and records cancels in a shared map as soon as they arrive, so a cancel can reach a
 * download already in progress. A download request carries no action, while CANCEL carries one and
 * is skipped by onHandleIntent. Progress, outcome and errors go out as local broadcasts named by a
 * suffix after BROADCAST. Each broadcast copies the request's extras, so receivers can match it by
 * FROM_URI or TO_PATH.
 */
package com.privibex.khumam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports through local broadcasts
 * that carry the request's extras. A CANCEL stops the download of its URI requested before it.
 */
public class FileDownloader extends IntentService {
    
    private static final String EXTRA = "com.privibex.khumam.extra.";
    
    private static final String BROADCAST = "com.privibex.khumam.FileDownloader.broadcast.";
    
    /**
     * URI to the time of its latest cancel. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.privibex.khumam.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A CANCEL without TIMESTAMP is stamped with the current time; a later cancel for the
            // same URI replaces the earlier time.
            if (fromUri != null) cancels.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL intent still goes through the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancels.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel applies to requests stamped at or before it: with a request at 1000 and a
        // cancel at 1200 the request stops, while a new request at 1500 runs. A request without
        // TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        return (cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }
    
    private void broadcast(String name, Intent request, String errorMessage) {
        Intent broadcastIntent = new Intent(BROADCAST + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        if (errorMessage != null) broadcastIntent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
    
    @Override
    protected void onHandleIntent(Intent request) {
        // Null intents and any intent with an action, CANCEL included, are not downloads.
        if (request == null || request.getAction() != null) return;
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if (isCancelled(request)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        broadcast("DOWNLOADING", request, null);
        // Written beside the target and renamed at the end, so no partial file is left at TO_PATH.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A missing or malformed FROM_URI fails here with an IOException and ends as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped and case is folded, so "Audio/MPEG; charset=x" is checked
                // as "audio/mpeg"; list entries match only when written in that form.
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(type)) throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then reports -1.
            long total = connection.getContentLength();
            long position = 0;
            // Starting at 0 makes the first chunk always produce a report.
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked once per read of up to 8192 bytes, so a cancel stops the transfer
                    // within one chunk and removes the partial file.
                    if (isCancelled(request)) {
                        out.close();
                        partFile.delete();
                        broadcast("CANCELLED", request, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    position += count;
                    // At most two progress reports a second
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progressIntent = new Intent(BROADCAST + "PROGRESS");
                        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        progressIntent.putExtras(request);
                        progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", position);
                        progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A failed rename is handled like a network error: the part file is deleted and ERROR
            // is sent.
            if (!partFile.renameTo(new File(toPath))) throw new IOException("Unable to write " + toPath);
            broadcast("DOWNLOADED", request, null);
        } catch (IOException e) {
            partFile.delete();
            // The exception's message travels as ERROR_MESSAGE and may be null.
            broadcast("ERROR", request, e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
    
}
