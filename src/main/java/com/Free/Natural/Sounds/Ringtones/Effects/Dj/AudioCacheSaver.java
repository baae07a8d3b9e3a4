package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's file of that name and broadcasts
 * SAVED; ERROR or CANCELLED otherwise.
 */
public class AudioCacheSaver extends AudioCacheHelperService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (stopped) {
            send(result("CANCELLED", intent));
            return;
        }
        if (cache == null) {
            send(result("ERROR", intent));
            return;
        }
        try {
            writeCache(filename, cache);
            send(result("SAVED", intent));
        } catch (IOException e) {
            send(result("ERROR", intent));
        }
    }
}
