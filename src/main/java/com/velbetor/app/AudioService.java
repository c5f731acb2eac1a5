package com.velbetor.app;

/**
 * The app's audio side, as far as the playlist managers reach it: it is told which playlist
 * was loaded or expanded last.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
