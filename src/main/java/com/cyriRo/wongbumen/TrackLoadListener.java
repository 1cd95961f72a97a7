/*
 * Load callback for one AudioItem: results go to the player's static handleTrackResult together
 * with that item, and messages are kept only as the player's error text.
 */
package com.cyriRo.wongbumen;

final class TrackLoadListener
implements TrackLoader.LoadCallback {
    final Audioplayer_1613315972_edb543cf5b player;
    final AudioItem item;

    TrackLoadListener(Audioplayer_1613315972_edb543cf5b player, AudioItem audioItem) {
        this.player = player;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        Audioplayer_1613315972_edb543cf5b.handleTrackResult(this.player, this.item, trackResult);
    }

    @Override
    public final void onMessage(String message, int messageId) {
        // Only message ids -3 and -1 are stored; any other message is dropped, and each match
        // overwrites the previous one.
        if (messageId == -3 || messageId == -1) {
            this.player.trackErrorMessage = message;
        }
    }
}
