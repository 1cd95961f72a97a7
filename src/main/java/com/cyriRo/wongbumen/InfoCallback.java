package com.cyriRo.wongbumen;

/**
 * Hears a track's tags, or null when the track has none.
 */
interface InfoCallback {
    /**
     * When called from handleTrackResult this runs on the main thread.
     */
    void onTrackInfo(TrackInfo info);
}
