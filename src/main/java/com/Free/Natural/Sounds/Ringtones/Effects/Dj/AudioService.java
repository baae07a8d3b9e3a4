package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that the playlist service hands over, or a single address,
 * with audio focus and a notification. Subclasses name the actions, notification ids and focus
 * handling, and hear of each step through the hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    private static final String CHANNEL_ID = "audio_playback";

    // the playlist handed over by the playlist service, and the track played from it
    private static volatile Playlist playlist;
    private static volatile int trackIndex;

    FocusState focusState = FocusState.NoFocus;
    FocusManager focusManager;
    PlaybackState state = PlaybackState.Stopped;
    Player player;
    private String title = "";
    private String notificationText = "";
    private NotificationManager notificationManager;

    public abstract String getActionPlay();

    public abstract String getActionPause();

    public abstract String getActionStop();

    public abstract String getActionSkip();

    public abstract String getActionRewind();

    abstract int getForegroundId();

    abstract int getBackgroundId();

    abstract void requestFocusIfNeeded();

    abstract AudioFocusRequest buildAudioFocusRequest();

    abstract void abandonFocusIfOwned();

    protected abstract void onProgress(String title, long amount);

    protected abstract void onPlayStarted();

    protected abstract void onPlayPaused();

    protected abstract void onPlayStopped();

    protected abstract void onPlaySkipped();

    protected abstract void onSourceChanged(String url);

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
        trackIndex = 0;
    }

    /**
     * The expanded playlist starts with the tracks it had, so the current track stays.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusManager = new FocusManager(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_playing), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    String getTitle() {
        return title;
    }

    void setNotificationText(final String text) {
        notificationText = text;
    }

    /**
     * Starts or pauses the player to match the new state.
     */
    void setState(final PlaybackState newState) {
        state = newState;
        if (player == null) {
            return;
        }
        if (newState == PlaybackState.Playing && !player.isPlaying()) {
            player.start();
            onPlayStarted();
        } else if (newState == PlaybackState.Paused && player.isPlaying()) {
            player.pause();
            onPlayPaused();
        }
    }

    /**
     * While playing, the notification keeps the service in the foreground under the foreground
     * id; otherwise it stands under the background id.
     */
    void updateNotification() {
        final Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setContentText(notificationText)
                .setOngoing(state == PlaybackState.Playing)
                .build();
        if (state == PlaybackState.Playing) {
            notificationManager.cancel(getBackgroundId());
            startForeground(getForegroundId(), notification);
        } else {
            stopForeground(true);
            notificationManager.notify(getBackgroundId(), notification);
        }
    }

    /**
     * Resumes a paused or playing sound, or else prepares the playlist's current track.
     */
    void play(final Intent intent) {
        requestFocusIfNeeded();
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // a resumed sound reads as a newly prepared one
            onPrepared(player);
        } else if (state != PlaybackState.Preparing) {
            final Playlist current = playlist;
            if (current != null && trackIndex < current.tracks.size()) {
                prepare(current.tracks.get(trackIndex).file, current.tracks.get(trackIndex).title);
            }
        }
    }

    /**
     * Plays the address in the intent's data: a web address or a file path.
     */
    void playUrl(final Intent intent) {
        final String url = intent.getDataString();
        if (url != null) {
            requestFocusIfNeeded();
            prepare(url, Uri.parse(url).getLastPathSegment());
        }
    }

    /**
     * Pauses a playing sound; releaseFocus gives the audio focus back, as a pause asked for
     * does and a pause for a lost focus needs not.
     */
    void pause(final boolean releaseFocus) {
        if (state == PlaybackState.Playing) {
            setState(PlaybackState.Paused);
            setNotificationText(title);
            updateNotification();
        }
        if (releaseFocus) {
            abandonFocusIfOwned();
        }
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(final Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    /**
     * Goes on to the playlist's next track, after the last one to the first.
     */
    void skip() {
        final Playlist current = playlist;
        if (current != null && !current.tracks.isEmpty()) {
            trackIndex = (trackIndex + 1) % current.tracks.size();
            requestFocusIfNeeded();
            prepare(current.tracks.get(trackIndex).file, current.tracks.get(trackIndex).title);
            onPlaySkipped();
        }
    }

    void rewind() {
        if ((state == PlaybackState.Playing || state == PlaybackState.Paused)
                && player.supports(PlayerCapabilities.PlaybackCapability.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    void stop() {
        releasePlayer();
        state = PlaybackState.Stopped;
        abandonFocusIfOwned();
        stopForeground(true);
        notificationManager.cancel(getBackgroundId());
        onPlayStopped();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Sets up a new player for the source; onPrepared hears when it is ready.
     */
    private void prepare(final String url, final String sourceTitle) {
        releasePlayer();
        title = sourceTitle;
        player = new Player();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(final MediaPlayer mediaPlayer, final int percent) {
                onProgress(title, percent);
            }
        });
        try {
            player.setDataSource(url);
            player.prepareAsync();
            state = PlaybackState.Preparing;
            onSourceChanged(url);
        } catch (IOException e) {
            releasePlayer();
            state = PlaybackState.Stopped;
        }
    }
}
