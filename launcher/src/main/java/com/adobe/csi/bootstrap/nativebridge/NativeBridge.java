/*
 * Forwards shutdown checks, shutdown requests and update checks to the object in the static hook
 * field, finding each method by name through reflection. With no hook, or on any error, it falls
 * back to allowing shutdown, doing nothing, or returning an empty string.
 */
package com.adobe.csi.bootstrap.nativebridge;

import java.lang.reflect.Method;
import java.util.Vector;

public class NativeBridge {

	public static boolean canShutdown() {
		try {
			if (hook == null) {
				return true;
			}

			Method m = hook.getClass().getMethod("canShutdown");
			return ((Boolean) m.invoke(hook)).booleanValue();
		} catch (Throwable t) {
			return true;
		}
	}

	public static void shutdown() {
		try {
			if (hook != null) {
				Method m = hook.getClass().getMethod("shutdown");
				m.invoke(hook);
			}
		} catch (Throwable t) {
		}
	}

	public static String checkForUpdates(String etag, String url) {
		try {
			if (hook != null) {
				Method m = hook.getClass().getMethod("checkForUpdates", String.class, String.class);
				Vector<String> results = (Vector<String>)m.invoke(hook, etag, url);
				// Only a one-element vector yields its value; an empty or larger vector gives an
				// empty string.
				if (results.size() == 1) {
					if (results.get(0) != null) {
						return results.get(0);
					} else {
						return new String();
					}
				}
				System.err.println("Multiple results from CheckForUpdates: " + results.size());
				return new String();
			}
		} catch (Throwable t) {
		}
		
		return new String();
	}
	
	// Target object whose methods are invoked by reflection; may be null.
	public static Object hook;
}
