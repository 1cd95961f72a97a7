package com.cyriRo.wongbumen;

import java.io.Serializable;

/**
 * One entry of the audio cache: the source URI it is keyed by, where its file is, and its state.
 */
final class CacheItem implements Serializable {
    enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    final String key;
    /**
     * Empty means no file; trimming deletes only non-empty paths that exist.
     */
    String filePath = "";
    CacheStatus status = CacheStatus.READY;
    int progress;
    int audioId;
    boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    static CacheItem empty() {
        // A new instance on each call, so callers never share one blank.
        return new CacheItem("");
    }
}
