/*
 * Tests the logging activator and the listener handling of the real PreferencesService, which the
 * helper at the end activates over an in-memory OSGi preferences node and fixed default
 * properties. The first test checks that activation stores the file of the named root appender as
 * the log location and sets the com.adobe log level from the preferences, both at start and after
 * a later save. The second checks that a listener removing itself during notification does not
 * keep the other listener from being called.
 */
package com.adobe.csi.core.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.csi.core.preferences.IPreferences;
import com.adobe.csi.core.preferences.IPreferencesChangeListener;
import com.adobe.csi.internal.core.preferences.PreferencesService;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.prefs.Preferences;

class ActivatorTest {

	@TempDir
	File dir;

	@Test
	void activationStoresTheLogLocationAndASavedLevelApplies() throws Exception {
		String logFile = new File(dir, "csi.log").getPath();
		FileAppender appender = new FileAppender(new SimpleLayout(), logFile);
		// Activation must report this appender's file as the log location (checked below), so the
		// appender is given this name and attached to the root logger before activate runs.
		appender.setName("AdobeCSIDefaultAppender");
		Logger.getRootLogger().addAppender(appender);

		PreferencesService preferencesService = preferencesService();
		Activator activator = new Activator();
		activator.setPreferencesService(preferencesService);
		// A null component context means activation has to work without one.
		activator.activate(null);
		assertEquals(logFile, preferencesService.getPreferences().getString(IPreferences.LOG_LOCATION));
		// INFO comes from the "info" default that the helper puts into the component properties.
		assertEquals(Level.INFO, Logger.getLogger("com.adobe").getLevel());

		IPreferences preferences = preferencesService.getPreferences();
		// Saving through the service, with no further call on the activator, has to move the
		// com.adobe level to ERROR.
		preferences.setValue(IPreferences.LOG_LEVEL, "error");
		preferencesService.savePreferences(preferences);
		assertEquals(Level.ERROR, Logger.getLogger("com.adobe").getLevel());
	}

	@Test
	void aListenerThatRemovesItselfLeavesTheOthersNotified() throws Exception {
		PreferencesService preferencesService = preferencesService();
		// A one-element array, because the anonymous class and the lambda can only capture
		// effectively final locals.
		int[] calls = new int[1];
		preferencesService.addPreferencesChangeListener(IPreferences.LOG_LEVEL, new IPreferencesChangeListener() {
			@Override
			public void changed(IPreferences preferences) {
				calls[0]++;
				// Removal happens while the service is notifying; the expected count of 2 requires
				// that this neither throws nor skips the second listener.
				preferencesService.removePreferencesChangeListener(IPreferences.LOG_LEVEL, this);
			}
		});
		preferencesService.addPreferencesChangeListener(IPreferences.LOG_LEVEL, preferences -> calls[0]++);
		IPreferences preferences = preferencesService.getPreferences();
		preferences.setValue(IPreferences.LOG_LEVEL, "error");
		preferencesService.savePreferences(preferences);
		assertEquals(2, calls[0]);
	}

	/** The real preferences service over an in-memory OSGi preferences node. */
	private static PreferencesService preferencesService() throws Exception {
		Map<String, Object> store = new HashMap<>();
		// Every put and putInt lands in the map, get and getInt return the stored value or the
		// default passed as the second argument, keys lists the stored keys, and every other call,
		// such as flush, returns null.
		Preferences node = (Preferences) Proxy.newProxyInstance(Preferences.class.getClassLoader(),
				new Class<?>[] { Preferences.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "keys":
						return store.keySet().toArray(new String[0]);
					case "put":
					case "putInt":
						store.put((String) args[0], args[1]);
						return null;
					case "get":
					case "getInt":
						return store.getOrDefault(args[0], args[1]);
					default:
						return null;
					}
				});
		// These play the component properties; LOG_LOCATION starts empty so the first test can see
		// activation fill it in.
		Hashtable<String, Object> defaults = new Hashtable<>();
		defaults.put(IPreferences.CACHE_LOCATION, "cache");
		defaults.put(IPreferences.CACHE_SIZE, "100");
		defaults.put(IPreferences.LOG_LEVEL, "info");
		defaults.put(IPreferences.LOG_LOCATION, "");
		// Every method of the context, getProperties included, returns the same defaults table.
		ComponentContext context = (ComponentContext) Proxy.newProxyInstance(ComponentContext.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> defaults);
		PreferencesService service = new PreferencesService();
		// Every method of the OSGi service returns the same node, so system and user preferences
		// share one store.
		service.setPreferencesService((org.osgi.service.prefs.PreferencesService) Proxy.newProxyInstance(
				Preferences.class.getClassLoader(), new Class<?>[] { org.osgi.service.prefs.PreferencesService.class },
				(proxy, method, args) -> node));
		// activate is looked up and called through reflection with access checks turned off, as
		// the component runtime would do.
		Method activate = PreferencesService.class.getDeclaredMethod("activate", ComponentContext.class);
		activate.setAccessible(true);
		activate.invoke(service, context);
		return service;
	}
}
