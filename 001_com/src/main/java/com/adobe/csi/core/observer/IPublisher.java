package com.adobe.csi.core.observer;

/**
 * Delivers a payload to every observer registered under a key; a key with no observers is ignored.
 */
public interface IPublisher {
	/**
	 * notify all OSGI service observers which observerkey contains that key
	 * if a service activates itself and it implements the IObserver, it has to deactivate to unregister itself.
	 * @param key the string key
	 * @param data the payload
	 */
	void notify(String key, Object data);
}
