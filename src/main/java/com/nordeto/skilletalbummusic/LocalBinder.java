/*
 * Returns the exact instance given to the constructor; the type parameter lets a client read it
 * without a cast.
 */
package com.nordeto.skilletalbummusic;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind, so a client bound in the same process gets the
 * service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
