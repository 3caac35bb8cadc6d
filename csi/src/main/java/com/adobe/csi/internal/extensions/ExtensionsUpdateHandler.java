/*
 * Takes the text of an SMS manifest and lists the extension bundles it offers. It installs into
 * the user extension directory each offered bundle that is not installed or whose installed copies
 * are all older. checkForUpdates drives a fixed pipeline: parse the SMS entries, scan the system
 * and user extension directories for CSXS manifests, and keep only the missing or newer entries.
 * It then downloads, unzips, re-reads and verifies each kept entry before copying it under a
 * bundle-id/version folder. Entries are installed one by one, so a failed entry is logged while
 * the rest continue. Temporary files under the download directory are removed after each entry.
 */
package com.adobe.csi.internal.extensions;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.extensions.ISmsUpdateService.SmsUpdateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarInputStream;

import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExtensionsUpdateHandler
{
    /**
     * Outcome of one checkForUpdates call: a status plus the SMS entries that were fully
     * installed, in the order they were attempted. Entries that failed are left out of the list.
     */
    public static class ExtensionsUpdateResult
    {
        enum Status 
        {
            SUCCESS, FAILED, NEED_RETRY
        };

        private List<ExtensionManifest> updatedExtensionManifests;
        private Status status;

        public ExtensionsUpdateResult(Status status, List<ExtensionManifest> updatedExtensionManifests)
        {
            this.status = status;
            this.updatedExtensionManifests = updatedExtensionManifests;
        }

        public Status getStatus()
        {
            return status;
        }

        public List<ExtensionManifest> getUpdatedExtensionManifests()
        {
            return updatedExtensionManifests;
        }
    }
    
    /**
     * Identifies one bundle by its id and OSGi version. url is the download location for entries
     * read from the SMS manifest and null for manifests read from disk. equals is not overridden,
     * so list removals match this exact object.
     */
    private static class ExtensionManifest
    {
        private String extensionBundleId;
        private Version extensionBundleVersion;
        private URL url;

        public ExtensionManifest(String extensionBundleId, Version extensionBundleVersion, URL url)
        {
            this.extensionBundleId = extensionBundleId;
            this.extensionBundleVersion = extensionBundleVersion;
            this.url = url;
        }
        
        public String getExtensionBundleId()
        {
            return extensionBundleId;
        }
        
        public Version getExtensionBundleVersion()
        {
            return extensionBundleVersion;
        }
        
        public URL getUrl()
        {
            return url;
        }
        
        /**
         * Example output for a manifest read from disk: "my.bundle (1.2.0) from: null".
         */
        @Override
        public String toString()
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(extensionBundleId);
            stringBuilder.append(" (");
            stringBuilder.append(extensionBundleVersion);
            stringBuilder.append(") ");
            stringBuilder.append("from: ");
            stringBuilder.append(url);
            return stringBuilder.toString();
        }
    }
    
    private static final Logger LOGGER = Logger.getLogger(ExtensionsUpdateHandler.class);
    
    /**
     * Selects every ExtensionManifest element under SMSManifest/Available, wherever that sits in
     * the document. parseSmsManifest reads the three attributes named below from each match.
     */
    private static final String XPATH_AVAILABLE_EXTENSION_MANIFESTS = "//SMSManifest/Available/ExtensionManifest";
    private static final String XML_ATTRIBUTE_EXTENSION_BUNDLE_ID = "ExtensionBundleId";
    private static final String XML_ATTRIBUTE_EXTENSION_BUNDLE_VERSION = "ExtensionBundleVersion";
    private static final String XML_ATTRIBUTE_URL = "URL";    

    /**
     * These paths are applied to a bundle's own manifest.xml. The id path starts with // and so
     * matches the attribute on any ExtensionManifest element. The version path is relative to the
     * document node, so it matches only when ExtensionManifest is the root element.
     */
    private static final String XPATH_EXTENSION_BUNDLE_ID = "//ExtensionManifest/@ExtensionBundleId";
    private static final String XPATH_EXTENSION_BUNDLE_VERSION = "ExtensionManifest/@ExtensionBundleVersion";

    public ExtensionsUpdateResult checkForUpdates(String smsManifest) throws SmsUpdateException
    {
        LOGGER.info("Checking for extension updates");
        
        ExtensionsUpdateResult extensionsUpdateResult = null;
        
        try
        {            
            ExtensionsUpdateResult.Status status = null;            

            List<ExtensionManifest> smsExtensionManifests = getSmsExtensionManifests(smsManifest);            
            // Installed manifests are scanned only after the SMS text has parsed, so a malformed
            // document fails before any directory is read.
            List<ExtensionManifest> installedExtensionManifests = getInstalledExtensionManifests();            
            List<ExtensionManifest> extensionManifestsToUpdate = getExtensionManifestsToUpdate(installedExtensionManifests, smsExtensionManifests);            
            List<ExtensionManifest> successfulExtensionManifests = installExtensionManifests(extensionManifestsToUpdate);
            // Status is decided by comparing counts. For example, 3 entries to update with 2
            // installed gives NEED_RETRY and a result listing those 2. An empty update list gives
            // SUCCESS with an empty list.
            if (successfulExtensionManifests.size() != extensionManifestsToUpdate.size())
            {
                LOGGER.debug("Not all updates were pulled down successfully. Will retry next time.");
                status = ExtensionsUpdateResult.Status.NEED_RETRY;
            }
            else
            {
                status = ExtensionsUpdateResult.Status.SUCCESS;
            }
            
            extensionsUpdateResult = new ExtensionsUpdateResult(status, successfulExtensionManifests);
        }
        catch(Exception e)
        {
            LOGGER.error("Checking for extension updates failed: " + e.getMessage());
            // Unchecked failures from any step are wrapped as UNKNOWN so callers only ever see
            // SmsUpdateException. Examples are a null smsManifest or an entry that is not a
            // directory. Exceptions that are already SmsUpdateException are rethrown as they are,
            // keeping their original code.
            if (!(e instanceof SmsUpdateException))
            {
                throw new SmsUpdateException(SmsUpdateException.ErrorCode.UNKNOWN, e);
            }
            else
            {
                throw (SmsUpdateException)e;
            }
        }
        
        return extensionsUpdateResult;
    }    
    
    /**
     * Copies an extracted package into the user extension directory under <bundle id>/<version>.
     * Both parts of that path come from the downloaded manifest, which has already passed
     * verification against the SMS entry.
     */
    private void copySmsExtensionManifestToUserDirectory(String extensionManifestDir, ExtensionManifest extensionManifest) throws SmsUpdateException
    {
        LOGGER.debug("Copying ExtensionManifest: " + extensionManifest);
        
        String destDir = null;        
        String userExtensionDirectory = UpdateUtilities.getUserExtensionDirectory();
        String destDirTemp = IOUtilities.concatFileName(userExtensionDirectory, extensionManifest.getExtensionBundleId(),                 
                extensionManifest.getExtensionBundleVersion().toString());                    

        try
        {
            // The bundle id is used as a path segment, so a value with segments such as ".." could
            // resolve outside the base. The target is accepted only if its canonical path lies
            // under the canonical user extension directory. A null directory is checked as the
            // empty path.
            if (!isInsideDirectory(new File(userExtensionDirectory != null ? userExtensionDirectory : ""), new File(destDirTemp)))
            {
                LOGGER.error("Target directory '" + destDirTemp + "' is outside of the user extension directory");
                throw new SmsUpdateException(SmsUpdateException.ErrorCode.INVALID_SMS_MANIFEST, 
                        "Invalid target directory for ExtensionManifest: " + extensionManifest);
            }
        }
        catch(IOException e)
        {
            LOGGER.debug("Resolving target directory failed: " + e.getMessage());
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
        }

        // try to find not existing directory for now
        int i = 2;
        // If .../1.2.0 already exists, tries 1.2.0__2, then 1.2.0__3 and so on. The first name
        // that does not exist at check time is used, so an existing install is left as is instead
        // of being merged into.
        destDir = destDirTemp;
        while (new File(destDir).exists())
        {
            destDir = destDirTemp + "__" + i++;            
        }              
        
        LOGGER.debug("Copying ExtensionManifest from '" + extensionManifestDir + "' to '" + destDir + "'");
        
        try
        {
            IOUtilities.copyAllTo(new File(extensionManifestDir), new File(destDir));
        }
        catch(IOException e)
        {
            LOGGER.debug("Copying failed: " + e.getMessage());
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
        }
    }
    
    /**
     * Canonical paths resolve "..", "." and symbolic links before the prefix test. A separator is
     * appended to the base so that a sibling sharing the prefix is rejected. For example, with
     * base /ext, /ext/a/b gives true but /ext2/a gives false. The base directory itself also gives
     * false.
     */
    private static boolean isInsideDirectory(File baseDirectory, File file) throws IOException
    {
        String basePath = baseDirectory.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }
    
    /**
     * Streams the URL content into a new file in the download directory, named by a random UUID
     * plus ".zxp". The caller owns that file and deletes it. Failures while opening the URL or
     * creating the output file are both IOExceptions and become IO_ERROR.
     */
    private File downloadExtensionManifest(ExtensionManifest extensionManifest) throws SmsUpdateException
    {
        LOGGER.debug("Downloading ExtensionManifest: " + extensionManifest);
        URL url = extensionManifest.getUrl();
        File zxpFile = IOUtilities.createTempFile(UpdateUtilities.getDownloadDirectory(), UUID.randomUUID().toString() + ".zxp");
        try
        {
            IOUtilities.copyTo(url.openStream(), true, new FileOutputStream(zxpFile), true);
        }
        catch(IOException e)
        {
            LOGGER.error("Error while downloading the ExtensionManifest from '" + url + "': " + e.getMessage());
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);                    
        }
        
        LOGGER.debug("ExtensionManifest was downloaded to: " + zxpFile);
        
        return zxpFile;
    }    
    
    /**
     * Unpacks the downloaded package into a fresh folder named by a random UUID under the download
     * directory and returns that folder's path. The package is read as a JAR (ZIP) stream, and the
     * caller deletes the folder afterwards.
     */
    private String extractExtensionManifest(ExtensionManifest extensionManifest, File zxpFile) throws SmsUpdateException
    {
        LOGGER.debug("Extracting ExtensionManifest (" + extensionManifest + ") from: " + zxpFile);
        
        String outputDir = IOUtilities.concatFileName(UpdateUtilities.getDownloadDirectory(), UUID.randomUUID().toString());
        new File(outputDir).mkdirs();        
        
        try
        {
            List<String> extractedFiles = IOUtilities.extractFile(new JarInputStream(new FileInputStream(zxpFile)), outputDir);
            LOGGER.debug("Extracted the following files: " + extractedFiles);
        }
        catch(IOException e)
        {
            LOGGER.error("Error while extracting zxp file '" + zxpFile + "': " + e.getMessage());
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
        }
        
        return outputDir;
    }
    
    /**
     * Requires exactly one valid CSXS manifest under the given folder. Zero manifests, which
     * includes a path that is not a directory or a manifest that failed to parse, throws CUSTOM.
     * So does two or more. A null path skips the check and returns null.
     */
    private ExtensionManifest getExtensionManifestFromFs(String rootDirectory) throws SmsUpdateException
    {
        LOGGER.debug("Reading ExtensionManifest from '" + rootDirectory + "'");
        
        ExtensionManifest extensionManifest = null;
        
        if (rootDirectory != null)
        {
            List<ExtensionManifest> extensionManifests = new LinkedList<ExtensionManifest>();
            File rootDirectoryFile = new File(rootDirectory);
            if (rootDirectoryFile.isDirectory())
            {
                getExtensionManifestsFromFsRecursive(rootDirectoryFile, extensionManifests);
            }
    
            if ((extensionManifests.size() != 1))
            {
                throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, "No valid ExtensionManifest found in " + rootDirectory);
            }
                        
            extensionManifest = extensionManifests.get(0);
        }
        
        LOGGER.debug("Reading ExtensionManifest from '" + rootDirectory + "' done");
        
        return extensionManifest;        
    }
    
    /**
     * Unlike getExtensionManifestFromFs, this never throws for the result count. A null path or a
     * non-directory yields an empty list, and any number of manifests is returned.
     */
    private List<ExtensionManifest> getExtensionManifestsFromFs(String rootDirectory)
    {
        LOGGER.debug("Reading all ExtensionManifests from '" + rootDirectory + "'");
        
        List<ExtensionManifest> extensionManifests = new LinkedList<ExtensionManifest>();
        
        if (rootDirectory != null)
        {
            File rootDirectoryFile = new File(rootDirectory);
            if (rootDirectoryFile.isDirectory())
            {
                getExtensionManifestsFromFsRecursive(rootDirectoryFile, extensionManifests);
            }
        }

        LOGGER.debug("Reading all installed ExtensionManifests from '" + rootDirectory + "' done");
        
        return extensionManifests;
    }
    
    /**
     * Walks the tree depth-first and appends a manifest for each file named exactly "manifest.xml"
     * whose parent folder is "csxs" in any letter case.
     */
    private void getExtensionManifestsFromFsRecursive(File currentFile, List<ExtensionManifest> extensionManifests)
    {
        if (currentFile.isDirectory())
        {            
            File[] files = currentFile.listFiles();
            for(File file : files)
            {
                getExtensionManifestsFromFsRecursive(file, extensionManifests);
            }
        }
        else
        {
            // parent folder of file is "csxs" and file is "manifest.xml"?
            if (currentFile.getParentFile().getName().equalsIgnoreCase("csxs") && 
                    currentFile.getName().equals("manifest.xml"))
            {
                LOGGER.debug("Found ExtensionManifest at: " + currentFile);
                
                try
                {
                    // A manifest that cannot be opened or parsed is logged and skipped, so one bad
                    // bundle does not stop the scan of the others.
                    ExtensionManifest extensionManifest = parseExtensionManifest(new FileInputStream(currentFile));
                    extensionManifests.add(extensionManifest);
                }
                catch (SmsUpdateException e)
                {
                    LOGGER.error("Error parsing ExtensionManifest: " + e.getMessage());
                    LOGGER.error(e);
                }
                catch (FileNotFoundException e)
                {
                    LOGGER.error("Error parsing ExtensionManifest: " + e.getMessage());
                    LOGGER.error(e);
                }
            }
        }
    }
    
    /**
     * Generates the list of extension manifests which need to be updated. For each extension manifest in the SMS manifest the current 
     * version installed is determined. If the version in the SMS manifest is newer than the installed one the extension manifest 
     * is returned. 
     * 
     * @param installedExtensionManifests the currently installed extension manifests
     * @param smsExtensionManifests the extension manifests stored in the SMS manifest
     * @return a list of all extension manifests which can be updated in the local file system.
     */    
    private List<ExtensionManifest> getExtensionManifestsToUpdate(List<ExtensionManifest> installedExtensionManifests, List<ExtensionManifest> smsExtensionManifests)
    {    
        LOGGER.debug("Calcualting the ExtensionManifests which need to be updated/installed");
        
        // Starts from a copy of every SMS entry and removes the ones already covered. Removing
        // from the copy keeps the iteration over smsExtensionManifests valid.
        List<ExtensionManifest> extensionManifests = new LinkedList<ExtensionManifest>(smsExtensionManifests);
        
        for(ExtensionManifest smsExtensionManifest : smsExtensionManifests)
        {
            LOGGER.debug("Checking for already installed ExtensionManifest: " + smsExtensionManifest);
            
            for(ExtensionManifest installedExtensionManifest : installedExtensionManifests)
            {
                String smsExtensionBundleId = smsExtensionManifest.getExtensionBundleId();
                String installedExtensionBundleId = installedExtensionManifest.getExtensionBundleId();
                if (smsExtensionBundleId.equals(installedExtensionBundleId))
                {
                    LOGGER.debug("Found an already installed ExtensionManifest: " + installedExtensionManifest);
                    
                    Version smsExtensionBundleVersion = smsExtensionManifest.getExtensionBundleVersion();
                    Version installedExtensionBundleVersion = installedExtensionManifest.getExtensionBundleVersion();
                    // OSGi versions compare major, minor, micro, then qualifier. For example, SMS
                    // 1.2.0 against installed 1.1.5 gives a positive result, and the entry stays
                    // in the list.
                    int compareTo = smsExtensionBundleVersion.compareTo(installedExtensionBundleVersion);
                    if (compareTo > 0)
                    {
                        LOGGER.debug("The installed version is outdated");
                    }
                    else
                    {
                        LOGGER.debug("No need to updated b/c a newer/equal version is already installed");
                        // Removed as soon as any installed copy with the same id is equal or
                        // newer. An older copy does not stop the search, so the order of installed
                        // entries does not change the outcome.
                        extensionManifests.remove(smsExtensionManifest);
                        break;
                    }
                }
            }
        }
        
        LOGGER.debug("The following ExtensionManifests will be pulled down as updates/new: " + extensionManifests);
        
        return extensionManifests;
    }
    
    /**
     * lists all installed extension bundles in the current file system (system and user extension directory)
     * 
     * @return the list of installed extension manifests
     */
    private List<ExtensionManifest> getInstalledExtensionManifests()
    {
        LOGGER.debug("Reading all installed ExtensionManifests");
        
        List<ExtensionManifest> extensionManifests = new LinkedList<ExtensionManifest>();
        
        String systemExtensionDirectory = UpdateUtilities.getSystemExtensionDirectory();
        // System and user manifests are simply concatenated, so the same bundle can appear more
        // than once. getExtensionManifestsToUpdate handles this by checking every copy.
        List<ExtensionManifest> systemExtensionManifests = getExtensionManifestsFromFs(systemExtensionDirectory);
        extensionManifests.addAll(systemExtensionManifests);
       
        String userExtensionDirectory = UpdateUtilities.getUserExtensionDirectory();
        List<ExtensionManifest> userExtensionManifests = getExtensionManifestsFromFs(userExtensionDirectory);
        extensionManifests.addAll(userExtensionManifests);
        
        LOGGER.debug("The following installed ExtensionManifests were found: " + extensionManifests);
        
        return extensionManifests;
    }    
    
    private List<ExtensionManifest> getSmsExtensionManifests(String smsManifest) throws SmsUpdateException
    {
        LOGGER.debug("Reading all ExtensionManifest from SMSManifest");
        
        List<ExtensionManifest> extensionManifests=null;
        try
        {
            // The text is re-encoded as UTF-8 bytes because the XML parser reads a byte stream.
            extensionManifests = parseSmsManifest(new ByteArrayInputStream(smsManifest.getBytes("UTF-8")));
            LOGGER.debug("The following ExtensionManifests were found in the SMSManifest: " + extensionManifests);
        }
        catch(UnsupportedEncodingException e)
        {
            LOGGER.error("UTF-8 encoding not supported on this platform?" + e.getMessage());
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
        }
        
        return extensionManifests;
    }
    
    /**
     * Runs download, extract, re-read, verify and copy for each entry. Verification comes before
     * copying, so a package whose own manifest disagrees with the SMS entry is never copied into
     * the user directory. The returned list holds the SMS entries, with their URLs, not the
     * re-read ones.
     */
    private List<ExtensionManifest> installExtensionManifests(List<ExtensionManifest> extensionManifestsToUpdate)
    {        
        List<ExtensionManifest> installedExtensionManifests = new LinkedList<ExtensionManifest>();
        
        LOGGER.debug("Installing the following ExtensionManifests: " + extensionManifestsToUpdate);
        
        for(ExtensionManifest extensionManifest : extensionManifestsToUpdate)
        {
            LOGGER.debug("Installing the following ExtensionManifest: " + extensionManifest);
            File zxpFile = null; 
            String outputDir = null;
            
            try
            {
                zxpFile = downloadExtensionManifest(extensionManifest);
                outputDir = extractExtensionManifest(extensionManifest, zxpFile);
                ExtensionManifest downloadedExtensionManifest = getExtensionManifestFromFs(outputDir);
                verifyIntegrityOfDownloadedExtensionManifest(extensionManifest, downloadedExtensionManifest);
                copySmsExtensionManifestToUserDirectory(outputDir, downloadedExtensionManifest);
                
                installedExtensionManifests.add(extensionManifest);
            }
            catch(SmsUpdateException e)
            {
                LOGGER.error("Error while installing ExtensionManifest '" + extensionManifest + "': " + e.getMessage());
                LOGGER.error(e);
            }
            finally
            {
                // Runs whether the entry succeeded or failed, so temporary downloads do not pile
                // up. If a step failed before the file or folder was created, the value passed
                // here is still null.
                IOUtilities.deleteFile(zxpFile);
                IOUtilities.deleteFile(outputDir);
            }
        }
        
        LOGGER.debug("Installing of ExtensionManifests done");
        return installedExtensionManifests;
    }
    
    /**
     * Parses the content from the specified ExtensionManifest stream.</p> 
     * 
     * @param inputStream the stream of the ExtensionManifest which will be parsed
     * @return the content of the ExtensionManifest streamed by <code>inputStream</code>
     * @throws SmsUpdateException if the parsing of the ExtensionManifest failed
     */    
    private ExtensionManifest parseExtensionManifest(InputStream inputStream) throws SmsUpdateException
    {
        LOGGER.debug("Parsing the content from the ExtensionManifest");
        
        ExtensionManifest extensionManifest = null;

        try
        {
            Document document = XmlUtilities.createDocument(inputStream);
         
            String extensionBundleId = (String)XmlUtilities.evaluateXPath(document, XPATH_EXTENSION_BUNDLE_ID, XmlUtilities.XPathReturnType.STRING, false);                
            String extensionBundleVersion = (String)XmlUtilities.evaluateXPath(document, XPATH_EXTENSION_BUNDLE_VERSION, XmlUtilities.XPathReturnType.STRING, false);
                
            LOGGER.debug("Found ExtensionBundleId (" + extensionBundleId + 
                    "), ExtensionBundleVersion (" + extensionBundleVersion + ")");

            // The url is null because this manifest comes from disk, not from the SMS listing.
            // Version.parseVersion throws IllegalArgumentException for a malformed version, which
            // the last catch turns into UNKNOWN.
            extensionManifest = new ExtensionManifest(extensionBundleId, Version.parseVersion(extensionBundleVersion), null);
        }
        catch(XmlUtilities.XmlException e)
        {
            LOGGER.error("XML Error while evaluating XML/XPath for ExtensionManifest: " + e.getMessage());            
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.XML_ERROR, e);
        }
        catch(IOException e)
        {
            LOGGER.error("I/O error while evaluating XML/XPath for ExtensionManifest: " + e.getMessage());            
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
        }
        catch(Exception e)
        {
            LOGGER.error("Unknown error while evaluating XML/XPath for ExtensionManifest: " + e.getMessage());            
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.UNKNOWN, e);
        }

        LOGGER.debug("Parsing the content from the ExtensionManifest done");
        
        return extensionManifest;
    }
    
    /**
     * Parses the content from the specified SMSManifest stream.</p> 
     * 
     * @param inputStream the stream of the SMSManifest which will be parsed
     * @return the content of the SMSManifest streamed by <code>inputStream</code>
     * @throws SmsUpdateException if the parsing of the SMSManifest failed
     */
    private List<ExtensionManifest> parseSmsManifest(InputStream inputStream) throws SmsUpdateException
    {
        LOGGER.debug("Parsing the content from the SMSManifest");
        
        List<ExtensionManifest> extensionManifests = new LinkedList<ExtensionManifest>();

        try
        {
            Document document = XmlUtilities.createDocument(inputStream);
            
            NodeList nodeList = (NodeList)XmlUtilities.evaluateXPath(document, XPATH_AVAILABLE_EXTENSION_MANIFESTS, XmlUtilities.XPathReturnType.NODESET, true);
            
            // If no node set is returned, the method returns an empty list rather than failing.
            if (nodeList != null)
            {    
                LOGGER.debug("Found " + nodeList.getLength() + " entries for available ExtensionManifests");
                
                for(int i=0; i < nodeList.getLength(); i++)
                {
                    // Each entry is checked on its own. If an attribute is missing, getNamedItem
                    // returns null and the NullPointerException drops only that entry. A malformed
                    // version or URL is dropped the same way.
                    try
                    {
                        Node node = nodeList.item(i);
                        NamedNodeMap namedNodeMap = node.getAttributes();
                        String extensionBundleId = namedNodeMap.getNamedItem(XML_ATTRIBUTE_EXTENSION_BUNDLE_ID).getNodeValue();
                        String extensionBundleVersion = namedNodeMap.getNamedItem(XML_ATTRIBUTE_EXTENSION_BUNDLE_VERSION).getNodeValue();
                        String url = namedNodeMap.getNamedItem(XML_ATTRIBUTE_URL).getNodeValue();

                        LOGGER.debug("Found ExtensionBundleId (" + extensionBundleId + 
                                "), ExtensionBundleVersion (" + extensionBundleVersion + 
                                "), URL (" + url + ")");

                        ExtensionManifest extensionManifest = new ExtensionManifest(extensionBundleId, Version.parseVersion(extensionBundleVersion), new URL(url));
                        extensionManifests.add(extensionManifest);
                    }
                    catch(Exception e)
                    {
                        LOGGER.error("Error with values in SmsManifest for '" + nodeList.item(i) + "' (will be ignored): " + e.getMessage());            
                        LOGGER.error(e);                        
                    }
                }
            }
        }
        catch(XmlUtilities.XmlException e)
        {
            LOGGER.error("Error while evaluating XML/XPath for SmsManifest: " + e.getMessage());            
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.XML_ERROR, e);
        }
        catch(IOException e)
        {
            LOGGER.error("Error while evaluating XML/XPath for SmsManifest: " + e.getMessage());            
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
        }

        LOGGER.debug("Parsing the content from the SMSManifest done");
        
        return extensionManifests;
    }
    
    /**
     * Rejects a package whose own manifest differs from what the SMS manifest advertised, first by
     * id and then by version. OSGi versions compare by value, so an advertised "1.0" equals a
     * downloaded "1.0.0", but "1.0.0.beta" does not equal "1.0.0".
     */
    private void verifyIntegrityOfDownloadedExtensionManifest(ExtensionManifest smsExtensionManifest, ExtensionManifest downloadedExtensionManifest) throws SmsUpdateException
    {
        LOGGER.debug("Checking integrity between '" + smsExtensionManifest + "' and '" + downloadedExtensionManifest + "'");
        
        if (!smsExtensionManifest.getExtensionBundleId().equals(downloadedExtensionManifest.getExtensionBundleId()))
        {
            LOGGER.error("Integrity check failed: ExtensionBundleId");
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.INVALID_SMS_MANIFEST, 
                    "ExtensionBundleId did not match: Expected: '" + smsExtensionManifest.getExtensionBundleId() + 
                    "' but is '" + downloadedExtensionManifest.getExtensionBundleId() + "'");            
        }
        if (!smsExtensionManifest.getExtensionBundleVersion().equals(downloadedExtensionManifest.getExtensionBundleVersion()))
        {
            LOGGER.error("Integrity check failed: ExtensionBundleVersion");
            throw new SmsUpdateException(SmsUpdateException.ErrorCode.INVALID_SMS_MANIFEST, 
                    "ExtensionBundleVersion did not match: Expected: '" + smsExtensionManifest.getExtensionBundleVersion() + 
                    "' but is '" + downloadedExtensionManifest.getExtensionBundleVersion() + "'");            
        }        
    }
}
