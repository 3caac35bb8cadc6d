/*
 * At framework start, launches each resolved bundle whose Adobe-AutoStart manifest header is true,
 * ignoring case, and prints a stack trace for a failed start only when that bundle is still
 * resolved.
 */
package com.adobe.csi.bootstrap;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Activator implements BundleActivator {

  public static final String HEADER_AUTOSTART = "Adobe-AutoStart";

  public void start(BundleContext context) throws Exception {
    Bundle[] allBundles = context.getBundles();
    for (Bundle bundle : allBundles) {
      int bundleState = bundle.getState();
      // Installed, starting and active bundles are skipped, so bundles already running are not
      // restarted.
      if (bundleState == Bundle.RESOLVED) {
        String autoStart = (String) bundle.getHeaders().get(HEADER_AUTOSTART);
        if (autoStart != null && autoStart.equalsIgnoreCase("true")) {
          try {
            // A transient start leaves the bundle's persistent autostart setting unchanged.
            bundle.start(Bundle.START_TRANSIENT);
          }
          catch (BundleException e) {
            // only report failures that left the bundle still resolved
            if ((bundle.getState() & Bundle.RESOLVED) != 0) {
              logException(e);
            }
          }
        }
      }
    }
  }

  /**
   * Bundles started above are left running here.
   */
  public void stop(BundleContext context) {
  }

  private void logException(BundleException e) {
    e.printStackTrace(System.out);
  }
}
