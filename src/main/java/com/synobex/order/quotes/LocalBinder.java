/*
 * Holds its service only weakly, so the binder never keeps the service alive, and the reference
 * may read null.
 */
package com.synobex.order.quotes;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services: the bound screen takes the service itself from it.
 */
public class LocalBinder<T> extends Binder {
	final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
