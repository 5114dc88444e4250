/*
 * A bound client calls reference.get(), which returns null once the service has been collected, so
 * the client must handle null.
 */
package com.solnotia.burung.kacer.lengkap.bara;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service itself, held weakly so the binder does not keep
 * a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
