package com.velbetor.app;

import java.util.List;

/**
 * The tracks a resolved playlist holds; none when it could not be resolved.
 */
class PlaylistResult {

    final List<AudioItem> tracks;

    PlaylistResult(List<AudioItem> tracks) {
        this.tracks = tracks;
    }
}
