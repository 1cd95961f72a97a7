package com.cyriRo.wongbumen;

/**
 * What fetching a track gave: the path of its file, or null when there is none.
 */
final class TrackResult {
    /**
     * Null for an empty uri and for a cancelled or failed fetch.
     */
    final String file;

    TrackResult(String file) {
        this.file = file;
    }
}
