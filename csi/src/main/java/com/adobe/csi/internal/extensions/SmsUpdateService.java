/*
 * Polls an update manifest URL and uses the ETag header to skip unchanged content. When the
 * content has changed, it reads the manifest as UTF-8 text and hands it to an extensions handler
 * and a StageManager handler. It then saves a copy as SMSManifest.xml under the user csxs logs
 * directory. checkForUpdates drives this flow, and the event hook and the manifest-controller
 * method call into it; the ETag it returns is what a caller should pass on the next check.
 * Separately, installed extension folders are pruned to the newest version each one declares.
 */
package com.adobe.csi.internal.extensions;

import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.observer.IObserverSynchron;
import com.adobe.csi.extension.IManifestControllerService;
import com.adobe.csi.extensions.ISmsUpdateService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.osgi.framework.Version;

public class SmsUpdateService implements ISmsUpdateService, IObserverSynchron, IManifestControllerService {

	private static final Logger LOGGER = Logger
			.getLogger(SmsUpdateService.class);

	private static final String HEADER_FIELD_ETAG = "ETag";

	/**
	 * Keys that the check-for-updates event payload must carry.
	 */
	private static final String ETAG_KEY = "etag";
	private static final String URL_KEY = "url";

	/**
	 * Returns null when the ETag matches lastETag and no content was read. Otherwise it returns
	 * the ETag to store, which stays lastETag when either handler reports NEED_RETRY, so that the
	 * next call fetches the manifest again. An SmsUpdateException passes through unchanged; any
	 * other failure is wrapped with ErrorCode.UNKNOWN.
	 */
	public SmsUpdateResult checkForUpdates(URL smsUrl, String lastETag)
			throws SmsUpdateException {
		LOGGER.info("Checking for updates at '" + smsUrl
				+ "'. Last ETag was '" + lastETag + "'");

		SmsUpdateResult result = null;
		try {
			URLConnection connection = setUpConnection(smsUrl);

			String eTag = getCurrentETag(connection);
			if (isUpdateNecessary(lastETag, eTag)) {
				String content = getContent(connection);

				// check for extension and StageManager updates
				ExtensionsUpdateHandler extensionHandler = new ExtensionsUpdateHandler();
				ExtensionsUpdateHandler.ExtensionsUpdateResult extensionResult = extensionHandler
						.checkForUpdates(content);

				StageManagerUpdateHandler stageManagerHandler = new StageManagerUpdateHandler();
				StageManagerUpdateHandler.StageManagerUpdateResult stageManagerResult = stageManagerHandler
						.checkForUpdates(content);

				String newETag = eTag;
				if (extensionResult.getStatus() == ExtensionsUpdateHandler.ExtensionsUpdateResult.Status.NEED_RETRY
						|| stageManagerResult.getStatus() == StageManagerUpdateHandler.StageManagerUpdateResult.Status.NEED_RETRY) {
					newETag = lastETag;
				}
				result = new SmsUpdateResult(newETag);
				// This runs after both handlers, so a failed save turns a finished check into an
				// exception and no result is returned.
				persistSmsManifest(content);
			} else {
				// The unchanged content is not read; its stream is closed to let the connection go.
				IOUtilities.safeClose(connection.getInputStream());
			}
		} catch (Exception e) {
			LOGGER.error("Checking for updates failed: " + e.getMessage());
			if (ISmsUpdateService.SmsUpdateException.class
					.isAssignableFrom(e.getClass())) {
				throw (SmsUpdateException) e;
			}
			throw new SmsUpdateException(SmsUpdateException.ErrorCode.UNKNOWN, e);
		}
		return result;
	}

