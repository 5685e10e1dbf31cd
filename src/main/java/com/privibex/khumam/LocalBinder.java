/*
 * Holds the service only weakly, so the binder never keeps it alive; get() returns null once the
 * service is collected.
 */
package com.privibex.khumam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands clients bound within the same process the service itself.
 */
public class LocalBinder<T> extends Binder {
    
    public final WeakReference<T> serviceRef;
    
    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
    
}
