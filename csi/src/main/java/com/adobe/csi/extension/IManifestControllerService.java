package com.adobe.csi.extension;

import java.io.IOException;
import java.net.URL;

/**
 * Keeps the extensions installed for the user up to date.
 */
public interface IManifestControllerService {

    /**
     * Installs the newer extensions that the update manifest at the URL offers.
     * 
     * @param url the update manifest
     * @param force whether to check even when the update manifest is unchanged
     * @throws IOException if the check failed
     */
    void checkForExtensionUpdates(URL url, boolean force) throws IOException;

    /**
     * Removes every installed version of an extension in the user extension
     * directory but the newest valid one.
     */
    void deleteSuperfluousVersions();

}
