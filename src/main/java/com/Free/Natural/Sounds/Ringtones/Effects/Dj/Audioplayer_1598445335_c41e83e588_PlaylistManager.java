/*
 * Runs playlist jobs on IntentService's single worker thread: loading a stored playlist file,
 * expanding the current playlist with tracks from string-array resources and optionally saving it,
 * and saving the current playlist. Callers start it with action intents such as the one
 * createLoadIntent builds. Each job moves through PlaylistStatus values via setStatus, which keeps
 * the status in a field and in shared preferences, so readStatus, isLoading, isSaving and
 * isExpanding can query it from other components. Results go out as local broadcasts carrying
 * filename, playlist id or status extras, and a loaded or expanded playlist becomes the static
 * currentPlaylist that the expand and save actions read. A cancel intent is caught in
 * onStartCommand on the main thread and flags the loader, the expander and the cancelled field,
 * which the worker checks.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598445335_c41e83e588_PlaylistManager extends IntentService {
    private static final String TAG = "PlaylistManager";
    private static final String PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Dj.Audioplayer_1598445335_c41e83e588";
    private static final String PREFS_NAME;
    private static final String PREFIX;
    private static final String EXTRA_PREFIX;
    private static final String ACTION_LOAD;
    private static final String ACTION_EXPAND_AND_SAVE;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_ERROR;
    private static final String KEY_STATUS;
    private static final String KEY_FILENAME;
    private static final String KEY_PLAYLIST_ID;
    private static final String KEY_FILES_RES_ID;
    private static final String KEY_TITLES_RES_ID;
    private static final String KEY_DESCRIPTIONS_RES_ID;
    private static final String KEY_TRACK_TYPES_RES_ID;
    private static final String KEY_MAX_AGE_MILLISECS;
    private static final String KEY_SAVE_AFTER_EXPANDING;
    /**
     * Shared by every instance and by callers of getCurrentPlaylist and setCurrentPlaylist;
     * onHandleIntent sets it after a successful load or expansion, and the expand and save actions
     * read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the Storage of the running load or save so onDestroy and a cancel intent can mark it
     * CANCELLED while the worker uses it.
     */
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value persisted by setStatus; broadcastError and the NOT_LOADED broadcast
     * copy its name into KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static {
        // Shared preferences file name; the action and broadcast names below are all built on
        // PREFIX, which extends it.
        PREFS_NAME = PACKAGE + "." + TAG;
        PREFIX = PREFS_NAME + ".";
        // Extras use the app package without the player prefix
        EXTRA_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Dj." + TAG + ".extra.";
        ACTION_LOAD = PREFIX + "action.LOAD";
        ACTION_EXPAND_AND_SAVE = PREFIX + "action.EXPAND";
        ACTION_SAVE = PREFIX + "action.SAVE";
        ACTION_CANCEL = PREFIX + "action.CANCEL";
        BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
        BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
        KEY_STATUS = EXTRA_PREFIX + "STATUS";
        KEY_FILENAME = EXTRA_PREFIX + "FILENAME";
        KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
        KEY_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
        KEY_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
        KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
        KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
        KEY_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
        KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    }

    public Audioplayer_1598445335_c41e83e588_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598445335_c41e83e588_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598445335_c41e83e588_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a stored file is
        // accepted whatever its timestamp.
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or marked FAILED. A
     * failure without an exception also sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.Storage();
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            final long millis = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);
            // A cancelled loader that did not fail sets no status here, leaving LOADING for
            // onHandleIntent to replace with CANCELLED_LOADING.
            if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.Storage.State.FAILED) {
                final long age = millis - this.playlistLoader.timestamp;
                // A max age of 0 or less disables the check, and a negative age, meaning a stored
                // timestamp ahead of now, also counts as stale. Example: now 100000, timestamp
                // 40000 and max 50000 give age 60000, so STALE and null.
                if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = new Playlist(this.playlistLoader, this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, while currentPlaylist is set later in
                // onHandleIntent, after its cancellation check.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (this.playlistLoader.state == Playlist.Storage.State.FAILED) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the status persisted by setStatus under the key "STATUS". An absent key gives
        // UNKNOWN, and a stored name that is no PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audioplayer_1598445335_c41e83e588_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist currentPlaylist, final String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, which carries the filename only when it is non-null.
        if (currentPlaylist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Kept in playlistLoader so a cancel intent can reach it; onDestroy does not flag it while
        // status is SAVING.
        this.playlistLoader = new Playlist.Storage(currentPlaylist);
        try {
            this.playlistLoader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field must be set before broadcastError, which reads it; commit writes the
        // preference synchronously, so the new value is stored once this returns.
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status; the filename and playlist id extras are added only when
     * non-null, so receivers must allow for their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(KEY_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and, in isSaving, as saving, since an expansion can end in
     * a save through savePlaylist.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast in this class can use
        // this local manager, which delivers only within the app process.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A queued or running loader is marked CANCELLED unless status is SAVING, so the Storage
        // of a save is not flagged here.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.state == Playlist.Storage.State.QUEUED || this.playlistLoader.state == Playlist.Storage.State.RUNNING)) {
            this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.Expander.State.QUEUED || this.playlistExpander.state == Playlist.Expander.State.RUNNING)) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation so isLoading reports true as soon as the
                // job starts.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(KEY_FILENAME);
                // Without the extra the max age defaults to 86400000 ms, which is 24 hours;
                // createLoadIntent sends 0 to disable the check.
                final long maxAgeMillisecs = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loaded = this.loadPlaylist(filename, maxAgeMillisecs);
                // A cancel arrives asynchronously through onStartCommand, so it is checked after
                // loading; it discards a loaded playlist and overrides any status loadPlaylist
                // set, FRESH included.
                if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loaded != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on this successful path.
                    currentPlaylist = loaded;
                    broadcast.putExtra(KEY_FILENAME, filename);
                    broadcast.putExtra(KEY_PLAYLIST_ID, loaded.id);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }
                else {
                    // Reached with status STALE, NOT_FOUND or ERROR_LOADING, whose name goes into
                    // KEY_STATUS for the receiver.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(KEY_STATUS, this.status.name());
                    broadcast.putExtra(KEY_FILENAME, filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            }
            else {
                if (ACTION_EXPAND_AND_SAVE.equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    // Local copy of the static, so the rest of the job works on one playlist even
                    // if setCurrentPlaylist runs meanwhile.
                    final Playlist currentPlaylist = Audioplayer_1598445335_c41e83e588_PlaylistManager.currentPlaylist;
                    if (currentPlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    final String id = currentPlaylist.id;
                    final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(KEY_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a missing
                    // filename passes this test and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    // A cancel that came before expansion starts returns without reading any
                    // resources.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and tracks; the modes
                        // and volume copied below carry its settings over to the built playlist.
                        this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.tracks);
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.Expander expander = this.playlistExpander;
                        expander.playMode = currentPlaylist.playMode;
                        expander.shuffleMode = currentPlaylist.shuffleMode;
                        expander.repeatMode = currentPlaylist.repeatMode;
                        expander.volume = currentPlaylist.volume;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        expanded = null;
                    }
                    // Checked after build because onStartCommand or onDestroy may cancel the
                    // expander while it runs; the local id keeps the broadcast naming the playlist
                    // from before expansion.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which then replaces
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(expanded);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1598445335_c41e83e588_PlaylistManager.currentPlaylist = expanded;
                        broadcast.putExtra(KEY_PLAYLIST_ID, expanded.id);
                        this.broadcaster.sendBroadcast(broadcast);
                        // The save runs after the EXPANDED broadcast, so receivers see the
                        // expansion first; savePlaylist then moves the status on to SAVING and
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // Unmatched actions, including the cancel intent that onStartCommand passes on
                    // to the queue, do nothing here.
                    if (ACTION_SAVE.equals(action)) {
                        this.setStatus(PlaylistStatus.SAVING);
                        // Saves whatever currentPlaylist holds at this moment; savePlaylist sets
                        // SAVING again and handles a null playlist or filename.
                        this.savePlaylist(currentPlaylist, intent.getStringExtra(KEY_FILENAME));
                        return;
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so a cancel takes effect while a job is running on the worker;
        // the loader, the expander and onHandleIntent poll the flags set here.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf asks the framework to stop the service, which leads to onDestroy.
            this.stopSelf();
        }
        // The cancel intent is still handed to IntentService, which queues it like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
