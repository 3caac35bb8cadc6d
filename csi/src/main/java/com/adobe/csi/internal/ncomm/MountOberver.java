/*
 * Tracks outstanding drive mounts with one counter shared by all instances: each "data.mount"
 * event adds one, each "data.unmount" subtracts one, other events are ignored, and
 * areDrivesMounted reports whether the count is nonzero.
 */
package com.adobe.csi.internal.ncomm;

import com.adobe.csi.core.observer.IObserverSynchron;

import java.util.concurrent.atomic.AtomicInteger;

public class MountOberver implements IObserverSynchron
{

    private static final AtomicInteger count = new AtomicInteger();

    public synchronized Object notify(String eventType, Object data)
    {
        if ("data.mount".equals(eventType))
        {
            count.incrementAndGet();
        }
        else if ("data.unmount".equals(eventType))
        {
            count.decrementAndGet();
        }
        return null;
    }

    public static boolean areDrivesMounted()
    {
        return count.get() != 0;
    }

}
