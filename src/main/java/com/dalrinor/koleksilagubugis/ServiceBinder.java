/*
 * A generic local binder: a client casts the IBinder it receives to ServiceBinder<T> and calls
 * serviceRef.get(), which gives null once the service has been collected.
 */
package com.dalrinor.koleksilagubugis;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: its clients take the service from serviceRef. The
 * reference is weak so that a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
