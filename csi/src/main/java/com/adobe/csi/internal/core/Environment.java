/*
 * Supplies the environment version from the Bundle-Version manifest header of its own bundle, read
 * in activate. getVersion returns null before activation and after deactivation.
 */
package com.adobe.csi.internal.core;

import com.adobe.csi.core.IEnvironment;

import java.util.Dictionary;

import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

public class Environment implements IEnvironment {

    private Version version;

    @Override
    public Version getVersion() {
        return version;
    }

    protected void activate(ComponentContext context) {
        Dictionary bundleHeaders = context.getBundleContext().getBundle().getHeaders();
        String bundleVersion = (String) bundleHeaders.get("Bundle-Version");
        // Version expects major.minor.micro.qualifier, so a malformed header makes activate throw
        // IllegalArgumentException.
        version = new Version(bundleVersion);
    }

    protected void deactivate(ComponentContext context) {
        this.version = null;
    }

}
