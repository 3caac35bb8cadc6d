/*
 * Decides whether the StageManager offered in an SMS manifest is newer than every installed one,
 * and if so installs it into the user StageManager directory. checkForUpdates reads the offered
 * entry from the manifest text and gathers the installed entries from the system and user
 * StageManagerManifest.xml files, dropping any whose files are missing. It compares versions and,
 * when an update is needed, runs the install pipeline: download a zip, extract it, verify it, copy
 * it to a versioned user folder, verify it again, then rewrite the user StageManagerManifest.xml
 * so it points at the new copy. Temporary download and extraction files are deleted afterwards,
 * and failures reach the caller as SmsUpdateException.
 */
package com.adobe.csi.internal.extensions;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.extensions.ISmsUpdateService.SmsUpdateException;
import com.adobe.csi.internal.extensions.StageManagerUpdateHandler.StageManagerUpdateResult.Status;
import com.adobe.csi.internal.extensions.XmlUtilities.XPathReturnType;
import com.adobe.csi.internal.extensions.XmlUtilities.XmlException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarInputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class StageManagerUpdateHandler {
  /**
   * Outcome of checkForUpdates: stageManager holds the installed entry only when status is UPDATED
   * and is null in every other case the shown code returns.
   */
  public static class StageManagerUpdateResult {
    /**
     * checkForUpdates sets UPDATED after a successful install and NO_UPDATED_NEEDED otherwise; it
     * reports failures by throwing SmsUpdateException, not through this enum.
     */
    public enum Status {
      UPDATED,
      NO_UPDATED_NEEDED,
      NEED_RETRY,
      FAILED
    }
    
    private Status status;
    private StageManager stageManager;
    
    public StageManagerUpdateResult(Status status, StageManager stageManager) {
      this.status = status;
      this.stageManager = stageManager;
    }

    public StageManager getStageManager() {
      return stageManager;
    }
    
    public Status getStatus() {
      return status;
    }
  }

  // Represents a StageManager record from the SMSManifest or locally installed
  private static class StageManager {
    /**
     * Ordered by org.osgi.framework.Version, which compares major, minor and micro numerically and
     * then the qualifier.
     */
    private Version stageManagerVersion;
    /**
     * For an entry read from the SMS manifest this is the archive download location; for an entry
     * parsed from a StageManagerManifest.xml it is that manifest file's own URL, and its parent
     * directory is the base for releasePath and debugPath.
     */
    private URL url;
    /**
     * Null for SMS entries; for parsed entries, the text of the Release child element, resolved
     * against the manifest's directory.
     */
    private String releasePath;
    /**
     * Same as releasePath but taken from the Debug child element.
     */
    private String debugPath;

    public StageManager(Version stageManagerVersion, URL url, String releasePath, String debugPath) {
      this.stageManagerVersion = stageManagerVersion;
      this.url = url;
      this.releasePath = releasePath;
      this.debugPath = debugPath;
    }

    public String getDebugPath() {
      return debugPath;
    }

    public String getReleasePath() {
      return releasePath;
    }
    
    public Version getStageManagerVersion() {
      return stageManagerVersion;
    }
    
    public URL getUrl() {
      return url;
    }
    
    /**
     * Used only to build log messages.
     */
    @Override
    public String toString() {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("StageManager");
      stringBuilder.append(" (");
      stringBuilder.append(stageManagerVersion);
      stringBuilder.append(") ");
      stringBuilder.append("from: ");
      stringBuilder.append(url);
      stringBuilder.append("; ");
      stringBuilder.append("releasePath: ");
      stringBuilder.append(releasePath);
      stringBuilder.append("; ");
      stringBuilder.append("debugPath: ");
      stringBuilder.append(debugPath);
      return stringBuilder.toString();
    }
  }
  
  private static final Logger LOGGER = Logger
      .getLogger(StageManagerUpdateHandler.class);

  // XPATH expressions
  private static final String XPATH_SMS_MANIFEST_AVAILABLE_STAGE_MANAGER = "//SMSManifest/Available/StageManager";
  /**
   * Attributes read from the first Available/StageManager node of the SMS manifest.
   */
  private static final String XML_SMS_MANIFEST_ATTRIBUTE_STAGE_MANAGER_VERSION = "StageManagerVersion";
  private static final String XML_SMS_MANIFEST_ATTRIBUTE_URL = "URL";
  
  /**
   * Selects every StageManager entry of a StageManagerManifest; the two paths below are evaluated
   * relative to each selected entry node.
   */
  private static final String XPATH_STAGE_MANAGER_MANIFEST_INSTALLED_STAGE_MANAGERS = "//StageManagerManifest/StageManager";
  private static final String XPATH_STAGE_MANAGER_MANIFEST_RELEASE_PATH = "./Release";
  private static final String XPATH_STAGE_MANAGER_MANIFEST_DEBUG_PATH = "./Debug";
  /**
   * Shared by the parser and by createLocalStageManagerManifest, so a written manifest can be read
   * back with the same attribute name.
   */
  private static final String XML_STAGE_MANAGER_MANIFEST_ATTRIBUTE_STAGE_MANAGER_VERSION = "StageManagerVersion"; 

  /**
   * Holds no fields; the instance is used only as the lock around writing the user manifest.
   */
  public StageManagerUpdateHandler() {

  }

  /**
   * Never returns null; any failure is thrown. When smsManifest has no offered entry, nothing on
   * disk is read and the result is NO_UPDATED_NEEDED with a null StageManager.
   */
  public StageManagerUpdateResult checkForUpdates(String smsManifest) throws SmsUpdateException {
    LOGGER.info("Checking for StageManager updates");
    
    StageManagerUpdateResult stageManagerUpdateResult = null;
    try {
      Status status = null;
      StageManager stageManager = null;
      
      // Get the SMS provided StageManager
      StageManager smsStageManager = getSmsStageManager(smsManifest);

      // Null here means the SMS manifest has no Available/StageManager node.
      if (smsStageManager != null) {
        
        // Get the installed StageManagers
        List<StageManager> installedStageManagers = getInstalledStageManagers();

        // Installation is attempted only when the offered version is strictly newer than every
        // valid installed entry.
        if (isStageManagerUpdateNecessary(smsStageManager, installedStageManagers)) {
          installStageManager(smsStageManager);
          stageManager = smsStageManager;
          status = Status.UPDATED;
        } else {
          status = Status.NO_UPDATED_NEEDED;
        }
      } else {
        status = Status.NO_UPDATED_NEEDED;
      }
      
      stageManagerUpdateResult = new StageManagerUpdateResult(status, stageManager);
      
      return stageManagerUpdateResult;
    } catch (Exception e) {
      LOGGER.error("Checking for StageManager updates failed: " + e.getMessage());
      
      if (!(e instanceof SmsUpdateException)) {
        throw new SmsUpdateException(SmsUpdateException.ErrorCode.UNKNOWN, e);
      }
      
      throw (SmsUpdateException) e;
    }
  }
  
  /**
   * Returns the chosen destination folder, named after the version, under the user StageManager
   * directory; an existing folder is never overwritten.
   */
  private String copySmsStageManagerToUserDirectory(String stageManagerDir,
      StageManager smsStageManager) throws SmsUpdateException {
    LOGGER.debug("Copying StageManager: " + smsStageManager);

    String destDir = IOUtilities.concatFileName(
        UpdateUtilities.getUserStageManagerDirectory(),
        smsStageManager.getStageManagerVersion().toString());
    
    String destDirTemp = destDir;
    int i = 2;
    // Post-increment makes the first alternative "__2": if "1.2.0" and "1.2.0__2" both exist, the
    // loop settles on "1.2.0__3".
    while (new File(destDirTemp).exists()) {
      destDirTemp = destDir + "__" + i++;
    }
    destDir = destDirTemp;
    
    LOGGER.debug("Copying StageManager from '" + stageManagerDir + "' to '"
        + destDir + "'");
    
    try {
      IOUtilities.copyAllTo(new File(stageManagerDir), new File(destDir));
    } catch (IOException e) {
      LOGGER.debug("Copying failed: " + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
    }
    
    return destDir;
  }
  
  /**
   * The download was already verified to declare exactly one entry, so get(0) is that entry;
   * re-parsing from the copied folder gives an entry whose URL points at the copied manifest,
   * which the later integrity check and manifest writer resolve paths against.
   */
  private StageManager createLocalStageManagerFromVerifiedDownloadContent(
      String stageManagerDir) throws SmsUpdateException {
    LOGGER.debug("Creating local representation of StageManager from: "
        + stageManagerDir);
    
    File stageManagerManifest = new File(stageManagerDir,
        "StageManagerManifest.xml");

    List<StageManager> downloadedStageManagers = parseStageManagersFromStageManagerManifest(stageManagerManifest);
    
    StageManager downloadedStageManager = downloadedStageManagers.get(0);
    LOGGER.debug("Create local representation: " + downloadedStageManager);

    return downloadedStageManager;
  }
  
  /**
   * Builds the manifest XML in memory with a SAX TransformerHandler, then replaces the user
   * directory's StageManagerManifest.xml with it; paths inside are written relative to the user
   * StageManager directory.
   */
  private void createLocalStageManagerManifest(StageManager currentStageManager)
      throws SmsUpdateException {
    LOGGER.info("Creating the local StageManagerManifest");
    
    try {
      // Relative path from the user StageManager directory to the folder holding the copied
      // manifest, that is, the versioned folder chosen by copySmsStageManagerToUserDirectory.
      String relativePath = IOUtilities.getRelativePath(UpdateUtilities.getUserStageManagerDirectory(),
          new File(currentStageManager.getUrl().toURI()).getParentFile()
          .getCanonicalPath());

      // substring(1) drops the first character of the stored path (for example the leading
      // separator in "/bin/sm.swf") before joining it under relativePath, so the result is a path
      // below the user directory.
      String releasePath = IOUtilities.concatFileName(relativePath, currentStageManager
          .getReleasePath().substring(1));
      String debugPath = IOUtilities.concatFileName(relativePath, currentStageManager
          .getDebugPath().substring(1));

      StringWriter stringWriter = new StringWriter();

      AttributesImpl attributes = new AttributesImpl();

      // The cast is needed because only SAXTransformerFactory offers newTransformerHandler, which
      // lets the document be written as a stream of element events.
      final SAXTransformerFactory saxTransformerFactory = 
          (SAXTransformerFactory) TransformerFactory.newInstance();

      // Set the indent number to 4
      saxTransformerFactory.setAttribute("indent-number", 4);

      TransformerHandler transformerHandler = saxTransformerFactory
          .newTransformerHandler();
      Transformer serializer = transformerHandler.getTransformer();
      serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      serializer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformerHandler.setResult(new StreamResult(stringWriter));
      // Element events must nest: every startElement below is closed by a matching endElement in
      // reverse order, giving StageManagerManifest > StageManager > Release, Debug, the shape
      // parseStageManagersFromStageManagerManifest reads.
      transformerHandler.startDocument();

      // Create the manifest root element
      attributes.addAttribute(
          "",
          "",
          "Version",
          null,
          "1.0");
      transformerHandler.startElement("", "", "StageManagerManifest",
          attributes);

      // The same attributes object is reused, so it must be cleared or the root's Version
      // attribute would also appear on the StageManager element.
      attributes.clear();
      attributes.addAttribute(
          "",
          "",
          XML_STAGE_MANAGER_MANIFEST_ATTRIBUTE_STAGE_MANAGER_VERSION,
          null,
          currentStageManager.getStageManagerVersion().toString());
      transformerHandler.startElement("", "", "StageManager", attributes);

      attributes.clear();
      // Release and Debug carry no attributes; the cleared attributes object is passed for both.
      transformerHandler.startElement("", "", "Release", attributes);
      transformerHandler.characters(releasePath.toCharArray(), 0, releasePath
          .length());
      transformerHandler.endElement("", "", "Release");
      transformerHandler.startElement("", "", "Debug", attributes);
      transformerHandler.characters(debugPath.toCharArray(), 0, debugPath
          .length());
      transformerHandler.endElement("", "", "Debug");

      transformerHandler.endElement("", "", "StageManager");

      transformerHandler.endElement("", "", "StageManagerManifest");
      transformerHandler.endDocument();

      String xmlContent = stringWriter.toString();

      // Locking on this serialises writes from concurrent calls on the same handler instance only;
      // separate instances are not coordinated.
      synchronized (this) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
          File localStageManagerManifest = new File(UpdateUtilities.getUserStageManagerDirectory(),
              "StageManagerManifest.xml");

          // FileOutputStream truncates any existing file, so afterwards the user manifest lists
          // only the newly installed entry; older copies stay on disk but are no longer declared.
          fos = new FileOutputStream(localStageManagerManifest);
          bos = new BufferedOutputStream(fos);
          bos.write(xmlContent.getBytes("UTF-8"));
          bos.flush();
        } finally {
          // The buffered stream is closed first so its buffer is released before the underlying
          // file stream.
          IOUtilities.safeClose(bos);
          IOUtilities.safeClose(fos);
        }
      }
    } catch (IOException e) {
      LOGGER.error("Error while creating the local StageManagerManifest: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
    } catch (SAXException e) {
      LOGGER.error("Error while creating the local StageManagerManifest: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.XML_ERROR, e);
    } catch (TransformerConfigurationException e) {
      LOGGER.error("Error while creating the local StageManagerManifest: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.XML_ERROR, e);
    } catch (Exception e) {
      LOGGER.error("Error while creating the local StageManagerManifest: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.UNKNOWN, e);
    }

    LOGGER.info("Finished creating the local StageManagerManifest");
  }

  /**
   * Saves the archive under a random UUID name in the download directory, so concurrent or
   * leftover downloads do not collide; the caller owns the returned file and deletes it.
   */
  private File downloadStageManager(StageManager stageManager) throws SmsUpdateException {
    LOGGER.debug("Downloading StageManager: " + stageManager);
    
    URL url = stageManager.getUrl();

    File zipFile = IOUtilities.createTempFile(
        UpdateUtilities.getDownloadDirectory(),
        UUID.randomUUID().toString() + ".zip");

    try {
      IOUtilities.copyTo(url.openStream(), true, new FileOutputStream(zipFile),
          true);
    } catch (IOException e) {
      LOGGER.error("Error while downloading the StageManager from '" + url
          + "': " + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
    }

    LOGGER.debug("StageManager was downloaded to: " + zipFile);
    return zipFile;
  }
  
  /**
   * Unpacks into a new UUID-named folder under the download directory; JarInputStream is used
   * because a jar is read in zip format. The returned absolute path is owned and deleted by the
   * caller.
   */
  private String extractStageManager(StageManager stageManager, File zipFile)
      throws SmsUpdateException {
    LOGGER.debug("Extracting StageManager (" + stageManager + ") from: "
        + zipFile);
    
    File destDir = new File(UpdateUtilities.getDownloadDirectory(), UUID
        .randomUUID().toString());
    destDir.mkdirs();

    try {
      List<String> extractedFiles = IOUtilities.extractFile(
          new JarInputStream(new FileInputStream(zipFile)), destDir
              .getAbsolutePath());
      LOGGER.debug("Extracted the following files: " + extractedFiles);
    } catch (IOException e) {
      LOGGER.error("Error while extracting zxp file '" + zipFile + "': "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
    }

    return destDir.getAbsolutePath();
  }
  
  /**
   * System entries are read before user entries; the order does not affect the version comparison,
   * which checks all of them.
   */
  private List<StageManager> getInstalledStageManagers() {
    LOGGER.debug("Reading all installed StageManagers");

    List<StageManager> stageManagers = new LinkedList<StageManager>();

    // get the system wide installed StageManagers
    String systemStageManagerDirectory = UpdateUtilities
        .getSystemStageManagerDirectory();
    List<StageManager> systemStageManagers = getStageManagersFromFs(systemStageManagerDirectory);
    stageManagers.addAll(systemStageManagers);

    // get the user installed StageManagers
    String userStageManagerDirectory = UpdateUtilities
        .getUserStageManagerDirectory();
    List<StageManager> userStageManagers = getStageManagersFromFs(userStageManagerDirectory);
    stageManagers.addAll(userStageManagers);

    // Iterator.remove is used so entries can be dropped during the loop without a
    // ConcurrentModificationException; an entry whose manifest, release or debug file is missing
    // is removed, so a broken install neither blocks nor satisfies an update.
    for (Iterator<StageManager> iterator = stageManagers.iterator(); iterator
        .hasNext();) {
      StageManager stageManager = iterator.next();
      try {
        verifyIntegrityOfInstalledStageManager(stageManager);
      } catch (Exception e) {
        LOGGER.error("Invalid StageManager declaration '" + stageManager
            + "': " + e.getMessage());
        LOGGER.error(e);
        iterator.remove();
      }
    }

    LOGGER.debug("The following installed StageManagers were found: "
        + stageManagers);

    return stageManagers;
  }

  /**
   * Returns null when the manifest offers no StageManager; the string is turned into UTF-8 bytes
   * because the XML parser takes a stream.
   */
  private StageManager getSmsStageManager(String smsManifest) throws SmsUpdateException {
    LOGGER.debug("Reading StageManager from SMSManifest");

    StageManager stageManager = null;
    try {
      stageManager = parseStageManagerFromSmsManifest(new ByteArrayInputStream(
          smsManifest.getBytes("UTF-8")));
      LOGGER.debug("The following StageManager was found in the SMSManifest: "
          + stageManager);
      return stageManager;
    } catch (UnsupportedEncodingException e) {
      LOGGER.error("UTF-8 encoding not supported on this platform?"
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
    }
  }
  
  /**
   * All or nothing per directory: with no manifest file, or when parsing throws, an empty list is
   * returned, and a parse error is only logged so one broken manifest does not hide the other
   * directory's entries.
   */
  private List<StageManager> getStageManagersFromFs(String rootDirectory) {
    List<StageManager> stageManagers = new LinkedList<StageManager>();

    try {
      File systemStageManagerManifest = new File(
          rootDirectory, "StageManagerManifest.xml");
      if (systemStageManagerManifest.isFile()) {
        List<StageManager> systemStageManagers = parseStageManagersFromStageManagerManifest(systemStageManagerManifest);
        stageManagers.addAll(systemStageManagers);
      }
    } catch (SmsUpdateException e) {
      LOGGER.error("Error parsing StageManagerManifest: " + e.getMessage());
      LOGGER.error(e);
    }

    return stageManagers;
  }
  
  /**
   * Content is verified in the temporary folder before it is copied, so unverified files never
   * reach the user directory, and the manifest is written last so it refers only to a copy that
   * passed both checks.
   */
  private void installStageManager(StageManager stageManagerToInstall) throws SmsUpdateException {
    LOGGER.debug("Installing the following StageManager: " + stageManagerToInstall);

    File zipFile = null;
    String outputDir = null;
    try {
      // Steps to install a new StageManager
      // - download the StageManager
      zipFile = downloadStageManager(stageManagerToInstall);
      
      // - extract the StageManager to a temp location
      outputDir = extractStageManager(stageManagerToInstall, zipFile);
      
      // - verify the integrity of the downloaded StageManager
      verifyIntegrityOfDownloadedStageManager(outputDir, stageManagerToInstall);
      
      // - copy the downloaded StageManager to the user directory
      String stageManagerDir = copySmsStageManagerToUserDirectory(outputDir, stageManagerToInstall);

      // - create local representation of StageManager from verified download content
      StageManager downloadedStageManager = createLocalStageManagerFromVerifiedDownloadContent(stageManagerDir);

      // - verify the integrity of the local StageManager
      verifyIntegrityOfInstalledStageManager(downloadedStageManager);
      
      // - create the local StageManager manifest
      createLocalStageManagerManifest(downloadedStageManager);
    } catch (SmsUpdateException e) {
      LOGGER.error("Error while installing StageManager '" + stageManagerToInstall + "': " + e.getMessage());
      LOGGER.error(e);
      throw e;
    } finally {
      // Runs on success and on failure, so temporary files are removed either way; the copy in the
      // user directory is kept.
      IOUtilities.deleteFile(zipFile);
      IOUtilities.deleteFile(outputDir);
    }

    LOGGER.debug("Installing of StageManager done");
  }
  
  /**
   * True when the list is empty or the offered version is greater than every installed one.
   * Example: offered 2.1.0 against installed 1.9.0 and 2.0.5 gives true; against 2.0.5 and 2.1.0
   * the second comparison returns 0 and the loop stops with false.
   */
  private boolean isStageManagerUpdateNecessary(StageManager smsStageManager, List<StageManager> installedStageManagers) {
    LOGGER.debug("Calcualting if the StageManager needs to be updated");
    
    boolean needsUpdate = true;

    Version smsStageManagerVersion = smsStageManager.getStageManagerVersion();
    for (StageManager installedStageManager:installedStageManagers) {
      Version installedStageManagerVersion = installedStageManager.getStageManagerVersion();
      
      int compareTo = smsStageManagerVersion.compareTo(installedStageManagerVersion);
      if (compareTo <= 0) {
        // the newer/same version of the StageManager is already installed
        LOGGER.debug("No need to updated b/c a newer/equal version is already installed");
        needsUpdate = false;
        break;
      }
    }
    
    LOGGER.debug("Need to update the StageManager: " + needsUpdate);
    return needsUpdate;
  }
  
  /**
   * Reads only the first Available/StageManager node and returns null when there is none. A
   * malformed version makes Version.parseVersion throw IllegalArgumentException (XML_ERROR); a
   * malformed URL throws MalformedURLException, an IOException (IO_ERROR).
   */
  private StageManager parseStageManagerFromSmsManifest(InputStream inputStream) throws SmsUpdateException {
    LOGGER.debug("Parsing the content from the SMSManifest");

    StageManager stageManager = null;
    try {
      Document document = XmlUtilities.createDocument(inputStream);

      Node node = (Node) XmlUtilities.evaluateXPath(document,
          XPATH_SMS_MANIFEST_AVAILABLE_STAGE_MANAGER,
          XPathReturnType.NODE, true);

      if (node != null) {
        NamedNodeMap namedNodeMap = node.getAttributes();

        String stageManagerVersion = namedNodeMap.getNamedItem(
            XML_SMS_MANIFEST_ATTRIBUTE_STAGE_MANAGER_VERSION).getNodeValue();
        String url = namedNodeMap
            .getNamedItem(XML_SMS_MANIFEST_ATTRIBUTE_URL).getNodeValue();

        LOGGER.debug("Found StageManager with StageManagerVersion ("
            + stageManagerVersion + "), URL (" + url + ")");
        
        // Release and debug paths are unknown until the archive is downloaded, so both stay null
        // here.
        stageManager = new StageManager(
            Version.parseVersion(stageManagerVersion), new URL(url), null,
            null);
      }
    } catch (XmlException e) {
      LOGGER.error("Error while evaluating XML/XPath for StageManager: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.XML_ERROR, e);
    } catch (IOException e) {
      LOGGER.error("Error while evaluating XML/XPath for StageManager: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
    } catch (IllegalArgumentException e) {
      LOGGER.error("Error while evaluating XML/XPath for StageManager: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.XML_ERROR, e);
    }
    
    LOGGER.debug("Parsing the content from the SMSManifest done");
    return stageManager;
  }

  /**
   * Each entry is parsed on its own: an entry with a bad version or URL is logged and skipped, so
   * the result may be shorter than the node count or empty. A missing file surfaces as
   * FileNotFoundException, mapped to IO_ERROR.
   */
  private List<StageManager> parseStageManagersFromStageManagerManifest(File stageManagerManifest) throws SmsUpdateException {
    LOGGER.debug("Parsing the content from the StageManagerManifest");

    List<StageManager> stageManagers = new LinkedList<StageManager>();

    // parse the StageManagerManifest
    try {
      Document document = XmlUtilities.createDocument(new FileInputStream(
          stageManagerManifest));

      NodeList nodeList = (NodeList) XmlUtilities.evaluateXPath(document,
          XPATH_STAGE_MANAGER_MANIFEST_INSTALLED_STAGE_MANAGERS,
          XPathReturnType.NODESET, true);

      if (nodeList != null) {
        LOGGER.debug("Found " + nodeList.getLength()
            + " entries for available StageManagers");
        for (int i = 0; i < nodeList.getLength(); i++) {
          try {
            Node node = nodeList.item(i);

            NamedNodeMap namedNodeMap = node.getAttributes();
            String stageManagerVersion = namedNodeMap.getNamedItem(
                XML_STAGE_MANAGER_MANIFEST_ATTRIBUTE_STAGE_MANAGER_VERSION).getNodeValue();

            String releasePath = (String) XmlUtilities.evaluateXPath(node,
                XPATH_STAGE_MANAGER_MANIFEST_RELEASE_PATH,
                XPathReturnType.STRING, false);

            String debugPath = (String) XmlUtilities.evaluateXPath(node,
                XPATH_STAGE_MANAGER_MANIFEST_DEBUG_PATH,
                XPathReturnType.STRING, false);

            LOGGER.debug("Found StageManager with StageManagerVersion ("
                + stageManagerVersion + "), ReleasePath (" + releasePath
                + "), DebugPath (" + debugPath + ")");
            
            // Every entry from this file gets the manifest's own file URL, which later code uses
            // to find the folder its relative paths start from.
            StageManager stageManager = new StageManager(Version.parseVersion(stageManagerVersion),
                    stageManagerManifest.toURI().toURL(), releasePath, debugPath);
            
            stageManagers.add(stageManager);
          } catch (Exception e) {
            // StageManager declarations which are not valid will be ignored
            LOGGER.error("Error with values in StageManagerManifest for '"
                + nodeList.item(i) + "' (will be ignored): " + e.getMessage());
            LOGGER.error(e);
          }
        }
      }
    } catch (XmlException e) {
      LOGGER.error("Error while evaluating XML/XPath for StageManager: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.XML_ERROR, e);
    } catch (IOException e) {
      LOGGER.error("Error while evaluating XML/XPath for StageManager: "
          + e.getMessage());
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
    } catch (IllegalArgumentException e) {
      LOGGER.error("Error while evaluating XML/XPath for StageManager: "
          + e.getMessage());
      // Unlike the SMS parser, which maps IllegalArgumentException to XML_ERROR, this one maps it
      // to CUSTOM.
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, e);
    }

    LOGGER.debug("Parsing the content from the StageManagerManifest done");
    return stageManagers;
  }
  
  /**
   * Checks, in order, that the extracted folder has a manifest, that it declares exactly one valid
   * entry, that its release and debug files exist relative to the folder, and that its version
   * equals the offered one; only a version mismatch uses INVALID_SMS_MANIFEST, the others use
   * CUSTOM.
   */
  private void verifyIntegrityOfDownloadedStageManager(String stageManagerDir, StageManager smsStageManager)  throws SmsUpdateException {
    LOGGER.debug("Checking integrity of downloaded StageManager at '" + stageManagerDir + "'");

    File stageManagerManifest = new File(stageManagerDir, "StageManagerManifest.xml");
    if (!stageManagerManifest.isFile()) {
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, "StageManagerManifest is missing");
    }

    List<StageManager> downloadedStageManagers = parseStageManagersFromStageManagerManifest(stageManagerManifest);
    // The count is taken after invalid entries were skipped, so a manifest with one good and one
    // broken entry passes, while one with two good entries fails.
    if (downloadedStageManagers.size() != 1) {
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, "StageManagerManifest must contain exactly one StageManager declaration");
    }
    StageManager downloadedStageManager = downloadedStageManagers.get(0);
    
    File releasePath = new File(stageManagerDir, downloadedStageManager.getReleasePath());
    if (!releasePath.isFile()) {
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, "Release build of StageManager is missing. Expected: " + releasePath);
    }

    File debugPath = new File(stageManagerDir, downloadedStageManager.getDebugPath());
    if (!debugPath.isFile()) {
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, "Debug build of StageManager is missing. Expected: " + debugPath);
    }

    // check if the StageManagerVersion are the same
    if (!smsStageManager.getStageManagerVersion().equals(downloadedStageManager.getStageManagerVersion())) {
      LOGGER.error("Integrity check failed: StageManagerVersion");
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.INVALID_SMS_MANIFEST,
          "StageManagerVersion did not match: Expected: '"
              + smsStageManager.getStageManagerVersion() + "' but is '"
              + downloadedStageManager.getStageManagerVersion() + "'");
    }
  }

  /**
   * The URL must be a file URL: toURI can throw URISyntaxException, mapped to IO_ERROR, and new
   * File(URI) throws IllegalArgumentException for other schemes, which getInstalledStageManagers
   * catches and checkForUpdates wraps as UNKNOWN.
   */
  private void verifyIntegrityOfInstalledStageManager(StageManager stageManager) throws SmsUpdateException {
    LOGGER.debug("Checking integrity of installed StageManager '" + stageManager + "'");

    File stageManagerManifest = null;
    try {
      stageManagerManifest = new File(stageManager.getUrl().toURI());
    } catch (URISyntaxException e) {
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, "Invalid location of manifest: " + e.getMessage());
    }
    if (!stageManagerManifest.isFile()) {
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, "StageManagerManifest is missing");
    }

    // Release and debug paths are resolved against the manifest's folder, matching how the
    // download check resolves them against the extraction folder.
    File releasePath = new File(stageManagerManifest.getParent(), stageManager.getReleasePath());
    if (!releasePath.isFile()) {
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, "Release build of StageManager is missing. Expected: " + releasePath);
    }
    
    File debugPath = new File(stageManagerManifest.getParent(), stageManager.getDebugPath());
    if (!debugPath.isFile()) {
      throw new SmsUpdateException(SmsUpdateException.ErrorCode.CUSTOM, "Debug build of StageManager is missing. Expected: " + debugPath);
    }
  }
}
