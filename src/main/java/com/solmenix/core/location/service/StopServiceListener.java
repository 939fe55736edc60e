/*
 * Defers a stop: once the manager reports a connection, this calls stopService and unregisters
 * itself, and disconnection events are ignored.
 */
package com.solmenix.core.location.service;

class StopServiceListener implements LocationServiceManager.ServiceManagerListener
{
	final LocationServiceManager manager;

	StopServiceListener(LocationServiceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onDisconnected()
	{
	}

	@Override
	public void onConnected(SirlLocationEngineService service)
	{
		manager.stopService();
		manager.listeners.remove(this);
	}
}
