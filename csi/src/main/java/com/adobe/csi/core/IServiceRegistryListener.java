package com.adobe.csi.core;

import java.util.EventListener;

/**
 * A service registry listener.
 */
public interface IServiceRegistryListener extends EventListener {

	/**
	 * Called when the registry's manifest changes.
	 */
	void manifestChanged();
	
}
