package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY, EXTRA_PATH)
 * in the map of a cache file that is not the current one, saves that file and broadcasts SAVED;
 * ERROR or CANCELLED otherwise.
 */
public class AudioCacheUpdater extends AudioCacheHelperService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!"com.Free.Natural.Sounds.Ringtones.Effects.Dj.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = readCache(filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // every cache map keeps its files in the same directory
            cache.setFilename(key, new File(intent.getStringExtra(AudioCacheService.EXTRA_PATH)).getName());
            cache.setDownloaded(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            if (stopped) {
                send(result("CANCELLED", intent));
                return;
            }
            writeCache(filename, cache);
            send(result("SAVED", intent));
        } catch (IOException e) {
            send(result("ERROR", intent));
        }
    }
}
