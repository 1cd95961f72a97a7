/*
 * Declares the audio cache's operations, each addressed by an item's source URI, and the listener
 * that hears status changes of a key; AudioCacheMap keeps one StatusListener in its statusListener
 * field.
 */
package com.cyriRo.wongbumen;

import android.app.PendingIntent;

import com.cyriRo.wongbumen.CacheItem.CacheStatus;

/**
 * What a bound client can ask of the audio cache.
 */
interface AudioCacheControl {
    /**
     * AudioCacheMap calls onStatusChange after storing the new status, on whichever thread called
     * setStatus or update, and outside the map's lock.
     */
    interface StatusListener {
        void onStatusChange(String key, CacheStatus status);
    }

    void setProgress(String fromUri, int progress);

    void updateItem(String fromUri, int audioId, CacheStatus status);

    void setItemFlag(String fromUri, boolean value);

    void setItemStatus(String fromUri, CacheStatus status);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String fromUri);

    String getCacheDirectory();

    boolean isAvailable(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);
}
