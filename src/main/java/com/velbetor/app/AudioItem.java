/*
 * Holds one track's file, title, description and type, all fixed in the constructor.
 */
package com.velbetor.app;

/**
 * One track of a playlist.
 */
class AudioItem {

    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
