/*
 * Builds the directory paths used by the update code from two system properties. "user.dir" gives
 * the per-user locations and "osgi.install.area" the system-wide ones. Every path goes through
 * concatFileName, so results use "/" and contain no doubled slashes.
 */
package com.adobe.csi.internal.extensions;

import com.adobe.csi.core.logging.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class UpdateUtilities {

	private static final Logger LOGGER = Logger.getLogger(UpdateUtilities.class);

	public static String getDownloadDirectory() {
		LOGGER.debug("Searching the download directory");

		// With user.dir "/home/u/app" this gives "/home/u/app/cache/Install".
		String downloadDir = IOUtilities.concatFileName(
				System.getProperty("user.dir"), "/cache/Install");

		LOGGER.debug("Download directory is: " + downloadDir);

		return downloadDir;
	}

	public static String getSystemCsxsDirectory() {
		LOGGER.debug("Searching the system wide csxs directory");

		String result = null;

		try {
			// The property holds a URL string. If it is missing or cannot be parsed as a URL or
			// URI, the exception is swallowed and this method returns null.
			String installDir = System.getProperty("osgi.install.area");
			URL fileUrl = new URL(installDir);
	
			// Rebuilding through the multi-argument URI constructor quotes characters, such as
			// spaces, that a raw URL path may contain, and drops any fragment. new File(URI) then
			// accepts only a file: URI.
			URI jarLocation = new URI(fileUrl.getProtocol(), fileUrl.getUserInfo(),
					fileUrl.getHost(), fileUrl.getPort(), fileUrl.getPath(),
					fileUrl.getQuery(), null);
			File file = new File(jarLocation);
			result = IOUtilities.concatFileName(file.getAbsolutePath(),"");
		} catch (MalformedURLException e) {
		} catch (URISyntaxException e) {
		}

		LOGGER.debug("System wide csxs directory is: " + result);

		return result;
	}

	public static String getSystemExtensionDirectory() {
		LOGGER.debug("Searching the system wide extension directory");

		String result = getSystemCsxsDirectory();
		result = IOUtilities.concatFileName(result, "extensions");

		LOGGER.debug("System wide extension directory is: " + result);

		return result;
	}

	public static String getSystemStageManagerDirectory() {
		LOGGER.debug("Searching the system wide extension directory");

		String result = getSystemCsxsDirectory();
		result = IOUtilities.concatFileName(result, "StageManager");

		LOGGER.debug("System wide extension directory is: " + result);

		return result;
	}

	public static String getUserCsxsDirectory() {
		LOGGER.debug("Searching the user wide csxs directory");

		// The empty second name makes the result end with "/", for example "/home/u/app/". Joining
		// "extensions" onto it gives "/home/u/app//extensions", which concatFileName collapses to
		// "/home/u/app/extensions".
		String result = IOUtilities.concatFileName(
				System.getProperty("user.dir"), "");

		LOGGER.debug("User wide csxs directory is: " + result);

		return result;
	}

	public static String getUserExtensionDirectory() {
		LOGGER.debug("Searching the user wide extension directory");

		String result = getUserCsxsDirectory();
		result = IOUtilities.concatFileName(result, "extensions");

		LOGGER.debug("User wide extension directory is: " + result);

		return result;
	}

	public static String getUserStageManagerDirectory() {
		LOGGER.debug("Searching the user wide StageManager directory");

		String result = getUserCsxsDirectory();
		result = IOUtilities.concatFileName(result, "StageManager");

		LOGGER.debug("User wide StageManager directory is: " + result);

		return result;
	}

}
