package com.velbetor.app;

/**
 * What a track's file says of it.
 */
class TrackInfo {

    String artist;
    String album;
    String genre;
}
