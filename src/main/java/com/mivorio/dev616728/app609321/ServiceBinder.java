/*
 * Binder that gives bound clients a weak reference to the service, not a strong one.
 */
package com.mivorio.dev616728.app609321;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
