/*
 * Defers a start: when the manager reports disconnection, this retries startService and then
 * unregisters itself, and connection events are ignored.
 */
package com.solmenix.core.location.service;

class StartServiceListener implements LocationServiceManager.ServiceManagerListener
{
	final LocationServiceManager manager;

	StartServiceListener(LocationServiceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onDisconnected()
	{
		manager.startService();
		manager.listeners.remove(this);
	}

	@Override
	public void onConnected(SirlLocationEngineService service)
	{
	}
}
