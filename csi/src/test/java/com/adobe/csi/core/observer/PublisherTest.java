/*
 * Checks that Publisher copes with an observer that registers another observer while a
 * notification is running. Service references are dynamic proxies mapped to observers in a shared
 * map. The component context proxy resolves a reference by looking up its second argument in that
 * map.
 */
package com.adobe.csi.core.observer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

class PublisherTest {

	Map<ServiceReference<?>, IObserver> observers = new HashMap<>();

	ServiceReference<?> register(IObserver observer) {
		ServiceReference<?> reference = (ServiceReference<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ServiceReference.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getProperty":
						return "event";
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return null;
					}
				});
		observers.put(reference, observer);
		return reference;
	}

	@Test
	void anObserverMayAddAnotherWhileNotified() {
		Publisher publisher = new Publisher();
		publisher.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> observers.get(args[1])));
		ServiceReference<?> late = register((key, data) -> "late");
		publisher.addObserver(register((key, data) -> {
			publisher.addObserver(late);
			return "first";
		}));
		// The observer added during this call is not run yet, so only the first result comes back.
		assertArrayEquals(new Object[] { "first" }, publisher.notify("event", null));
		// On the next notification both observers answer, in the order they were added.
		assertArrayEquals(new Object[] { "first", "late" }, publisher.notify("event", null));
	}
}
