/*
 * Exposes the version of the running environment as an OSGi Version.
 */
package com.adobe.csi.core;

import org.osgi.framework.Version;

public interface IEnvironment {

    public abstract Version getVersion();

}
