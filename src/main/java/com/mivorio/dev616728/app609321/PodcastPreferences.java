/*
 * Reads the saved playback mode from the default shared preferences, giving STREAM when none is
 * saved.
 */
package com.mivorio.dev616728.app609321;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferences {
    private static final String PLAYBACK_MODE = "playback_mode";

    public static PlaybackMode getPlaybackMode(Context context) {
        // Enum valueOf throws IllegalArgumentException if the saved string names no PlaybackMode
        // constant.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
