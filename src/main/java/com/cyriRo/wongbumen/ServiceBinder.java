package com.cyriRo.wongbumen;

import android.os.Binder;

/**
 * The binder a service returns from onBind; its client gets the service from it.
 */
final class ServiceBinder<T> extends Binder {
    /**
     * Set once at construction; getService always returns this same instance.
     */
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
