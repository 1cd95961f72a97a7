package com.cyriRo.wongbumen;

/**
 * One track of a playlist: the URI of its file, its title, its description and its track type.
 */
final class AudioItem {
    /**
     * Any field may be null when read from a playlist file that lacks it.
     */
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
