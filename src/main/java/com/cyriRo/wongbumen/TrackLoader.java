/*
 * Fetches one track's file through the audio cache and passes it to a callback. load registers
 * this receiver for the cache's local broadcasts, then starts AudioCacheService with a DOWNLOAD
 * intent. onReceive ignores broadcasts about other URIs and ends the load on a download, a cache
 * hit, a cancellation or an error, unregistering before it calls back. The requested URI and the
 * failed flag carry state between broadcasts, so an ERROR broadcast counts only after an ERROR
 * status change.
 */
package com.cyriRo.wongbumen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file through AudioCacheService and hands the result to its callback. A failure
 * comes first as a message with id -1 (error) or -3 (cancelled), then as a result with no file.
 */
final class TrackLoader extends BroadcastReceiver {
    interface LoadCallback {
        void onResult(TrackResult result);

        void onMessage(String message, int messageId);
    }

    /**
     * Every action heard is this prefix plus a suffix, and onReceive cuts the prefix off by its
     * length.
     */
    private static final String BROADCAST = "com.cyriRo.wongbumen.AudioCache.broadcast.";
    private static final String EXTRA = "com.cyriRo.wongbumen.extra.";
    private final Context context;
    private final LoadCallback callback;
    private String fromUri;
    private boolean failed;

    TrackLoader(Context context, LoadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    void load(String uri) {
        fromUri = uri;
        // A null or empty URI ends at once with no file, before anything is registered or started.
        if (uri == null || uri.length() == 0) {
            callback.onResult(new TrackResult(null));
            return;
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the service starts lets even an immediate ALREADY_IN_CACHE answer
        // reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        context.startService(new Intent("com.cyriRo.wongbumen.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", uri));
    }

    /** Stops listening; the callback hears nothing more. */
    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * Unregisters first, so no later broadcast reaches the callback after its result.
     */
    private void finish(String file) {
        release();
        callback.onResult(new TrackResult(file));
    }

    @Override
    public void onReceive(Context receiverContext, Intent intent) {
        // For example, "com.cyriRo.wongbumen.AudioCache.broadcast.STATUS_CHANGE" gives
        // "STATUS_CHANGE".
        String action = intent.getAction().substring(BROADCAST.length());
        // A finished download and a cache hit both carry the local path under TO_PATH.
        if ((action.equals("DOWNLOADED") || action.equals("ALREADY_IN_CACHE")) && fromUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            finish(intent.getStringExtra(EXTRA + "TO_PATH"));
        }
        else if (action.equals("STATUS_CHANGE") && fromUri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            if (CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
                callback.onMessage(context.getString(R.string.download_cancelled), -3);
                finish(null);
            }
            // The cache's ERROR broadcast, with the message, follows this status change.
            failed = CacheItem.CacheStatus.ERROR.name().equals(status);
        }
        else if (action.equals("ERROR") && failed) {
            String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // A missing message is passed on as an empty string.
            callback.onMessage(message != null ? message : "", -1);
            finish(null);
        }
    }
}
