package com.cyriRo.wongbumen;

/**
 * Keeps the playlist that the playlist managers last told it of.
 */
final class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen by the others.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
