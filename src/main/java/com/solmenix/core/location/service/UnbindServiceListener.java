/*
 * After a stop, this clears the manager's service state on the disconnection event and unregisters
 * itself, and connection events are ignored.
 */
package com.solmenix.core.location.service;

class UnbindServiceListener implements LocationServiceManager.ServiceManagerListener
{
	final LocationServiceManager manager;
	UnbindServiceListener(LocationServiceManager manager) {
		this.manager = manager;
	}

	@Override
	public void onDisconnected()
	{
		manager.onServiceUnbound();
		manager.listeners.remove(this);
	}

	@Override
	public void onConnected(SirlLocationEngineService service)
	{
	}
}
