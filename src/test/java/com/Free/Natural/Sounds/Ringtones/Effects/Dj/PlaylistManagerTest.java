/*
 * Drives the playlist manager service by calling onHandleIntent directly, then reads the status it
 * records in its preferences. Each step's outcome is therefore checked as a PlaylistStatus and as
 * the ordered list of broadcast names it sent. setUp installs a one-track "mix" playlist as
 * current, with modes 1, 2, 3 and volume 0.5, so that save, load and expand work on known input.
 * Expand tests feed four framework string arrays as the parallel files, titles, descriptions and
 * types of the added tracks.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the manager reads, such as FILENAME or MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.PlaylistManager.extra.";
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private Audioplayer_1598445335_c41e83e588_PlaylistManager service;
    private ServiceController<Audioplayer_1598445335_c41e83e588_PlaylistManager> controller;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot of the action, such as PLAYLIST_SAVED, so
            // tests can compare plain names.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            // Each action is the manager's prefix, then "broadcast.", then the name.
            filter.addAction(Audioplayer_1598445335_c41e83e588_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(Audioplayer_1598445335_c41e83e588_PlaylistManager.class).create();
        service = controller.get();
        final Playlist playlist = new Playlist("mix", new ArrayList<>(Arrays.asList(
                new Playlist.Track("rain.ogg", "Rain", "Soft rain", "nature"))));
        playlist.playMode = 1;
        playlist.shuffleMode = 2;
        playlist.repeatMode = 3;
        playlist.volume = 0.5f;
        // The current playlist is static, so each test starts from this one. Tests that clear it
        // see the change in later steps.
        Audioplayer_1598445335_c41e83e588_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Delivers the intent as the host's worker would. */
    private PlaylistStatus handle(String action, String filename) {
        // Builds the intent from the prefix plus "action." and the action name, with the filename
        // as an extra.
        return handle(new Intent(Audioplayer_1598445335_c41e83e588_PlaylistManager.getPrefix() + "action." + action)
                .putExtra(EXTRA + "FILENAME", filename));
    }

    private PlaylistStatus handle(Intent intent) {
        // Called directly as the host's worker would call it. The looper is then drained so queued
        // broadcasts reach the receiver before readStatus() reads the last recorded step.
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return Audioplayer_1598445335_c41e83e588_PlaylistManager.readStatus(app);
    }

    private PlaylistStatus load(String filename) {
        return handle(Audioplayer_1598445335_c41e83e588_PlaylistManager.createLoadIntent(app, filename));
    }

    private Intent expandIntent() {
        // Framework arrays give string resources of known contents. The number of added tracks is
        // the length of the files array.
        return new Intent(Audioplayer_1598445335_c41e83e588_PlaylistManager.getPrefix() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.imProtocols)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes);
    }

    @Test
    public void savesTheCurrentPlaylist() {
        // A named save succeeds and writes the file among the app's files.
        assertEquals(PlaylistStatus.SAVED, handle("SAVE", "mix.json"));
        assertTrue(app.getFileStreamPath("mix.json").exists());
        // An empty filename, and then a null current playlist, each end in ERROR_SAVING with an
        // ERROR broadcast.
        assertEquals(PlaylistStatus.ERROR_SAVING, handle("SAVE", ""));
        Audioplayer_1598445335_c41e83e588_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, handle("SAVE", "none.json"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcasts);
    }

    @Test
    public void loadsASavedPlaylistWhole() {
        handle("SAVE", "mix.json");
        // Clearing the current playlist first proves that the load below reads it from the file.
        Audioplayer_1598445335_c41e83e588_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.FRESH, load("mix.json"));
        final Playlist loaded = Audioplayer_1598445335_c41e83e588_PlaylistManager.getCurrentPlaylist();
        // The loaded playlist is the same object that AudioService holds in its static playlist
        // field.
        assertSame(loaded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals("mix", loaded.id);
        final Playlist.Track track = loaded.tracks.get(0);
        assertEquals(Arrays.asList("rain.ogg", "Rain", "Soft rain", "nature"), Arrays.asList(track.file, track.title, track.description, track.type));
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(loaded.playMode, loaded.shuffleMode, loaded.repeatMode));
        assertEquals(0.5f, loaded.volume, 0f);
        // Index 1, because index 0 holds PLAYLIST_SAVED from the save above.
        assertEquals("PLAYLIST_LOADED", broadcasts.get(1));
    }

    @Test
    public void aMissingStaleOrUnnamedFileIsNotLoaded() throws Exception {
        // A file that does not exist gives NOT_FOUND and broadcasts PLAYLIST_NOT_LOADED.
        assertEquals(PlaylistStatus.NOT_FOUND, load("none.json"));
        handle("SAVE", "old.json");
        // The file was saved at least 20 ms before this load, which is past the 10 ms maximum age,
        // so the load reports STALE.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, handle(new Intent(Audioplayer_1598445335_c41e83e588_PlaylistManager.getPrefix() + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // An empty filename is an error rather than NOT_FOUND.
        assertEquals(PlaylistStatus.ERROR_LOADING, load(""));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"), broadcasts);
        // None of the failed loads replaced the current playlist.
        assertEquals("mix", Audioplayer_1598445335_c41e83e588_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        // With SAVE_AFTER_EXPANDING, the last recorded step is SAVED, and the broadcasts come as
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        assertEquals(PlaylistStatus.SAVED, handle(expandIntent().putExtra(EXTRA + "FILENAME", "mix.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        final Playlist expanded = Audioplayer_1598445335_c41e83e588_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals("mix", expanded.id);
        assertEquals(1 + app.getResources().getStringArray(android.R.array.emailAddressTypes).length, expanded.tracks.size());
        // Index 0 is the "Rain" track from setUp, so index 1 is the first added track, titled by
        // the first entry of the titles array.
        assertEquals(app.getResources().getStringArray(android.R.array.postalAddressTypes)[0], expanded.tracks.get(1).title);
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(expanded.playMode, expanded.shuffleMode, expanded.repeatMode));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        // Without the save flag, expanding ends at EXPANDED.
        assertEquals(PlaylistStatus.EXPANDED, handle(expandIntent()));

        Audioplayer_1598445335_c41e83e588_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, handle(expandIntent()));
    }

    @Test
    public void aCancelDropsTheResultOfALoadOrAnExpand() {
        handle("SAVE", "mix.json");
        final Playlist current = Audioplayer_1598445335_c41e83e588_PlaylistManager.getCurrentPlaylist();
        // CANCEL arrives through onStartCommand, as the host delivers it. Both the later load and
        // expand then report being cancelled, and the current playlist stays the same object.
        service.onStartCommand(new Intent(Audioplayer_1598445335_c41e83e588_PlaylistManager.getPrefix() + "action.CANCEL"), 0, 2);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, load("mix.json"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, handle(expandIntent()));
        assertSame(current, Audioplayer_1598445335_c41e83e588_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesReadWhatTheStepsWrite() {
        // A failed save leaves no saving step recorded.
        handle("SAVE", "");
        assertFalse(Audioplayer_1598445335_c41e83e588_PlaylistManager.isSaving(app));
        // a step in progress, as another process sees it
        app.getSharedPreferences("com.Free.Natural.Sounds.Ringtones.Effects.Dj.Audioplayer_1598445335_c41e83e588.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // The test expects all three queries to report true while the recorded step is EXPANDING.
        assertTrue(Audioplayer_1598445335_c41e83e588_PlaylistManager.isExpanding(app));
        assertTrue(Audioplayer_1598445335_c41e83e588_PlaylistManager.isLoading(app));
        assertTrue(Audioplayer_1598445335_c41e83e588_PlaylistManager.isSaving(app));
        // A finished save replaces the recorded step, so isExpanding() turns false.
        handle("SAVE", "mix.json");
        assertFalse(Audioplayer_1598445335_c41e83e588_PlaylistManager.isExpanding(app));
    }
}
