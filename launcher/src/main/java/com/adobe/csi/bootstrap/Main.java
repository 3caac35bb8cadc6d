package com.adobe.csi.bootstrap;

import com.adobe.csi.bootstrap.nativebridge.NativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts the OSGi framework with the bundles of the runtime folder that holds this jar, then
 * plays the native launcher: each line of standard input is a call on the {@link NativeBridge}
 * (<code>canShutdown</code>, <code>shutdown</code>, <code>checkForUpdates &lt;etag&gt; &lt;url&gt;</code>)
 * and its answer is printed. Exits when the framework stops.
 */
public class Main {

  public static void main(String[] args) throws Exception {
    // The runtime folder is the parent of the jar or folder this class was loaded from.
    File runtime = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
    Framework framework = launch(runtime);

    Thread commands = new Thread(Main::readCommands, "native launcher");
    // As a daemon, a read blocked on standard input never keeps the process alive.
    commands.setDaemon(true);
    commands.start();
    // 0 waits with no time limit.
    framework.waitForStop(0);
    System.exit(0);
  }

  /**
   * Starts the framework with the bundles of the runtime folder: the libraries, then the bootstrap
   * bundle (<code>launcher.jar</code>), whose Activator starts the project bundles.
   *
   * @param runtime the runtime folder
   * @return the started framework
   */
  static Framework launch(File runtime) throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_STORAGE, new File(runtime, "storage").getAbsolutePath());
    // Storage is cleaned at the first init of each framework instance, so a launch never reuses
    // bundles installed by an earlier run.
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    // Published as system properties too, where the logging Activator reads the install area.
    config.put("osgi.framework.useSystemProperties", "true");
    config.put("osgi.install.area", runtime.toURI().toString());
    // The HTTP port comes from the system property, defaulting to 8080.
    config.put("org.osgi.service.http.port", System.getProperty("org.osgi.service.http.port", "8080"));

    // Uses the first FrameworkFactory on the class path. If there is none, next() throws
    // NoSuchElementException.
    Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.init();
    BundleContext context = framework.getBundleContext();
    File[] jars = new File(runtime, "bundles").listFiles((dir, name) -> name.endsWith(".jar"));
    // Installed, and so started by the bootstrap Activator, in the order of their names: the
    // logging bundle sorts before the service bundle, whose components log from the start.
    Arrays.sort(jars);
    List<Bundle> libraries = new ArrayList<>();
    for (File jar : jars) {
      Bundle bundle = context.installBundle(jar.toURI().toString());
      // Project bundles are left to the bootstrap Activator.
      if (bundle.getHeaders().get(Activator.HEADER_AUTOSTART) == null) {
        libraries.add(bundle);
      }
    }
    Bundle bootstrap = context.installBundle(new File(runtime, "launcher.jar").toURI().toString());
    // Resolves every installed bundle before any of them starts.
    framework.adapt(FrameworkWiring.class).resolveBundles(null);
    // Libraries start before the bootstrap bundle, so the project bundles it starts find them
    // active.
    for (Bundle library : libraries) {
      library.start();
    }
    bootstrap.start();
    framework.start();
    // Inactive bundles are only reported. Startup carries on.
    for (Bundle bundle : context.getBundles()) {
      if (bundle.getState() != Bundle.ACTIVE) {
        System.err.println("Bundle not active: " + bundle.getSymbolicName());
      }
    }
    return framework;
  }

  private static void readCommands() {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while ((line = in.readLine()) != null) {
        // A blank line splits to one empty word and is ignored by the last branch.
        String[] words = line.trim().split("\\s+");
        if ("canShutdown".equals(words[0])) {
          System.out.println(NativeBridge.canShutdown());
        } else if ("shutdown".equals(words[0])) {
          NativeBridge.shutdown();
        } else if ("checkForUpdates".equals(words[0])) {
          // Missing arguments are passed as null.
          System.out.println(NativeBridge.checkForUpdates(words.length > 1 ? words[1] : null,
              words.length > 2 ? words[2] : null));
        } else if (!words[0].isEmpty()) {
          System.err.println("Unknown command: " + words[0]);
        }
      }
    } catch (Exception e) {
      // Any exception ends the command loop, while the framework keeps running.
      e.printStackTrace();
    }
  }
}
