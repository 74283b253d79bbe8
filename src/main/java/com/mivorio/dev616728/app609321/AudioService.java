/*
 * Runs audio playback as an Android service: start intents and bound callers drive one MediaPlayer
 * at a time through play, pause, skip, rewind and stop. Each of these routes through
 * setPlayerState, which applies the change to the player and mirrors the state into the playlist.
 * It then broadcasts the new state and calls the hooks that refresh the notification or stop the
 * service. Tracks come from the Playlist or a bare URL, are prepared asynchronously, and advance
 * on completion. Audio focus is tracked in focusState and resumePlayback, which the focus listener
 * and pause and stop update together.
 */
package com.mivorio.dev616728.app609321;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    public enum AudioFocusState {
        Focused, NoFocus
    }

    /**
     * Requests and abandons focus on the STREAM_MUSIC stream, and writes the outcome of focus
     * changes back into the service's focusState, resumePlayback and player state.
     */
    public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        public boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        public void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            focusState = AudioFocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // On a focus gain, playback restarts only when the track is paused and resumePlayback
            // is still set from an earlier focus loss; a paused track is otherwise left paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocusState.Focused;
                if (resumePlayback && playerState == PlayerState.Paused) {
                    setPlayerState(PlayerState.Playing);
                }
                return;
            }
            focusState = AudioFocusState.NoFocus;
            boolean playing = playerState == PlayerState.Playing;
            // Only a permanent AUDIOFOCUS_LOSS clears the resume flag. For example, a transient
            // loss while Playing sets resumePlayback to true and pauses; a later AUDIOFOCUS_GAIN
            // then returns to Playing.
            resumePlayback = playing && focusChange != AudioManager.AUDIOFOCUS_LOSS;
            if (playing) {
                // pause(false) keeps the resumePlayback value just computed, whereas a user pause
                // clears it.
                pause(false);
            }
        }
    }

    public class MediaControls {
        public enum MediaAction {
            SEEK_TO
        }

        private final MediaPlayer player;

        MediaControls(MediaPlayer player) {
            this.player = player;
        }

        /**
         * The result depends only on the current track: it is true whenever a track is playing or
         * paused and its type is not a live stream.
         */
        public boolean isActionSupported(MediaAction action) {
            return hasCurrentTrack() && !currentItem.trackType.isLiveStream();
        }

        public void seekTo(int msecs) {
            player.seekTo(msecs);
            // Broadcasts the target position right after the seek is issued, without waiting for
            // the player to finish seeking.
            onPositionChanged(TimeFormatter.format(msecs), msecs);
        }
    }

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /**
     * Sent with every state broadcast; each PLAY intent may replace it through its PLAYER_TYPE
     * extra, and the old value is kept when that extra is absent.
     */
    public int playerType;
    protected PlayerState playerState = PlayerState.Stopped;
    protected MediaControls mediaControls;
    protected AudioFocusState focusState = AudioFocusState.NoFocus;
    protected AudioFocusHelper audioFocus;
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Set when playback should restart on the next focus gain; cleared by a user pause, by stop
     * and by permanent focus loss.
     */
    private boolean resumePlayback;
    /**
     * Text shown in the notification, rebuilt from getNowPlayingText whenever playback starts or
     * pauses.
     */
    private String notificationText = "";

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY below means the system does not recreate the
        // service with a null intent after killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                playerType = intent.getIntExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", playerType);
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Guards against running the stop path, with its broadcast and stopSelf, a second time
        // when the service has already stopped.
        if (playerState != PlayerState.Stopped) {
            stop();
        }
        super.onDestroy();
    }

    /**
     * The play and pause PendingIntents use different request codes, so the system keeps them as
     * distinct intents.
     */
    int getPlayCode() {
        return 3;
    }

    int getPauseCode() {
        return 4;
    }

    public String getPlayAction() {
        return "com.mivorio.dev616728.app609321.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev616728.app609321.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev616728.app609321.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev616728.app609321.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev616728.app609321.audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        // Preparing does not count as having a track, so position and duration read -1 until
        // onPrepared fires.
        return mediaPlayer != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
    }

    public int getCurrentPosition() {
        return hasCurrentTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int msecs) {
        // mediaControls is null before the first prepare and after every release, so seeks made
        // then are dropped.
        if (mediaControls != null && mediaControls.isActionSupported(MediaControls.MediaAction.SEEK_TO)) {
            mediaControls.seekTo(msecs);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.playlistOrder : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    /**
     * Falls back to the URI when the title is empty, and to "" when there is no item.
     */
    public String getTrackName() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public String getNowPlayingText() {
        // Example: title "Song", artist "A", empty album and year "1999" give "Song (A, 1999)".
        // With no title at all, the track name or URI is used.
        if (currentItem == null || TextUtils.isEmpty(currentItem.title)) {
            return getTrackName();
        }
        StringBuilder details = new StringBuilder();
        for (String part : new String[] {currentItem.artist, currentItem.album, currentItem.year}) {
            if (!TextUtils.isEmpty(part)) {
                details.append(details.length() > 0 ? ", " : "").append(part);
            }
        }
        return details.length() > 0 ? currentItem.title + " (" + details + ")" : currentItem.title;
    }

    void play(Intent playIntent) {
        if (playlist == null) {
            return;
        }
        // Defaults to the playlist's current index, so a PLAY intent without an index resumes or
        // restarts the current track.
        int index = playIntent.getIntExtra("com.mivorio.dev616728.app609321.extra.TRACK_INDEX",
                playlist.getCurrentIndex());
        // If the requested track is already loaded and matches the playlist, playback simply
        // resumes without preparing again.
        if (hasCurrentTrack() && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            setPlayerState(PlayerState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            prepare(playlist.getCurrentItem());
        }
    }

    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Plays an ad-hoc URL item without moving the playlist index.
            prepare(new AudioItem(url, null, null, AudioItem.TrackType.URL));
        }
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            play(intent);
        }
    }

    void pause(boolean byUser) {
        if (byUser) {
            // A user pause cancels any pending resume after a focus gain; a focus-driven pause
            // keeps it.
            resumePlayback = false;
        }
        if (hasCurrentTrack()) {
            setPlayerState(PlayerState.Paused);
        }
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pause(true);
        }
    }

    void stop() {
        resumePlayback = false;
        setPlayerState(PlayerState.Stopped);
    }

    void skip() {
        // MANUAL advancing is used here, while completion uses AUTOMATIC; Playlist decides whether
        // either move is allowed.
        if (playlist != null && playlist.advance(Playlist.PlaylistAddMode.MANUAL)) {
            prepare(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.moveToPrevious()) {
            prepare(playlist.getCurrentItem());
        }
    }

    void requestAudioFocus() {
        // A focus request is made only when focus is not already held; focusState becomes Focused
        // only if the request is granted.
        if (focusState != AudioFocusState.Focused && audioFocus != null
                && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = AudioFocusState.Focused;
        }
    }

    private void prepare(AudioItem item) {
        // Releasing first ensures that only one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset() && item.uri.matches("(?i)https?:.*");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaControls = new MediaControls(mediaPlayer);
        // The state and track-change broadcasts go out before loading starts, so listeners already
        // see Preparing with the new title.
        setPlayerState(PlayerState.Preparing);
        onTrackChanged(getTrackName());
        try {
            if (item.isAsset()) {
                // Asset paths are prefixed with the playlist's folder, so folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                String folder = playlist != null ? playlist.assetFolder : null;
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; onPrepared later moves the state to Playing.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure while opening or setting the source goes through the normal error path,
            // which stops the service and broadcasts ERROR.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // Dropping mediaControls together with the player keeps seeks from reaching a released
            // player.
            mediaControls = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message = getString(R.string.audio_error_playing, getTrackName());
        stop();
        sendBroadcast(newBroadcast("ERROR").putExtra("com.mivorio.dev616728.app609321.extra.ERROR_MESSAGE", message));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    protected void setPlayerState(PlayerState state) {
        // The player is changed before the state is recorded. Playing first requests focus; Paused
        // and Playing do nothing to the player when none exists.
        if (state == PlayerState.Playing && mediaPlayer != null) {
            requestAudioFocus();
            mediaPlayer.start();
        } else if (state == PlayerState.Paused && mediaPlayer != null) {
            mediaPlayer.pause();
        } else if (state == PlayerState.Stopped) {
            // Stopping releases the player, gives up focus and removes the notification before the
            // hooks run.
            releasePlayer();
            if (audioFocus != null) {
                audioFocus.abandonFocus();
            }
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        }
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Every transition is broadcast, including repeated ones, carrying the state name and the
        // player type.
        sendBroadcast(newBroadcast("STATE_CHANGED")
                .putExtra("com.mivorio.dev616728.app609321.extra.STATE", state.name())
                .putExtra("com.mivorio.dev616728.app609321.extra.PLAYER_TYPE", playerType));
        if (state == PlayerState.Playing) {
            onPlaybackStarted();
        } else if (state == PlayerState.Paused) {
            onPlaybackPaused();
        } else if (state == PlayerState.Stopped) {
            onPlaybackStopped();
        }
    }

    protected void setNotificationText(String text) {
        notificationText = text;
    }

    protected void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating the same channel again on each update is a no-op, so this call is repeated on
        // every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is used only on API 23 and later, where the flag exists.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        boolean playing = playerState == PlayerState.Playing;
        // The single action button toggles playback: while playing it sends PAUSE back to this
        // service class, and otherwise it sends PLAY.
        Intent toggle = new Intent(playing ? getPauseAction() : getPlayAction(), null, this, getClass());
        // The notification is ongoing only while playing, so the user can dismiss it once playback
        // is paused.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playing)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.audio_notification_pause : R.string.audio_notification_play),
                        PendingIntent.getService(this, playing ? getPauseCode() : getPlayCode(), toggle, flags));
        // Tapping the notification opens the activity class named by the playlist, when one is
        // set.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    protected void onPlaybackCompleted() {
        // Advances automatically when the playlist allows it; otherwise the service stops, which
        // also ends the service.
        if (playlist != null && playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    protected void onPlaybackStarted() {
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    protected void onPlaybackPaused() {
        setNotificationText(getNowPlayingText() + " (" + getString(R.string.audio_notification_paused) + ")");
        updateNotification();
    }

    protected void onPlaybackStopped() {
        // Every transition to Stopped ends the service through this call.
        stopSelf();
    }

    protected void onTrackChanged(String trackName) {
        // Sends two broadcasts: a bare track-change signal, and the new now-playing text.
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.mivorio.dev616728.app609321.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    protected void onPositionChanged(String position, long msecs) {
        sendBroadcast(newBroadcast("POSITION_CHANGED")
                .putExtra("com.mivorio.dev616728.app609321.extra.SEEK_POSITION", (int) msecs));
    }

    private Intent newBroadcast(String name) {
        // Broadcast actions are the package's broadcast prefix plus the event name, for example
        // "...broadcast.STATE_CHANGED".
        Intent intent = new Intent("com.mivorio.dev616728.app609321.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
