/*
 * Keeps the download records of one cache file in a LinkedHashMap kept in insertion order, so its
 * first entry is the one added earliest. Adding a key beyond maxSize evicts that first entry and
 * starts a background delete of its file. Each public accessor locks on the map itself, and each
 * setter creates a missing record on the way, so writing to an unknown key adds it and may evict
 * another. write and read turn the records into a JSON array and back. Listeners can be set at any
 * time and hear of status changes and of the deletes that eviction starts.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached sounds of one cache file, by URL, oldest first. Past its size it drops its oldest
 * item and deletes that item's file.
 */
public class AudioCacheMap {
    /**
     * Reports deletions that the map makes itself.
     */
    public interface DeleteListener {
        /**
         * success is true when the file is gone afterwards, even if it was already missing; it
         * arrives on the main thread through FileDeleteTask.
         */
        void onDeleteFinished(String key, String filepath, boolean success);
    }

    /**
     * With maxSize 0 every put evicts the new entry at once, so this shared map stays empty; a
     * fresh record has no file, so no delete starts.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener set on one thread is seen by threads that read it without holding the
     * map's lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheManager.StatusChangeListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Insertion order, not access order: reading or updating an existing key never moves it,
        // so eviction follows the order in which keys were first added.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each new key is inserted; e.g. with maxSize 3,
                // adding a fourth key makes size() 4, so the first-added key goes.
                if (size() <= maxSize) {
                    return false;
                }
                // The delete runs in the background, so its result can arrive well after the entry
                // has left the map.
                deleteLocalCopy(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteLocalCopy(final String key, final CacheItem item) {
        // Only a record that is both downloaded and named has a file to delete; others are dropped
        // without a callback.
        if (item.downloaded && item.filename.length() > 0) {
            final String filepath = new File(getDirectory(), item.filename).getPath();
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(final boolean success) {
                    // Read once into a local so the null check and the call see the same listener.
                    final DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteFinished(key, filepath, success);
                    }
                }
            }).execute(filepath);
        }
    }

    /**
     * The app's own temporary folder, which Android names in java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file name of the URL's last segment, made unique by the URL's hash.
     */
    public String createFilename(final String url) {
        // Keeps what follows the last '/' and turns each character other than letters, digits,
        // '.', '_' and '-' into '_'; e.g. ".../sea waves.mp3" gives "sea_waves.mp3". With no '/',
        // lastIndexOf gives -1 and the whole URL is used; a trailing '/' gives an empty name.
        final String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString writes a negative hash as two's-complement digits, so the prefix never has a
        // minus sign.
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    /**
     * Stores a blank record for an unknown key, so it can evict the oldest entry; callers hold the
     * map's lock, except read, whose map is not yet shared.
     */
    private CacheItem item(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // The blank record is new on each call and is not stored, so changes to it never reach the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasLocalCopy(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.downloaded && item.filename.length() > 0;
    }

    public synchronized String getLocalPath(final String key) {
        final CacheItem item = items.get(key);
        // Builds the path whenever a file name is set, downloaded or not, unlike hasLocalCopy;
        // gives "" when the key or its name is missing.
        return item != null && item.filename.length() > 0 ? new File(getDirectory(), item.filename).getPath() : "";
    }

    public synchronized String getItemName(final String key) {
        return getItem(key).filename;
    }

    public synchronized void setFilename(final String key, final String filename) {
        item(key).filename = filename;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setItemProgress(final String key, final int progress) {
        item(key).progress = progress;
    }

    public synchronized void setItemState(final String key, final int state, final CacheItem.Status status) {
        item(key).state = state;
        // state is stored even when status is unchanged; the listener hears only of a status
        // change.
        setItemStatus(key, status);
    }

    public synchronized void setItemStatus(final String key, final CacheItem.Status status) {
        final CacheItem item = item(key);
        // Setting the same status again notifies no one.
        if (item.status != status) {
            item.status = status;
            final AudioCacheManager.StatusChangeListener listener = statusListener;
            if (listener != null) {
                // The listener runs on the caller's thread while the map's lock is held.
                listener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Takes in the other map's items; where both hold a key, the other map's item wins.
     */
    public void merge(final AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        synchronized (other) {
            // Copied under the other map's lock and merged under this one's, so the two locks are
            // never held together; the copy is shallow, so both maps then share the same CacheItem
            // objects.
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Existing keys keep their place and new ones are appended, which can evict the
            // earliest entries and delete their files.
            items.putAll(copy);
        }
    }

    /**
     * Writes the items as a JSON array, oldest first, and closes the stream.
     */
    public void write(final OutputStream out) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // The JSON is built under the lock but written outside it, so slow output does not
            // block other callers.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    // Status is stored by its enum name, such as "DOWNLOADED", which read turns
                    // back into the constant with valueOf.
                    array.put(new JSONObject().put("key", entry.getKey()).put("filename", item.filename)
                            .put("downloaded", item.downloaded).put("status", item.status.name())
                            .put("state", item.state).put("progress", item.progress));
                }
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that write() wrote, and closes the stream.
     */
    public static AudioCacheMap read(final InputStream in, final int maxSize) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // The new map has no delete listener, and records come in file order, so a file with
            // more than maxSize records evicts its first ones and deletes their files unreported.
            final AudioCacheMap map = new AudioCacheMap(maxSize, null);
            for (int i = 0; i < array.length(); i++) {
                final JSONObject json = array.getJSONObject(i);
                // Each element needs all six fields, e.g.
                // {"key":"<url>","filename":"a.mp3","downloaded":true,"status":"DOWNLOADED","state":0,"progress":100};
                // a missing field makes getString or getInt throw.
                final CacheItem item = map.item(json.getString("key"));
                item.filename = json.getString("filename");
                item.downloaded = json.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.state = json.getInt("state");
                item.progress = json.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
