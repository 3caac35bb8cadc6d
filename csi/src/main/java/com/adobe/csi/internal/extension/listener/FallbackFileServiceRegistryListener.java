/*
 * Keeps a copy of the service registry's manifest XML as ServiceManifest.xml in the JVM working
 * directory, refreshed on activation and on every manifestChanged callback. activate resolves the
 * directory and creates it if needed before the first write, so writeManifest depends on it having
 * run. Each write goes to ServiceManifest.tmp first and is then copied over the final file. If
 * writing the temporary file fails, the previous ServiceManifest.xml is left as it was.
 */
package com.adobe.csi.internal.extension.listener;

import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.IServiceRegistryListener;
import com.adobe.csi.core.ServiceRegistryException;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;

import org.osgi.service.component.ComponentContext;

public class FallbackFileServiceRegistryListener implements IServiceRegistryListener {

    private static final Logger LOGGER = Logger.getLogger(FallbackFileServiceRegistryListener.class);

    private File fallbackDir;

    private IServiceRegistry serviceRegistry;

    public void manifestChanged() {
        writeManifest();
    }

    protected void activate(ComponentContext context) throws Exception{
        if(LOGGER.isLogging(Level.INFO)){
            LOGGER.info("Activating IServiceRegistryListener: " + FallbackFileServiceRegistryListener.class);
        }

        fallbackDir = new File(System.getProperty("user.dir")+ "/");
        // If the working directory is missing and cannot be created, activation fails with an
        // exception and nothing is written.
        if (!fallbackDir.exists()) {
            boolean mkDirs = fallbackDir.mkdirs();
            if(!mkDirs){
                throw new Exception("Directory could not be created: " + fallbackDir);
            }
        }

        // initial manifest write
        writeManifest();
    }

    protected void bindServiceRegistry(IServiceRegistry serviceRegistry){
        this.serviceRegistry = serviceRegistry;
    }

    protected void deactivate(ComponentContext context){
        if(LOGGER.isLogging(Level.INFO)){
            LOGGER.info("Deactivating IServiceRegistryListener: " + FallbackFileServiceRegistryListener.class);
        }
    }

    protected void unbindServiceRegistry(IServiceRegistry serviceRegistry){
        this.serviceRegistry = null;
    }

    /**
     * Moves the file by copying. All bytes of oldFile, from position 0, are transferred into
     * newFile, which FileOutputStream truncates first; oldFile is deleted afterwards. Close errors
     * are ignored. If the transfer throws, oldFile is not deleted and the exception propagates.
     * The result of delete is not checked.
     */
    private void renameFile(File oldFile, File newFile) throws IOException {
        FileChannel fcOld = new FileInputStream(oldFile).getChannel();
        FileChannel fcNew = null;

        try {
            fcNew = new FileOutputStream(newFile).getChannel();
            fcNew.transferFrom(fcOld, 0L, fcOld.size());
        } finally {
            try {
                fcOld.close();
            } catch (IOException e) {
            }

            try {
                if (fcNew != null)
                    fcNew.close();
            } catch (IOException e) {
            }
        }

        oldFile.delete();
    }

    private void writeManifest() {
        // Locking on the class object serialises writers across all instances, which share the
        // same fixed temp and target names in one directory.
        synchronized (FallbackFileServiceRegistryListener.class) {
            try {
                String xml = serviceRegistry.getManifestXML();
                File tmpManifest = new File(fallbackDir, "ServiceManifest.tmp");
                writeTmpManifest(tmpManifest, xml);
                File newManifest = new File(fallbackDir, "ServiceManifest.xml");
                renameFile(tmpManifest, newManifest);
                if(LOGGER.isLogging(Level.INFO)){
                    LOGGER.info("Fallback-Manifest written: " + newManifest);
                }
            } catch (ServiceRegistryException e) {
                LOGGER.error("Exception while trying to write the fallback file", e);
            } catch (IOException e) {
                LOGGER.error("Exception while trying to write the fallback file", e);
            }
        }
    }

    /**
     * Writes the content as UTF-8, replacing any existing temp file; the writer is closed in
     * finally even when the write fails, and a close error is ignored.
     */
    private void writeTmpManifest(File tmpManifest, String content) throws IOException {
        BufferedWriter bufferedWriter = null;
        try {
            FileOutputStream fos = new FileOutputStream(tmpManifest);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            bufferedWriter = new BufferedWriter(osw);
            bufferedWriter.write(content);
            bufferedWriter.flush();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

}
