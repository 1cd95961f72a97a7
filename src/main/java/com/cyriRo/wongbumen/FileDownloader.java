/*
 * Downloads one URI per request on the IntentService worker thread. It writes to TO_PATH plus
 * .part and renames that file to TO_PATH only once the whole body has arrived. A cancel is
 * recorded in onStartCommand, on the main thread, as a per-URI timestamp in a static map. The
 * worker checks that map before connecting and between reads, so a cancel stamped at or after a
 * request's TIMESTAMP stops it. Every outcome goes out as a local broadcast with the request's
 * extras, plus byte counts or an error message.
 */
package com.cyriRo.wongbumen;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL for a URI stops
 * the downloads of it that were asked for before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.cyriRo.wongbumen.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.cyriRo.wongbumen.extra.";
    /** The time of the last cancel of each URI; kept across instances. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is taken here, on the main thread, while a download may be running on the
        // worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel must be recorded before super queues the intent, because the worker
            // handles one intent at a time and would reach it only after the running download. A
            // later cancel for the same URI overwrites the earlier time, and a missing TIMESTAMP
            // counts as 0.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Equal times count as cancelled. A request stamped 1000 is stopped by a cancel stamped
        // 1000 or 1200 but not by one stamped 900, and a request with no TIMESTAMP counts as 0, so
        // any recorded cancel for its URI stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void report(Intent request, String result, Intent extras) {
        Intent answer = new Intent("com.cyriRo.wongbumen.FileDownloader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so an extra of the same name in extras overrides them.
        answer.putExtras(request);
        if (extras != null) {
            answer.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (ACTION_CANCEL.equals(request.getAction())) {
            // Cancel intents still reach the queue after onStartCommand; they were handled there,
            // so they end here.
            return;
        }
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to a side file keeps a partial or failed download from ever appearing at
        // TO_PATH.
        File part = new File(target.getPath() + ".part");
        try {
            if (isCancelled(request)) {
                report(request, "CANCELLED", null);
                return;
            }
            report(request, "DOWNLOADING", null);
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            try {
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Codes from 400 up become an IOException, so they take the same cleanup and ERROR
                // report as network failures.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared; for example, text/html;
                // charset=utf-8 is matched as text/html.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(getString(R.string.unacceptable_mime_type, type));
                }
                // Is -1 when the server gives no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long done = 0;
                long lastReport = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled(request)) {
                            // The stream is closed before the delete, and closing it again on
                            // leaving the try block has no effect.
                            out.close();
                            part.delete();
                            report(request, "CANCELLED", null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        // Progress goes out at most four times a second.
                        if (System.currentTimeMillis() - lastReport >= 250) {
                            lastReport = System.currentTimeMillis();
                            report(request, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                    }
                }
            }
            finally {
                // The connection is also disconnected on the cancel return and on every exception.
                connection.disconnect();
            }
            // renameTo reports failure by returning false, so failure is turned into an
            // IOException to reach the ERROR path and delete the part file.
            if (!part.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_write_file, target.getPath()));
            }
            report(request, "DOWNLOADED", null);
        }
        catch (IOException e) {
            part.delete();
            // An exception without a message falls back to toString, so ERROR_MESSAGE is never
            // null.
            report(request, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE",
                e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }
}
