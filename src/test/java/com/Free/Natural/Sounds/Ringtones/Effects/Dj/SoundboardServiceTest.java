/*
 * Runs the soundboard service under Robolectric with shadow media players and a two-track "mix"
 * playlist handed to AudioService as if just loaded. Commands are start intents whose action is
 * the soundboard prefix plus a name. send() delivers one and drains the main looper, so the work
 * the service posts runs before the assertions. Tests check the playback state, audio focus, the
 * foreground and plain notifications, and what the player holds after play, pause, resume, skip,
 * rewind, stop and a focus loss.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.soundboard.action.";
    private Application app;
    private ShadowAudioManager audio;
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        for (String source : new String[] {"/sounds/rain.ogg", "/sounds/wind.ogg", "/sounds/sea.ogg"}) {
            // Each source reports a length of 60000 ms and prepares with no delay, so it can be
            // played and seeked at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // Rain is track 0, which PLAY starts, and Wind is track 1, which SKIP reaches.
        AudioService.onPlaylistLoaded(new Playlist("mix", new ArrayList<>(Arrays.asList(
                new Playlist.Track("/sounds/rain.ogg", "Rain", "", "nature"),
                new Playlist.Track("/sounds/wind.ogg", "Wind", "", "nature")))));
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
    }

    private void send(String action) {
        send(new Intent(ACTION + action));
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void playsTheCurrentTrackWithFocusAndANotification() {
        // PLAY requests audio focus, starts the current track, and goes to the foreground with
        // notification id 1, whose text is the title and the playing string.
        send("PLAY");
        assertNotNull(audio.getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(FocusState.Focused, service.focusState);
        assertEquals(PlaybackState.Playing, service.state);
        assertTrue(service.player.isPlaying());
        assertEquals(DataSource.toDataSource("/sounds/rain.ogg"), shadowOf(service.player).getDataSource());
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Rain (" + app.getString(R.string.audio_notification_playing) + ")", shadowOf(notification).getContentText());

        service.player.seekTo(30000);
        // A second PLAY starts the track over: from 30000 ms the position returns to 0.
        send("PLAY");
        assertEquals(0, service.player.getCurrentPosition());
        assertTrue(service.player.isPlaying());
    }

    @Test
    public void playsAUrl() {
        // The URL action carries its source as the intent's data. The title is the last path
        // segment, "sea.ogg".
        send(new Intent(ACTION + "URL", Uri.parse("/sounds/sea.ogg")));
        assertEquals(DataSource.toDataSource("/sounds/sea.ogg"), shadowOf(service.player).getDataSource());
        assertEquals(PlaybackState.Playing, service.state);
        assertEquals("sea.ogg", service.getTitle());
    }

    @Test
    public void pausesOnAskingAndWhenTheHeadphonesArePulled() {
        // With nothing playing, PAUSE_IF_PLAYING leaves the service Stopped.
        send("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Stopped, service.state);
        send("PLAY");
        // PAUSE leaves the foreground but posts notification id 2. It abandons the same focus
        // request object that buildAudioFocusRequest() returns.
        send("PAUSE");
        assertEquals(PlaybackState.Paused, service.state);
        assertFalse(service.player.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(notifications()).getNotification(2));
        assertSame(service.buildAudioFocusRequest(), audio.getLastAbandonedAudioFocusRequest());

        send("PLAY");
        send("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, service.state);
        send("PLAY");
        // Pulling the headphones is simulated with the noisy broadcast, which pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Paused, service.state);
    }

    @Test
    public void resumesOnlyAPausedSound() {
        // With no player yet, PLAY_IF_PAUSED creates none.
        send("PLAY_IF_PAUSED");
        assertNull(service.player);
        send("PLAY");
        service.player.seekTo(30000);
        send("PAUSE");
        // Resuming keeps the position paused at 30000 ms.
        send("PLAY_IF_PAUSED");
        assertEquals(PlaybackState.Playing, service.state);
        assertTrue(service.player.isPlaying());
        assertEquals(30000, service.player.getCurrentPosition());
        assertEquals("Rain (" + app.getString(R.string.audio_notification_playing) + ")",
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void skipsToTheNextTrackAndRewinds() {
        send("PLAY");
        // SKIP moves to Wind and keeps playing. REWIND returns the position to 0.
        send("SKIP");
        assertEquals(DataSource.toDataSource("/sounds/wind.ogg"), shadowOf(service.player).getDataSource());
        assertEquals("Wind", service.getTitle());
        assertEquals(PlaybackState.Playing, service.state);
        service.player.seekTo(30000);
        send("REWIND");
        assertEquals(0, service.player.getCurrentPosition());
    }

    @Test
    public void stopsReleasesAndClearsTheNotification() {
        send("PLAY");
        // STOP releases the player, gives up focus, leaves the foreground and removes every
        // notification.
        send("STOP");
        assertNull(service.player);
        assertEquals(PlaybackState.Stopped, service.state);
        assertEquals(FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void pausesWhenAnotherAppTakesTheFocus() {
        send("PLAY");
        // Another app's transient loss, even when ducking is allowed, pauses playback and drops
        // focus. This matches a focus request built to pause when ducked.
        audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(PlaybackState.Paused, service.state);
        assertEquals(FocusState.NoFocus, service.focusState);
        assertTrue(service.buildAudioFocusRequest().willPauseWhenDucked());
    }

    @Test
    public void bindingHandsBackTheService() {
        // The binder hands back this exact service instance.
        assertSame(service, ((LocalBinder<?>) service.onBind(new Intent())).getService());
    }
}
