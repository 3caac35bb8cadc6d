package com.adobe.csi.internal.discovery;

import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.discovery.IResourceCacheManager;
import com.adobe.csi.discovery.ResourceException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.osgi.service.component.ComponentContext;

/**
 * This service can be used to access remote file resources that are cached locally. The cached
 * files are stored in the directory defined by the config property
 * <b>com.adobe.csi.discovery.resource.cache.dir</b>. By default, this directory is created under
 * system "java.io.tmpdir".
 * 
 */
public class ResourceCacheManager implements IResourceCacheManager {

    /**
     * Messages are built only when INFO is enabled, so string concatenation costs nothing
     * otherwise.
     */
    private static final Logger LOGGER = Logger.getLogger(ResourceCacheManager.class);

    /**
     * The OSGi configuration properties for this component.
     */
    private static final String PROP_RESOURCE_CACHE_ROOT_DIR =
            "com.adobe.csi.discovery.resource.cache.dir";

    /**
     * The root directory dedicated to the files cache.
     */
    private String rootDir;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.adobe.csi.discovery.IResourceCacheManager#readResource(java.lang.String,
     * java.io.OutputStream)
     */
    public void readResource(String resource, OutputStream out) throws ResourceException,
            IOException {
        // Parse failures become ResourceException with INVALID_RESOURCE, so callers see one error
        // type for bad input.
        URL url;
        try {
            url = new URL(resource);
            readResource(url, out);
        }
        catch (MalformedURLException e) {
            throw new ResourceException("Invalid URL: " + resource,
                    ResourceException.ErrorCode.INVALID_RESOURCE);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.adobe.csi.discovery.IResourceCacheManager#readResource(java.net.URL,
     * java.io.OutputStream)
     */
    public synchronized void readResource(URL resource, OutputStream out) throws ResourceException,
            IOException {
        // Synchronized so the exists-check, download and read of a cache entry happen as one step
        // and two callers never write the same file at once.
        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("Requesting resource: " + resource);
        }
        // Get the 'path' part of the resource, under its host and port and followed by its query,
        // so that resources differing only there are cached apart
        String urlPath = (resource.getAuthority() == null ? "" : "/" + resource.getAuthority())
                + resource.getPath() + (resource.getQuery() == null ? "" : "?" + resource.getQuery());
        // Decode the 'path' part
        urlPath = URLDecoder.decode(urlPath, "UTF-8");
        // Mask invalid characters
        urlPath = maskInvalidChars(urlPath);
        // Extract the file on the resource
        int index = urlPath.lastIndexOf("/");
        // Rejects a path with no directory part or one that names a directory, e.g. "/c.xml" gives
        // index 0 and "/a/b/" ends in a slash.
        if ((index <= 0) || (index == (urlPath.length() - 1))) {
            throw new ResourceException("Not a valid file: " + resource,
                    ResourceException.ErrorCode.INVALID_RESOURCE);
        }
        // For "/a/b/c.xml", index is 4, so dirPath is "/a/b/" and fileName is "c.xml", stored as
        // rootDir + "//a/b/" + "c.xml".
        String dirPath = urlPath.substring(0, index + 1);
        String fileName = urlPath.substring(index + 1);
        File path = new File(rootDir + "/" + dirPath);
        File file = new File(path, fileName);
        // The file must resolve to a location under the root directory
        if (!isUnderDirectory(new File(rootDir), file)) {
            // Decoding runs first, so encoded "%2e%2e" segments become ".." before this check; the
            // canonical form resolves them, and paths leaving rootDir are refused.
            throw new ResourceException("Not a valid file: " + resource,
                    ResourceException.ErrorCode.INVALID_RESOURCE);
        }
        // The file is not yet cached
        if (!file.exists()) {
            // Create the hierarchy of directories under root dir if needed
            path.mkdirs();
            // Transfer the content of the file to the cache directory; a failed download leaves
            // no partial file behind
            OutputStream fileOut = new FileOutputStream(file);
            try {
                transferContent(resource.openStream(), fileOut);
            }
            catch (IOException e) {
                fileOut.close();
                file.delete();
                throw e;
            }
            if (LOGGER.isLogging(Level.INFO)) {
                LOGGER.info("Resource downloaded from: " + resource);
            }
        }
        // If the file entry does not point at a real file, throw an exception
        if (!file.isFile()) {
            // Reached when the entry exists but is a directory or other non-file, which cannot be
            // streamed.
            throw new ResourceException("Not a valid file: " + urlPath,
                    ResourceException.ErrorCode.INVALID_RESOURCE);
        }
        // Now transfer the cached file to the output stream
        transferContent(new FileInputStream(file), out);
        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("Resource transfered: " + resource);
        }
    }

    /**
     * Called by the component runtime before any request; rootDir must be set here or readResource
     * cannot build paths.
     */
    protected void activate(ComponentContext context) throws Exception {
        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("Activating IResourceCacheManager: " + ResourceCacheManager.class);
        }
        // Get the root directory of this cache manager
        rootDir = (String) context.getProperties().get(PROP_RESOURCE_CACHE_ROOT_DIR);
        // A missing or blank property falls back to a fixed subdirectory of java.io.tmpdir.
        if ((rootDir == null) || (rootDir.trim().equals(""))) {
            // Defaulted to system "java.io.tmpdir"
            rootDir =
                    System.getProperty("java.io.tmpdir") + '/' + "adobe/csi/discovery/cache/";
        }
        // Create the root directory if needed
        File file = new File(rootDir);
        if (!file.exists()) {
            boolean mkDirs = file.mkdirs();
            if (!mkDirs) {
                // Activation fails if the root cannot be created, so the service is not offered
                // without a cache directory.
                throw new Exception("Directory could not be created: " + rootDir);
            }
        }
        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("Files will be cached under: " + rootDir);
        }
    }

    protected void deactivate(ComponentContext context) {
        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("Deactivating IResourceCacheManager: " + ResourceCacheManager.class);
        }
        // Cleared so the component holds no configuration once deactivated.
        rootDir = null;
    }

    /**
     * Mask characters that are not accepted by the JDK API to do IO operations
     * 
     * @param path
     *            the path to mask
     * @return the path with masked chars
     */
    private String maskInvalidChars(String path) {
        // Colons and question marks are mapped to a double underscore, e.g. "/C:/x.txt" becomes
        // "/C__/x.txt", since they are not allowed in file names on some platforms.
        return path.replaceAll("[:?]", "__");
    }

    /**
     * Check whether a file resolves to a location under the given directory.
     * 
     * @param dir
     *            the directory
     * @param file
     *            the file to check
     * @return true if the file is located under the directory
     * @throws IOException
     *             when a path cannot be resolved
     */
    private boolean isUnderDirectory(File dir, File file) throws IOException {
        // Both sides are canonical so "..", "." and symbolic links are resolved before comparing.
        File canonicalDir = dir.getCanonicalFile();
        // Starts from the parent, so a file equal to the root itself never matches.
        File parent = file.getCanonicalFile().getParentFile();
        while (parent != null) {
            if (parent.equals(canonicalDir)) {
                return true;
            }
            parent = parent.getParentFile();
        }
        return false;
    }

    /**
     * Transfer the content of the 'in' input stream to the 'out' output stream. Both streams are so
     * closed.
     * 
     * @param in
     *            the 'in' input stream
     * @param out
     *            the 'out' output stream
     * @throws IOException
     *             when an IO error occurred during the transfert
     */
    private void transferContent(InputStream in, OutputStream out) throws IOException {
        // Both streams are always closed, including the caller's output stream passed to
        // readResource.
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(in);
            bos = new BufferedOutputStream(out);
            int count = 0;
            byte[] buffer = new byte[2048];
            // read returns -1 at end of stream; with a non-empty buffer it never returns 0.
            while ((count = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, count);
            }
            // Flushed here, so a failing last write is reported rather than lost in close.
            bos.flush();
        }
        finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            }
            catch (IOException e) {
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            }
            catch (IOException e) {
            }
        }
    }

}
