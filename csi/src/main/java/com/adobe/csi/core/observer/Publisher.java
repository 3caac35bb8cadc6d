/*
 * Dispatches keyed notifications to observer services. addObserver and removeObserver, both
 * synchronized on the instance, map each key listed in an observer's OBSERVER_KEY property to the
 * references that declared it. notify resolves those references through the ComponentContext
 * stored by activate and gathers each observer's return value. Before activate, or after
 * deactivate, notify returns an empty array.
 */
package com.adobe.csi.core.observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

@SuppressWarnings("rawtypes")
public class Publisher implements IPublisher {

    /**
     * The lists are plain ArrayLists, so every change to them must happen under the instance lock;
     * the concurrent map only protects the key lookup.
     */
    private final Map<String, List<ServiceReference>> refMap = new ConcurrentHashMap<String, List<ServiceReference>>();

    private ComponentContext                          context;

    @SuppressWarnings("unchecked")
    public Object[] notify(String key, Object data) {
        Vector<Object> results = new Vector<>();
        if (context != null) {
            List<ServiceReference> refs = refMap.get(key);
            if (refs != null) {
                // A copy taken under the writers' lock is walked, so observers may be added or
                // removed meanwhile.
                synchronized (this) {
                    refs = new ArrayList<ServiceReference>(refs);
                }
                Iterator<ServiceReference> iter = refs.iterator();
                while (iter.hasNext()) {
                    ServiceReference reference = iter.next();
                    // Resolves the service through the reference named "IObserver" in the
                    // component description; an observer that has gone away is skipped.
                    IObserver observer = (IObserver) context.locateService("IObserver", reference);
                    if (observer != null) {
                        // Null results are kept, so the array has one entry per resolved observer,
                        // in the order the observers were added.
                        results.add(observer.notify(key, data));
                    }
                }
            }
        }
        return results.toArray();
    }

    public synchronized void addObserver(ServiceReference reference) {
        // The property is a comma-separated key list: "update, shutdown" yields the keys "update"
        // and "shutdown" after trimming. The assert is checked only when assertions are enabled.
        Object prop = reference.getProperty(IObserver.OBSERVER_KEY);
        assert (prop != null) : "observer property is null";
        String keys = prop.toString();
        StringTokenizer tokenizer = new StringTokenizer(keys, ",");
        while (tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken().trim();
            List<ServiceReference> refs = refMap.get(key);
            if (refs == null) {
                refs = new ArrayList<ServiceReference>();
                refMap.put(key, refs);
            }
            // There is no duplicate check, so a reference that is added twice is notified twice.
            refs.add(reference);
        }
    }

    public synchronized void removeObserver(ServiceReference reference) {
        Object prop = reference.getProperty(IObserver.OBSERVER_KEY);
        assert (prop != null) : "observer property is null";
        String keys = prop.toString();
        StringTokenizer tokenizer = new StringTokenizer(keys, ",");
        while (tokenizer.hasMoreTokens()) {
            String key = tokenizer.nextToken().trim();
            List<ServiceReference> refs = refMap.get(key);
            if (refs != null) {
                Iterator<ServiceReference> iter = refs.iterator();
                while (iter.hasNext()) {
                    if (reference.equals(iter.next())) {
                        iter.remove();
                        // Only the first matching entry is removed for each key token, matching
                        // one add per token; a list that becomes empty stays in the map.
                        break;
                    }
                }
            }
        }
    }

    protected void activate(ComponentContext context) {
        this.context = context;
    }

    protected void deactivate(ComponentContext context) {
        this.context = null;
    }

}
