package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

/**
 * One sound in an AudioCacheMap: its file name in the cache directory, whether the file has been
 * downloaded, and the status, state and progress of its download.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public String filename = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int state;
    public int progress;

    /**
     * The item answered for a key that the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
