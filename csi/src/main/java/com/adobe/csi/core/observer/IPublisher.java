/*
 * Sends a keyed notification and returns the results it collects.
 */
package com.adobe.csi.core.observer;

public interface IPublisher {

    public Object[] notify(String key, Object data);

}
