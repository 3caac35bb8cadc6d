/*
 * Bundle activator whose constructor stores itself in the static hook field of a class loaded by
 * name from the system class loader, so code holding that field can reach it. start opens service
 * trackers for lifecycle notifiers and publishers, which the public methods query on every call;
 * stop closes them. shutdown informs every lifecycle notifier and then stops the whole framework.
 */
package com.adobe.csi.internal.core;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.observer.ILifecycleNotifier;
import com.adobe.csi.core.observer.IPublisher;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

public class CSIRuntimeHook implements BundleActivator {

    private static final String          URL_KEY  = "url";
    private static final String          ETAG_KEY = "etag";

    private BundleContext                context;
    private ServiceTracker               lifecycleNotifiers;
    private ServiceTracker               publisherNotifiers;

    public CSIRuntimeHook() {
        try {
            Class<?> bridgeClass = ClassLoader.getSystemClassLoader().loadClass(
                    "com.adobe.csi.bootstrap.nativebridge.NativeBridge");
            Field hookField = bridgeClass.getField("hook");
            // The field is static, hence the null target; any failure, such as an absent class or
            // field, leaves the hook unset and is ignored.
            hookField.set(null, this);
        } catch (Exception ex) {
            // registering with the native bridge is best effort
        }
    }

    @Override
    public void start(BundleContext ctx) throws Exception {
        context = ctx;
        lifecycleNotifiers = new ServiceTracker(ctx, ILifecycleNotifier.class.getName(), null);
        lifecycleNotifiers.open();
        publisherNotifiers = new ServiceTracker(ctx, IPublisher.class.getName(), null);
        publisherNotifiers.open();
    }

    @Override
    public void stop(BundleContext ctx) throws Exception {
        lifecycleNotifiers.close();
        publisherNotifiers.close();
        context = null;
    }

    /**
     * Requires start to have run first. Returns false at the first notifier that refuses, without
     * asking the rest; with no notifiers tracked it returns true.
     */
    public boolean canShutdown() {
        for (ILifecycleNotifier notifier : getNotifiers()) {
            if (!notifier.canShutDownService()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Notifiers are told before the framework stops; this method does not consult canShutdown
     * itself.
     */
    public void shutdown() {
        for (ILifecycleNotifier notifier : getNotifiers()) {
            notifier.serviceShutdown();
        }
        shutdownOSGI();
    }

    /**
     * Sends the etag and url in one map under the update-check key to every tracked publisher and
     * flattens their result arrays into one vector. A result that is not a String makes the cast
     * throw ClassCastException; null results are added as null.
     */
    public Vector<String> checkForUpdates(String etag, String url) {
        Vector<String> result = new Vector<>();
        HashMap<String, String> data = new HashMap<>();
        data.put(ETAG_KEY, etag);
        data.put(URL_KEY, url);
        for (IPublisher notifier : getPublishers()) {
            Object[] pubResults = notifier.notify("com.adobe.csi.checkforupdates", data);
            for (int i = 0; i < pubResults.length; i++) {
                result.add((String) pubResults[i]);
            }
        }
        return result;
    }

    private ILifecycleNotifier[] getNotifiers() {
        // getServices returns null when nothing is tracked; converting that to an empty array lets
        // callers loop without a null check.
        Object[] objects = lifecycleNotifiers.getServices();
        int count = objects != null ? objects.length : 0;
        ILifecycleNotifier[] result = new ILifecycleNotifier[count];
        for (int i = 0; i < count; i++) {
            result[i] = (ILifecycleNotifier) objects[i];
        }
        return result;
    }

    private IPublisher[] getPublishers() {
        Object[] objects = publisherNotifiers.getServices();
        int count = objects != null ? objects.length : 0;
        IPublisher[] result = new IPublisher[count];
        for (int i = 0; i < count; i++) {
            result[i] = (IPublisher) objects[i];
        }
        return result;
    }

    /**
     * Tries to shut down the osgi service. Logs any ocurring exception but
     * won't allow it to propagate further.
     */
    private void shutdownOSGI() {
        try {
            // Bundle 0 is the system bundle, and stopping it stops the whole framework. The wait
            // is capped at 300000 ms, five minutes, and happens only when the system bundle is a
            // launch Framework.
            Bundle sysBundle = context.getBundle(0);
            sysBundle.stop();
            if (sysBundle instanceof Framework) {
                ((Framework) sysBundle).waitForStop(300000);
            }
        } catch (Throwable th) {
            Logger.getLogger(this.getClass()).fatal("shutdown failed", th);
        }
    }

}
