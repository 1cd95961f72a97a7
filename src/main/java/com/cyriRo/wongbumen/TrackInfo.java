package com.cyriRo.wongbumen;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    /**
     * Kept as the text read from the tag, not parsed to a number.
     */
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
