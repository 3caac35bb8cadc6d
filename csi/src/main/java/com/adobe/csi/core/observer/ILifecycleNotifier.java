/*
 * Lets a service veto shutdown and then be told that shutdown happens.
 */
package com.adobe.csi.core.observer;

public interface ILifecycleNotifier {

    boolean canShutDownService();

    void serviceShutdown();

}
