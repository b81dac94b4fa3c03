package com.jalrorex.eltohamy;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a service returns from onBind, so that clients in this process can reach the service
 * itself.
 */
public class ServiceBinder<S extends Service> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    /**
     * Callers get the service object itself and call its methods directly.
     */
    public S getService() {
        return service;
    }
}
