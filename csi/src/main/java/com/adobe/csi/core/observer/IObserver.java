/*
 * Receives a keyed notification and returns a result; OBSERVER_KEY names the property that lists
 * its keys.
 */
package com.adobe.csi.core.observer;

public interface IObserver {

    public static final String OBSERVER_KEY = "observerkey";

    public Object notify(String key, Object data);

}
