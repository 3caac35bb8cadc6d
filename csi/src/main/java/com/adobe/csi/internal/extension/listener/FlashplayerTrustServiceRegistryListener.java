/*
 * Writes a Flash Player trust configuration file that lists the SWF paths of the manifest's
 * trusted extensions, on activation and on every manifestChanged callback. activate derives the
 * trust directory from the user extension directory by a relative path that differs between
 * Windows and Mac. It creates the directory if missing and sets flashPlayerTrustFile, which
 * writeFlashPlayerTrustFile then needs. The write step joins the manifest's extensions with its
 * dispatch list by extension id to find each SWF.
 */
package com.adobe.csi.internal.extension.listener;

import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.IServiceRegistryListener;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.model.Extension;
import com.adobe.csi.core.model.ExtensionDispatchInfo;
import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.internal.extensions.UpdateUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.osgi.service.component.ComponentContext;

public class FlashplayerTrustServiceRegistryListener implements IServiceRegistryListener {

    private static final Logger LOGGER = Logger
            .getLogger(FlashplayerTrustServiceRegistryListener.class);

    private static final String TYPE_TRUSTED = "Trusted";

    private File flashPlayerTrustFile;

    private IServiceRegistry serviceRegistry;

    public void manifestChanged() {
        writeFlashPlayerTrustFile();
    }

    protected void activate(ComponentContext context) throws Exception{
        if(LOGGER.isLogging(Level.INFO)){
            LOGGER.info("Activating IServiceRegistryListener: " + FlashplayerTrustServiceRegistryListener.class);
        }

        File flashPlayerTrustDir = null;
        // Windows is tested first; an OS name that contains neither "win" nor "mac" in lower case
        // aborts activation, so no trust file is written there.
        if (isWin()) {
            flashPlayerTrustDir = new File(UpdateUtilities.getUserExtensionDirectory(),
                    "../../../Macromedia/Flash Player/#Security/FlashPlayerTrust/");
        } else if (isMac()) {
            flashPlayerTrustDir = new File(UpdateUtilities.getUserExtensionDirectory(),
                    "../../../../Preferences/Macromedia/Flash Player/#Security/FlashPlayerTrust/");
        } else {
            throw new Exception("Unknown OS");
        }

        // If the directory cannot be created, activation fails before flashPlayerTrustFile is set.
        if (!flashPlayerTrustDir.exists()) {
            boolean mkDirs = flashPlayerTrustDir.mkdirs();
            if(!mkDirs){
                throw new Exception("Directory could not be created: " + flashPlayerTrustDir);
            }
        }

        flashPlayerTrustFile = new File(flashPlayerTrustDir, "AdobeExtensions.cfg");

        writeFlashPlayerTrustFile();
    }

    protected void bindServiceRegistry(IServiceRegistry serviceRegistry){
        this.serviceRegistry = serviceRegistry;
    }

    protected void deactivate(ComponentContext context){
        if(LOGGER.isLogging(Level.INFO)){
            LOGGER.info("Deactivating IServiceRegistryListener: " + FlashplayerTrustServiceRegistryListener.class);
        }
    }

    protected void unbindServiceRegistry(IServiceRegistry serviceRegistry){
        this.serviceRegistry = null;
    }

    private boolean isMac(){
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().contains("mac");
    }

    private boolean isWin(){
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().contains("win");
    }

    /**
     * Builds the set of trusted SWF files, then overwrites AdobeExtensions.cfg in UTF-8 with one
     * canonical path per line. When no extension qualifies, the file is not opened, so any
     * existing content stays.
     */
    private void writeFlashPlayerTrustFile() {

        if (LOGGER.isLogging(Level.INFO)) {
            LOGGER.info("Writing Flashplayer trust file");
        }

        // The HashSet drops repeated paths, so two dispatch entries naming the same SWF give one
        // line; line order follows the set's iteration and is not fixed.
        Set<File> trustedLocations = new HashSet<File>();
        Manifest manifest = serviceRegistry.getManifest();
        Extension[] extensions = manifest.getExtensions().getExtensions();
        ExtensionDispatchInfo[] dispatchInfos = manifest.getDispatchList()
                .getExtensionDispatchInfos();
        for (Extension extension : extensions) {
            // The type match ignores case, so "trusted" and "TRUSTED" both count; extensions with
            // a null type are skipped.
            if (extension.getType() != null && extension.getType().equalsIgnoreCase(TYPE_TRUSTED)) {
                String extensionId = extension.getExtensionId();
                for (ExtensionDispatchInfo dispatchInfo : dispatchInfos) {
                    if (dispatchInfo.getExtensionId().equals(extensionId)) {

                        // Example: with a user extension directory of /u/ext and a SWF path of
                        // a/main.swf, the file is /u/ext/a/main.swf, written later in canonical
                        // form with any .. segments resolved.
                        File swfFilePath = new File(UpdateUtilities.getUserExtensionDirectory()
                                + "/" + dispatchInfo.getSwfPath());
                        trustedLocations.add(swfFilePath);
                    }
                }
            }
        }

        if (!trustedLocations.isEmpty()) {

            Writer w = null;
            try {
                w = new OutputStreamWriter(new FileOutputStream(flashPlayerTrustFile), "UTF-8");
                for (File trustedLocation : trustedLocations) {
                    w.write(trustedLocation.getCanonicalPath());
                    w.write('\n');
                }
            } catch (Exception e) {
                LOGGER.error("Failed to create Flash Player Trust File.", e);
            } finally {
                if (w != null) {
                    try {
                        w.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

}
