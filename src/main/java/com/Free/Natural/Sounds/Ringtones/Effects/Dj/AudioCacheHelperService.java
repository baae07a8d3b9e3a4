package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Base of the services that AudioCacheService starts by class: each runs its requests one at a
 * time on a worker thread and answers with local broadcasts named
 * "com.Free.Natural.Sounds.Ringtones.Effects.Dj.NAME.broadcast.RESULT", carrying back the
 * request's extras. A request still running when the service is stopped ends as CANCELLED.
 */
abstract class AudioCacheHelperService extends IntentService {
    private final String name;
    private final boolean foreground;
    volatile boolean stopped;

    /**
     * A service started with ContextCompat.startForegroundService passes foreground true.
     */
    AudioCacheHelperService(final String name, final boolean foreground) {
        super(name);
        this.name = name;
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (foreground) {
            // the channel is the one AudioCacheService creates
            startForeground(name.hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    /**
     * Handles one request on the worker thread.
     */
    @Override
    protected abstract void onHandleIntent(Intent request);

    final Intent result(final String result, final Intent request) {
        final Intent intent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Dj." + name + ".broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    final void send(final Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the cache map saved in the app's file of that name.
     */
    final AudioCacheMap readCache(final String filename) throws IOException {
        return AudioCacheMap.read(openFileInput(filename), AudioCacheService.getDefaultCacheSize());
    }

    final void writeCache(final String filename, final AudioCacheMap cache) throws IOException {
        cache.write(openFileOutput(filename, MODE_PRIVATE));
    }
}
