/*
 * Holds an ordered track list together with play, shuffle and repeat modes and a volume, and
 * offers two ways to produce one. Storage writes a playlist and its save time to a private app
 * file as one JSON object, and reads that object back. It tracks its progress in a public volatile
 * state, which can be set to CANCELLED from elsewhere between buffer reads. Expander copies a
 * starting track list and appends tracks from parallel arrays. Its build() then returns a new
 * playlist carrying the modes and volume set on it, or null after a cancel.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks the player plays, in order, with the play, shuffle and repeat modes and the volume.
 */
public class Playlist {
    /**
     * An immutable record of four strings. save() writes them under the keys file, title,
     * description and type, and load() fails with an IOException if any of those keys is missing.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    /**
     * Stored by reference, as the constructor receives it, so whoever built the list can still
     * change this playlist's tracks.
     */
    public final List<Track> tracks;
    /**
     * The modes are plain ints with no range check here. Storage writes them to JSON and reads
     * them back unchanged.
     */
    public int playMode;
    public int shuffleMode;
    public int repeatMode;
    /**
     * Starts at 1f. load() reads it as a double and narrows it to float.
     */
    public float volume = 1f;

    Playlist(final String id, final List<Track> tracks) {
        this.id = id;
        this.tracks = tracks;
    }

    /**
     * The playlist that the storage has loaded.
     */
    public Playlist(final Storage storage, final Context context) {
        // Shares the storage's loaded id and track list rather than copying them. The storage must
        // already hold a playlist, either from its constructor or from a finished load().
        this(storage.playlist.id, storage.playlist.tracks);
        playMode = storage.playlist.playMode;
        shuffleMode = storage.playlist.shuffleMode;
        repeatMode = storage.playlist.repeatMode;
        volume = storage.playlist.volume;
    }

    /**
     * Loads a playlist from, or saves one to, a JSON file among the app's files. The file holds
     * its save time, which load() reads into timestamp.
     */
    public static class Storage {
        /**
         * Progress of the most recent load() or save() on this storage.
         */
        public enum State { QUEUED, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED written by another thread is seen by the read loop in load().
         */
        public volatile State state = State.QUEUED;
        /**
         * Milliseconds since the epoch. save() stamps it before writing, and load() reads it from
         * the file, so callers can judge a file's age.
         */
        public long timestamp;
        private Playlist playlist;

        public Storage() {
        }

        public Storage(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Collects the whole file in 8 KB chunks before parsing anything. If cancelled, it returns
         * without touching the playlist or timestamp. A JSON error sets FAILED and is rethrown as
         * an IOException, and the stream is closed in every case.
         */
        public void load(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            final InputStream in = context.openFileInput(filename);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[8192];
                // isCancelled() is checked before each read, so a cancel stops the copying at the
                // next buffer boundary.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                // Decoding only after all bytes are collected keeps a multi-byte UTF-8 character
                // that was split across two reads intact.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final JSONArray array = json.getJSONArray("tracks");
                final List<Track> tracks = new ArrayList<Track>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                // The new playlist is assigned only after every track entry has parsed, so a bad
                // track entry leaves the previous playlist in place.
                playlist = new Playlist(json.getString("id"), tracks);
                playlist.playMode = json.getInt("playMode");
                playlist.shuffleMode = json.getInt("shuffleMode");
                playlist.repeatMode = json.getInt("repeatMode");
                playlist.volume = (float) json.getDouble("volume");
                timestamp = json.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                in.close();
            }
        }

        /**
         * Stamps the time before writing, so the field and the file hold the same value.
         * MODE_PRIVATE without append replaces any earlier file of that name.
         */
        public void save(final Context context, final String filename) throws IOException {
            state = State.RUNNING;
            timestamp = System.currentTimeMillis();
            final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The whole object is serialised once and written as a single UTF-8 byte array.
                out.write(new JSONObject().put("id", playlist.id).put("timestamp", timestamp)
                        .put("playMode", playlist.playMode).put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode).put("volume", playlist.volume)
                        .put("tracks", tracks).toString().getBytes("UTF-8"));
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist of the given tracks followed by the tracks that addTracks() adds.
     */
    public static class Expander {
        /**
         * Unlike Storage, this has no FAILED state: nothing here throws on bad input.
         */
        public enum State { QUEUED, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.QUEUED;
        /**
         * These are set by the caller before build(), which copies them onto the new playlist.
         */
        public int playMode;
        public int shuffleMode;
        public int repeatMode;
        public float volume = 1f;
        private final String id;
        private final List<Track> tracks;

        public Expander(final String id, final List<Track> tracks) {
            this.id = id;
            // Copies the list, so the tracks that addTracks() appends never reach the caller's
            // list.
            this.tracks = new ArrayList<Track>(tracks);
        }

        /**
         * The four arrays run in parallel: the i-th track is files[i], titles[i],
         * descriptions[i], trackTypes[i].
         */
        public Expander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // The number of tracks comes from files.length, so each other array must be at least
            // that long. A cancel stops the loop before the next track: with three files and a
            // cancel after the first add, only one track is appended. Returns this so that calls
            // can be chained.
            state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        public Playlist build() {
            // Once cancelled, the result is null even if tracks were already added.
            if (isCancelled()) {
                return null;
            }
            // The built playlist shares this expander's track list, so a later addTracks() call
            // also changes that playlist.
            final Playlist playlist = new Playlist(id, tracks);
            playlist.playMode = playMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.volume = volume;
            state = State.FINISHED;
            return playlist;
        }

        /**
         * Only flips the state. A running addTracks() sees it at its next iteration, and build()
         * sees it on entry.
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
