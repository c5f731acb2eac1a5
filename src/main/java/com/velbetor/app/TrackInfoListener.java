/*
 * A single-method callback that receives a TrackInfo through onTrackInfo.
 */
package com.velbetor.app;

interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
