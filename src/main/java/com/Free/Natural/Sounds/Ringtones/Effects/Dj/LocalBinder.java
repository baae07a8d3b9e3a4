package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.os.Binder;

/**
 * Hands the bound service itself to a caller in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
