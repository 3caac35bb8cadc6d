/*
 * Subtype of IObserver that adds no members of its own.
 */
package com.adobe.csi.core.observer;

public interface IObserverSynchron extends IObserver {

}
