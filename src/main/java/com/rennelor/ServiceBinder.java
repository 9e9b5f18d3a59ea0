/*
 * Returned from a service's onBind so a client in the same process can reach the service object
 * through serviceRef without keeping it alive.
 */
package com.rennelor;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so get() may yield null once
 * the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
