package com.prirebex.gending.gamelan.jawa.terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

// hands a bound client the service itself
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
