/*
 * Starts, binds, stops and unbinds the location engine service, and tells registered listeners
 * when it connects or disconnects. setContext must run first, since it supplies the context and
 * the service intent. The connecting and disconnecting flags reject overlapping requests. A start
 * during a disconnect, or a stop during a connect, is deferred by adding a helper listener that
 * retries on the next event and then removes itself. The connection's callbacks feed
 * onServiceBound, which hooks the service's destroy event back into notifyDisconnected.
 */
package com.solmenix.core.location.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationServiceManager
{
	protected Context context;
	protected SirlServiceConnection connection;
	protected Intent serviceIntent;
	protected List<ServiceManagerListener> listeners;
	protected SirlLocationEngineService service;
	private Notification notification;
	/**
	 * Helper listeners are created lazily and reused, so the duplicate check in addListener keeps
	 * each one registered at most once.
	 */
	private ServiceManagerListener startListener, stopListener, unbindListener;

	public LocationServiceManager() {
		createConnection();
		listeners = new ArrayList<ServiceManagerListener>();
	}

	private synchronized void notifyConnected()
	{
		connecting.set(false);
		// Iterating a copy lets helper listeners remove themselves from listeners during the
		// callback without breaking the loop.
		ArrayList<ServiceManagerListener> copy = new ArrayList<>(listeners);
		for(ServiceManagerListener listener: copy) {
			// No listener is told of a connection while the service reference is null.
			if (service != null) {
				listener.onConnected(service);
			}
		}
	}

	final synchronized void notifyDisconnected() {
		disconnecting.set(false);
		ArrayList<ServiceManagerListener> copy = new ArrayList<>(listeners);
		for(ServiceManagerListener listener: copy) {
			listener.onDisconnected();
		}
	}

	public SirlLocationEngineService getService() {
		return service;
	}

	protected void onServiceBound() {
		Log.d("LocationServiceManager", "Bound to SIRL Location Engine service.");
		connecting.set(false);
		// When the service is destroyed it calls this, which reaches notifyDisconnected and clears
		// the disconnecting flag.
		service.destroyedListener = new SirlLocationEngineService.ServiceDestroyedListener() {
			@Override
			public void onDisconnected() {
				notifyDisconnected();
			}
		};
		if (notification != null) {
			NotificationManager notifyManager = (NotificationManager)
					service.getSystemService(Service.NOTIFICATION_SERVICE);
			if (notifyManager != null)
			{
				// The service started in the foreground with this same id, so posting here
				// replaces that notification with the one set through setNotification.
				notifyManager.notify(83738276, notification);
			}
		}
		notifyConnected();
	}

	protected void createConnection()
	{
		connection = new SirlServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				super.onServiceConnected(name, service);
				LocationServiceManager.this.service =
						((SirlLocationEngineService.LocalBinder)service).getService();
				onServiceBound();
			}

			@Override
			public void onNullBinding(ComponentName name) {
				// A null binding delivers no service, so the binding is dropped and local state is
				// marked unbound.
				LocationServiceManager.this.context.unbindService(this);
				connection.markUnbound();
				onServiceUnbound();
			}

			@Override
			public void onBindingDied(ComponentName name) {
				// After the binding dies, it is released and then bound again with the same intent
				// and connection.
				unbindConnection(this);
				connection.markUnbound();
				context.bindService(serviceIntent, this, 0);
			}
		};
	}

	public boolean isBound(){
		// Both the connection flag and a service reference are required, because the flag is set
		// in super.onServiceConnected before the service is stored.
		return connection.isBound() && service != null;
	}

	private AtomicBoolean connecting = new AtomicBoolean(false);
	public boolean isConnecting(){
		return connecting.get();
	}
	private AtomicBoolean disconnecting = new AtomicBoolean(false);
	public boolean isDisconnecting()
	{
		return disconnecting.get();
	}

	public boolean startService()
	{
		if (context == null ) {
			Log.e("LocationServiceManager", "Context must be set before calling startService");
			return false;
		} else if (connecting.get()) {
			Log.e("LocationServiceManager", "Start service called while service is already connecting");
			return false;
		} else if (disconnecting.get()) {
			// The deferred start runs when the next disconnect notification reaches
			// StartServiceListener.
			Log.d("LocationServiceManager", "Start service called while disconnecting from service. Waiting to start updates...");
			if (startListener == null) {
				startListener = new StartServiceListener(this);
			}
			addListener(startListener);
			return false;
		} else if (connection.isBound()) {
			Log.e("LocationServiceManager", "Start service called but service is already bound");
			return false;
		} else {
			// Set before starting so overlapping calls are rejected; cleared once bound or when the
			// bind request fails. From API
			// 26 the service must call startForeground soon after, which onCreate does.
			connecting.set(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(serviceIntent);
			} else {
				context.startService(serviceIntent);
			}
			if (context == null) {
				Log.e("LocationServiceManager", "Context must be set before binding to service");
			} else if (context.bindService(serviceIntent, connection, 0)) {
				Log.d("LocationServiceManager", "Attempting to bind to service...");
			} else {
				Log.e("LocationServiceManager", "Error in attempt to bind to service");
				connecting.set(false);
			}
			// True means the start was issued, even if binding then failed; every rejected case
			// returns false.
			return true;
		}
	}

	public void stopService()
	{
		if (disconnecting.get()) {
			Log.e("LocationServiceManager", "Start service called while service is already connecting");
		} else if (connecting.get()) {
			// StopServiceListener repeats this stop once the pending connection reports that it is
			// connected.
			Log.d("LocationServiceManager", "Stop service called while connecting to service. Waiting to stop updates...");
			if (unbindListener == null) {
				unbindListener = new StopServiceListener(this);
			}
			this.addListener(unbindListener);
		} else if (connection.isBound()) {
			if (stopListener == null) {
				// UnbindServiceListener clears service state when the destroyed service reports
				// disconnection; disconnecting is set last, after unbind and stop are requested.
				stopListener = new UnbindServiceListener(this);
			}
			this.addListener(stopListener);
			unbindConnection(connection);
			context.stopService(serviceIntent);
			disconnecting.set(true);
		} else {
			Log.e("LocationServiceManager", "Stop service called but service is already unbound");
		}
	}

	public void unbindConnection(SirlServiceConnection whichConnection) {
		if (context == null) {
			Log.e("LocationServiceManager", "Context must be set before unbinding from service");
		} else {
			if (whichConnection != null) {
				context.unbindService(whichConnection);
			} else {
				// With no connection to unbind, the unbound and disconnected steps run directly.
				onServiceUnbound();
				notifyDisconnected();
			}
		}
	}

	public void setContext(Context currentContext) {
		// The application context is kept, so the manager does not hold onto the caller's context.
		context = currentContext.getApplicationContext();
		serviceIntent = new Intent(context, SirlLocationEngineService.class);
	}

	public void addListener(ServiceManagerListener newListener) {
		if (listeners.contains(newListener)) {
			return;
		}
		listeners.add(newListener);
	}

	public void setNotification(Notification notification) {
		// The notification is kept for the next bind and is posted at once if the service is
		// already bound.
		this.notification = notification;
		if (isBound()) {
			NotificationManager notifyManager = (NotificationManager)
					service.getSystemService(Service.NOTIFICATION_SERVICE);
			if (notifyManager != null)
			{
				notifyManager.notify(83738276, notification);
			}
		}
	}

	protected void onServiceUnbound() {
		Log.d("LocationServiceManager", "SIRL Location Engine service is unbound.");
		disconnecting.set(false);
		service = null;
		// Clears the disconnecting flag, the service reference and the connection flag, so isBound
		// returns false.
		connection.markUnbound();
	}

	public interface ServiceManagerListener
	{
		void onDisconnected();
		void onConnected(SirlLocationEngineService service);
	}
}
