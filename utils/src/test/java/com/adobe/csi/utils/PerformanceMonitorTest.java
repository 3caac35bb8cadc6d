/*
 * Checks that a measurement can still be started and stopped on the shared monitor after a handler
 * was set and unset; with no assertion, any exception fails the test.
 */
package com.adobe.csi.utils;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class PerformanceMonitorTest {

	@Test
	void monitoringGoesOnAfterTheHandlerIsUnset() {
		// A handler that does nothing and returns null from every call.
		IPerformanceHandler handler = (IPerformanceHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPerformanceHandler.class }, (proxy, method, args) -> null);
		PerformanceMonitor.getInstance().setPerformanceHandler(handler);
		PerformanceMonitor.getInstance().unsetPerformanceHandler(handler);
		PerformanceMonitor.start("request");
		PerformanceMonitor.stop("request");
	}
}