	@Override
	public Object notify(String eventTopic, Object payload) {
		// Only this topic is handled. The payload is cast without a check to a Map holding "url"
		// and "etag", and the reply is the new ETag or null.
		if (eventTopic.equals("com.adobe.csi.checkforupdates")) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) payload;
			String updateURL = map.get(URL_KEY);
			String etag = map.get(ETAG_KEY);
			try {
				ISmsUpdateService.SmsUpdateResult result = checkForUpdates(
						new URL(updateURL), etag);
				// no result means no update was necessary
				return result == null ? null : result.getETag();
			} catch (MalformedURLException e) {
				LOGGER.error("Malformed URL for CheckForUpdates call: "
						+ updateURL);
				return null;
			} catch (ISmsUpdateService.SmsUpdateException e) {
				// TODO: hande error, for now ignored
				return null;
			}
		}
		return null;
	}

	/**
	 * The service keeps no ETag of its own, so every check reads the whole update manifest.
	 */
	@Override
	public void checkForExtensionUpdates(URL url, boolean force) throws IOException {
		try {
			checkForUpdates(url, null);
		} catch (SmsUpdateException e) {
			throw new IOException(e.toString(), e);
		}
	}

	@Override
	public void deleteSuperfluousVersions() {
		// Each child of the user extensions directory is treated as one extension whose children
		// are version folders. listFiles returns null for a plain file or an unreadable folder,
		// and such entries are skipped.
		File[] extensionDirectories = new File(UpdateUtilities.getUserExtensionDirectory()).listFiles();
		if (extensionDirectories == null) {
			return;
		}
		for (File extensionDirectory : extensionDirectories) {
			File[] versionDirectories = extensionDirectory.listFiles();
			if (versionDirectories == null) {
				continue;
			}
			File newest = null;
			Version newestVersion = null;
			for (File versionDirectory : versionDirectories) {
				Version version = getInstalledVersion(versionDirectory);
				// A strict greater-than keeps the first folder seen when two folders declare equal
				// versions.
				if (version != null && (newestVersion == null || version.compareTo(newestVersion) > 0)) {
					newest = versionDirectory;
					newestVersion = version;
				}
			}
			// Every folder except the newest is removed, including folders whose version could not
			// be read. When no folder declares a version, newest stays null and all of them are
			// deleted.
			for (File versionDirectory : versionDirectories) {
				if (versionDirectory != newest) {
					LOGGER.info("Deleting superfluous extension version: " + versionDirectory);
					IOUtilities.deleteFile(versionDirectory);
				}
			}
		}
	}

	/**
	 * Returns the version that the folder's CSXS/manifest.xml declares, or null when it declares
	 * none.
	 */
	private Version getInstalledVersion(File versionDirectory) {
		try (InputStream input = new FileInputStream(new File(versionDirectory, "CSXS/manifest.xml"))) {
			// Under XPath string conversion a missing attribute gives an empty string rather than
			// null. A malformed version makes parseVersion throw, and the catch returns null for
			// that case too.
			String version = (String) XmlUtilities.evaluateXPath(XmlUtilities.createDocument(input),
					"ExtensionManifest/@ExtensionBundleVersion", XmlUtilities.XPathReturnType.STRING, false);
			return version.isEmpty() ? null : Version.parseVersion(version);
		} catch (Exception e) {
			return null;
		}
	}

	private String getContent(URLConnection connection)
			throws SmsUpdateException {
		LOGGER.debug("Getting content from: " + connection);
		String result = null;

		try {
			// The object returned depends on the content handler for the response type. Only an
			// InputStream is accepted; anything else is reported as IO_ERROR.
			Object contentObject = connection.getContent();
			if (!(contentObject instanceof InputStream)) {
				throw new SmsUpdateException(
						ISmsUpdateService.SmsUpdateException.ErrorCode.IO_ERROR,
						"Unknown content type: "
								+ contentObject.getClass().getName());
			}
			InputStream input = (InputStream) contentObject;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The copy closes both streams, and the bytes are then decoded as UTF-8.
			IOUtilities.copyTo(input, true, baos, true);
			result = baos.toString("UTF8");
		} catch (IOException e) {
			LOGGER.error("Error getting content from '" + connection + "':"
					+ e.getMessage());
			throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
		}
		LOGGER.debug("Getting content done:\n" + result);
		return result;
	}

	private String getCurrentETag(URLConnection urlConnection) {
		LOGGER.debug("Retrieving new ETag from: " + urlConnection);
		// Null when the response has no ETag header.
		String newETag = urlConnection.getHeaderField(HEADER_FIELD_ETAG);
		LOGGER.debug("New ETag value is: " + newETag);
		return newETag;
	}

	private boolean isUpdateNecessary(String lastETag, String currentETag) {
		LOGGER.debug("Checking if an update is necessary: Last ETag was '"
				+ lastETag + "' and new ETag is '" + currentETag + "'");
		// A missing current ETag always counts as changed; otherwise string equality decides. For
		// example, last null with current "x" gives true, and "x" with "x" gives false.
		boolean toReturn = currentETag == null || !currentETag.equals(lastETag);
		LOGGER.debug("I think it is time for an update: " + toReturn);
		return toReturn;
	}

	private void persistSmsManifest(String smsResult)
			throws SmsUpdateException {
		LOGGER.debug("Persisting SMSManifest");
		// Resolves to <user csxs dir>/logs/SMSManifest.xml. The old file is removed and the logs
		// folder created before writing.
		File manifestFile = new File(
				UpdateUtilities.getUserCsxsDirectory() + "/logs",
				"SMSManifest.xml");
		if (manifestFile.exists()) {
			manifestFile.delete();
		}
		manifestFile.getParentFile().mkdirs();
		try {
			// Encoded as UTF-8, the same charset used to decode the downloaded bytes.
			IOUtilities.copyTo(new ByteArrayInputStream(
					smsResult.getBytes("UTF-8")), true, new FileOutputStream(
					manifestFile), true);
		} catch (IOException e) {
			LOGGER.error("Persisting SMSManifest failed: " + e.getMessage());
			throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
		}
	}

	private URLConnection setUpConnection(URL url) throws SmsUpdateException {
		LOGGER.debug("Connecting to URL: " + url);
		URLConnection connection = null;
		try {
			connection = url.openConnection();
			// Connecting here lets checkForUpdates read header fields such as the ETag straight
			// afterwards.
			connection.connect();
		} catch (IOException e) {
			LOGGER.error("Connecting to URL failed: " + e.getMessage());
			throw new SmsUpdateException(SmsUpdateException.ErrorCode.IO_ERROR, e);
		}
		return connection;
	}

}
