package com.velbetor.app;

import android.os.Binder;

/**
 * The binder a service returns from onBind; it hands the service to a client in this process.
 */
class ServiceBinder<T> extends Binder {

    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
