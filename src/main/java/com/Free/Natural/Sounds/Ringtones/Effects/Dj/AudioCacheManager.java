package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheManager {
    /**
     * Told of each change of an item's status.
     */
    interface StatusChangeListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String url);

    boolean deleteCachedFile(String file);

    String getLocalPath(String file);

    String getItemName(String file);

    CacheItem getCacheItem(String file);

    boolean hasLocalCopy(String file);

    void setItemProgress(String key, int progress);

    void setItemState(String key, int state, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);
}
