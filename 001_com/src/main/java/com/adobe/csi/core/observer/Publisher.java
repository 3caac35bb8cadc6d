package com.adobe.csi.core.observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Keeps, per observer key, the service references that listed it; addObserver and removeObserver
 * are synchronized, but notify reads the lists without a lock.
 */
public class Publisher implements IPublisher {	
	private final Map<String, List<ServiceReference>> refMap = new ConcurrentHashMap<String, List<ServiceReference>>();
	private ComponentContext context;
	
	@Override
	public void notify(String key, Object data) {		
		// Before activate or after deactivate there is no context, so notifications are silently
		// dropped.
		if (context != null) {
			List<ServiceReference> refs = refMap.get(key);
			if (refs != null) {
				Iterator<ServiceReference> iter = refs.iterator(); 
				while (iter.hasNext()) {
					ServiceReference s = (ServiceReference)iter.next();
					// The service is resolved through the component's "IObserver" reference each
					// time rather than being held, so a null result here would throw.
					IObserver observer = (IObserver)context.locateService("IObserver", s);
					observer.notify(key, data);
				}
			}
		}
	}	
	
	/**
	 * A reference listing the same key twice is added twice and then notified twice per call; the
	 * property must be present or toString throws.
	 */
	public synchronized void addObserver(ServiceReference reference) {		
		String keys = reference.getProperty(IObserver.OBSERVER_KEY).toString();
		StringTokenizer tokenizer = new StringTokenizer(keys, ",");
		while (tokenizer.hasMoreTokens()) {
			// Whitespace around keys is ignored, so "a, b" registers under "a" and "b".
			String key = tokenizer.nextToken().trim();
			List<ServiceReference> refs = refMap.get(key);
			if (refs == null) {
				refs = new ArrayList<ServiceReference>();
				refMap.put(key, refs);
			}
			refs.add(reference);				
		}		
	}
	
	public synchronized void removeObserver(ServiceReference reference) {		
		String keys = reference.getProperty(IObserver.OBSERVER_KEY).toString();
		StringTokenizer tokenizer = new StringTokenizer(keys, ",");
		while (tokenizer.hasMoreTokens()) {
			String key = tokenizer.nextToken().trim();
			List<ServiceReference> refs = refMap.get(key);
			// Only one occurrence is removed per key token; an emptied list stays in the map.
			if (refs != null) {
				Iterator<ServiceReference> iter = refs.iterator();
				while (iter.hasNext()) {
					if (reference.equals(iter.next())) {
						iter.remove();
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
