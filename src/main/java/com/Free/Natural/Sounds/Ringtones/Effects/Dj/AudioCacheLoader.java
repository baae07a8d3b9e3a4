package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in EXTRA_FILENAME, registers its map under that name and broadcasts
 * LOADED; FILE_NOT_FOUND, ERROR or CANCELLED otherwise.
 */
public class AudioCacheLoader extends AudioCacheHelperService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        try {
            final AudioCacheMap cache = readCache(filename);
            if (stopped) {
                send(result("CANCELLED", intent));
                return;
            }
            AudioCacheService.registerCache(filename, cache);
            send(result("LOADED", intent));
        } catch (FileNotFoundException e) {
            send(result("FILE_NOT_FOUND", intent));
        } catch (IOException e) {
            send(result("ERROR", intent));
        }
    }
}
