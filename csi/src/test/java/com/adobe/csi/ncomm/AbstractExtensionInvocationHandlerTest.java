/*
 * Runs RetrievePreferenceInvocationHandler with three proxies. The BundleContext returns null for
 * everything, so no environment service is found. The ComponentContext serves the request parser
 * and the response-builder factory by name. The preference service answers blue for
 * retrievePreference and String for every other call. The handler must still answer with the
 * value.
 */
package com.adobe.csi.ncomm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.csi.internal.ncomm.CsiRequestParser;
import com.adobe.csi.internal.ncomm.CsiResponseBuilderFactory;
import com.adobe.csi.internal.preference.handler.RetrievePreferenceInvocationHandler;
import com.adobe.csi.preference.IPreferenceService;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

class AbstractExtensionInvocationHandlerTest {

	@Test
	void answersWithoutAnEnvironmentService() throws Exception {
		BundleContext noServices = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> {
					if (method.getName().equals("getBundleContext")) {
						return noServices;
					}
					// Every other call is treated as a lookup by the name in its first argument:
					// CSI_REQUEST_PARSER gets the parser, any other name gets the builder factory.
					return "CSI_REQUEST_PARSER".equals(args[0]) ? new CsiRequestParser() : new CsiResponseBuilderFactory();
				});
		IPreferenceService preferences = (IPreferenceService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPreferenceService.class },
				(proxy, method, args) -> method.getName().equals("retrievePreference") ? "blue" : "String");
		// The initializer block of the anonymous subclass binds the preference service first, then
		// activates with the context.
		RetrievePreferenceInvocationHandler handler = new RetrievePreferenceInvocationHandler() {
			{
				bindPreferenceService(preferences);
				activate(context);
			}
		};
		String response = handler.handle("com.example.ext", "<retrievePreferencesRequest key=\"color\"/>");
		assertTrue(response.contains("value=\"blue\""), response);
	}
}
