/*
 * Wraps a service in a Binder for local clients, which read it through serviceRef; get() yields
 * null once the service has been collected.
 */
package com.syvivel.lagujihanaudy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It only holds a weak reference to the service, so
 * a client keeping the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
