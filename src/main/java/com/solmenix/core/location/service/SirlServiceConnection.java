/*
 * Tracks whether the location service is bound, setting a flag when the framework reports the
 * connection and clearing it on disconnection. markUnbound lets the manager clear the flag itself,
 * since unbindService does not trigger onServiceDisconnected.
 */
package com.solmenix.core.location.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class SirlServiceConnection implements ServiceConnection
{
	private AtomicBoolean bound = new AtomicBoolean(false);

	void markUnbound() {
		bound.set(false);
	}

	boolean isBound() {
		return bound.get();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.d("SirlServiceConnection", "Service Connection established with " + name.getShortClassName());
		bound.set(true);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d("SirlServiceConnection", "Service Connection disestablished with " + name.getShortClassName());
		bound.set(false);
	}
}
