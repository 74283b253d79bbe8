package com.mivorio.dev616728.app609321;

public interface TrackMetadataListener {
    // metadata is null where the track's tags can't be read.
    void onMetadataReceived(TrackMetadata metadata);
}
