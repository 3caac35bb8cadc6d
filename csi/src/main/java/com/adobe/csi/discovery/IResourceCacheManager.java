package com.adobe.csi.discovery;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * This interface defines the resource cache manager abstraction. Users of this service can
 * request resources that will be cached.
 */
public interface IResourceCacheManager {

    /**
     * Read a resource given its URL string representation and copy its content to the specified
     * output stream.
     * 
     * @param resource
     *            the resource URL (must be a valid URL string)
     * @param out
     *            the output stream
     * @throws ResourceException
     *             when there is a problem to access the resource
     * @throws IOException
     *             when an IO error occurred
     */
    void readResource(String resource, OutputStream out) throws ResourceException, IOException;

    /**
     * Read a resource given its URL representation and copy its content to the specified
     * output stream.
     * 
     * @param resource
     *            the resource URL
     * @param out
     *            the output stream
     * @throws ResourceException
     *             when there is a problem to access the resource
     * @throws IOException
     *             when an IO error occurred
     */
    void readResource(URL resource, OutputStream out) throws ResourceException, IOException;

}
