package com.adobe.csi.core.observer;

/**
 * Implementations are found by the publisher through the OSGi service property OBSERVER_KEY, whose
 * value may list several keys separated by commas.
 */
public interface IObserver {
	/**
	 * the property key to register the observer;
	 */
	public static final String OBSERVER_KEY = "observerkey";
	
	/**
	 * this is the observer interface, it works together with the publisher and OSGI to provide a simple observer structure.
	 * an Observer has a property key observerkey, which must contain a name short name. after a component with an IObserver service implementation
	 * has been deployed, it can be accessed through the publisher. the properties list can contain more than one key separated by ",".
	 * if a service activates itself and it implements the IObserver, it has to deactivate to unregister itself.
	 * @param key a string token name
	 * @param data the payload
	 */
	void notify(String key, Object data);
}
