/*
 * A soundboard version of AudioService that turns start intents into playback commands and
 * supplies the action strings and play and pause codes the base class asks for. The lifecycle
 * hooks for completion, start, stop, pause, track change and position change are final and empty.
 * When the media player is prepared, it marks itself Playing and refreshes the notification with
 * the track name. Playing a sound again while one is playing first seeks back to zero, so the
 * sound restarts from the beginning.
 */
package com.mivorio.dev616728.app609321;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Final and empty, so subclasses cannot react to completion.
     */
    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set first, then the text is built as the track name followed by the playing
        // string in parentheses, as in "Bell (" + string + ")".
        setPlayerState(PlayerState.Playing);

        // Get the title of the track for the notification area
        setNotificationText(getTrackName() + " (" + getString(R.string.audio_notification_playing) + ")");

        // Update the notification
        updateNotification();
    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onTrackChanged(String trackName) {

    }

    @Override
    protected final void onPositionChanged(String position, long msecs) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and so is an action that matches none of the strings below.
        if (intent != null) {
            String action = intent.getAction();
            // These strings match the getters further down, so intents built from those getters
            // arrive here; URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter.
            if ("com.mivorio.dev616728.app609321.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev616728.app609321.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev616728.app609321.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev616728.app609321.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev616728.app609321.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev616728.app609321.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev616728.app609321.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev616728.app609321.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the system kills the service, it is not recreated until a new start intent is
        // delivered.
        return START_NOT_STICKY;
    }

    @Override
    final int getPlayCode() {
        // The play and pause codes must stay distinct (1 and 2) for the base class to tell them
        // apart.
        return 1;
    }

    @Override
    final int getPauseCode() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev616728.app609321.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev616728.app609321.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev616728.app609321.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev616728.app609321.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev616728.app609321.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent playIntent) {
        // If already playing, seek back to the beginning before playing again
        if (playerState == PlayerState.Playing
                && mediaControls != null
                && mediaControls.isActionSupported(MediaControls.MediaAction.SEEK_TO)) {
            // The seek happens only when the controls report SEEK_TO support; otherwise super.play
            // runs without rewinding.
            mediaControls.seekTo(0);
        }

        super.play(playIntent);
    }

    @Override
    final void requestAudioFocus() {
        // A failed request leaves focusState unchanged, so the next call tries again; a missing
        // audioFocus skips the request.
        if (focusState != AudioFocusState.Focused && audioFocus != null
                && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocusState.Focused;
        }
    }
}
