/*
 * Lists playback modes; STREAM is the only one declared.
 */
package com.mivorio.dev616728.app609321;

public enum PlaybackMode {
    STREAM
}
