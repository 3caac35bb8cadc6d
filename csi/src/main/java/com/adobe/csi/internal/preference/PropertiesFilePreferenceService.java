/*
 * Stores per-user string preferences together with their type names, keeping most keys in a
 * properties file but routing two fixed online keys to an operating-system store. The file-backed
 * keys live in memory as "user.key" and "user.key.type" entries, and every change rewrites the
 * whole file named csi.pref. Defaults are ordinary entries whose key gets a ".default" suffix and
 * are read only when the user's own value is absent. The two online keys go through the nested
 * helper instead: the Windows registry through the reg command, or a one-character text file on
 * Mac. activate must run before any other method, because it creates and loads the in-memory
 * properties.
 */
package com.adobe.csi.internal.preference;

import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.preference.IPreferenceService;
import com.adobe.csi.preference.PreferenceServiceException;
import com.adobe.csi.preference.PreferenceType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Properties;

import org.osgi.service.component.ComponentContext;

public class PropertiesFilePreferenceService implements IPreferenceService {

	/**
	 * Static helper that picks the store from the "os.name" property, testing Windows first. On
	 * any other system the get method returns null and the set and delete methods do nothing.
	 */
	private static class RuntimeExec {


		private static final String MAC_FILE_SYSTEM = "/Library/Application Support/Adobe/AdobeOnlineDefault.txt";
		/**
		 * Resolved once at class load from "user.home", so later changes to that property are not
		 * seen.
		 */
		private static final String MAC_FILE_USER = System.getProperty("user.home") + "/Library/Application Support/Adobe/AdobeOnlineDefault.txt"; 

		private static final String WIN_REG_PATH_SYSTEM = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Adobe\\";
		private static final String WIN_REG_PATH_USER = "HKEY_CURRENT_USER\\SOFTWARE\\Adobe\\";
		private static final String WIN_REG_KEY = "AdobeOnlineDefault";
		
		public static void deleteAdobeOnlineDefaultPropertyFromOsStore(String key) throws IOException {
			if(isWin()) {
				deleteAdobeOnlineDefaultPropertyFromWinRegistry(key);
			}
			else if(isMac()) {
				deleteAdobeOnlineDefaultPropertyFromMacFile(key);
			}
		}

		public static String getAdobeOnlineDefaultPropertyFromOsStore(String key) throws IOException {
			String adobeOnlineDefault = null;
			if(isWin()) {
				adobeOnlineDefault = getAdobeOnlineDefaultPropertyFromWinRegistry(key);
			}
			else if(isMac()) {
				adobeOnlineDefault = getAdobeOnlineDefaultPropertyFromMacFile(key);
			}
			return adobeOnlineDefault;
		}
		
		public static void setAdobeOnlineDefaultPropertyToOsStore(String key, String adobeOnlineDefault) throws IOException {
			if(isWin()) {
				setAdobeOnlineDefaultPropertyToWinRegistry(key, adobeOnlineDefault);
			}
			else if(isMac()) {
				setAdobeOnlineDefaultPropertyToMacFile(key, adobeOnlineDefault);
			}
		}
		
		private static void deleteAdobeOnlineDefaultPropertyFromMacFile(String key) throws IOException {
			File file = null;
			// The key chooses the machine-wide or per-user file; any other key fails with
			// IOException.
			if(key.equals("AdobeOnlineDefault")) {
				file = new File(MAC_FILE_SYSTEM);
			} else if(key.equals("AdobeOnlineUser")) {
				file = new File(MAC_FILE_USER);
			} else {
				throw new IOException("Unknown preference");
			}
			
			// The missing parent folder is created but nothing is deleted, so deleting an absent
			// value counts as success.
			if(!file.isFile()) {
				file.getParentFile().mkdirs();
			}
			
			if(file.isFile()) {
				boolean delete = file.delete();
				if(!delete) {
					throw new IOException("File could not be deleted");
				}
			}
		}
		
		private static void deleteAdobeOnlineDefaultPropertyFromWinRegistry(String key) throws IOException {
			String command = null;
			if(key.equals("AdobeOnlineDefault")) {
				// The /f switch stops reg from prompting, which would otherwise block the read of
				// its output in execute.
				command = "reg delete " + WIN_REG_PATH_SYSTEM + " " + "/v " + WIN_REG_KEY + " /f";
				
			} else if(key.equals("AdobeOnlineUser")) {
				command = "reg delete " + WIN_REG_PATH_USER + " " + "/v " + WIN_REG_KEY + " /f";
			} else {
				throw new IOException("Unknown preference");
			}
			execute(command); 
		}
		
		/**
		 * Stdout is read to its end first and then stderr. Only stdout is returned. The end of the
		 * command is waited for, but its exit value is never used to signal failure, so callers
		 * detect problems only through an IOException.
		 */
		private static String execute(String command) throws IOException {
			String inResponse = null;
			Process process = Runtime.getRuntime().exec(command);
			InputStream in = process.getInputStream();
			InputStream error = process.getErrorStream();
			try {
				inResponse = streamToString(in);
				// Stderr is drained and thrown away; reading it keeps the pipe from filling while
				// the process runs.
				streamToString(error);
				// The command may close its output before it has ended.
				process.waitFor();
			} catch (InterruptedException e) {
				// The interrupt is turned into an IOException subtype so that callers need to
				// handle only IOException.
				throw new InterruptedIOException(e.getMessage());
			} finally {
				// The finally block closes all three pipes and destroys the process even when
				// reading fails or is interrupted.
				in.close();
				error.close();
				process.getOutputStream().close();
				process.destroy();
			}
			return inResponse;
		}
		
		private static String getAdobeOnlineDefaultPropertyFromMacFile(String key) throws IOException {
			// Anything other than content exactly "0" reads as "1"; a missing file gives "1", and
			// so does "0" followed by a newline.
			String adobeOnlineDefault = "1";  // initialized value
			File file = null;
			if(key.equals("AdobeOnlineDefault")) {
				file = new File(MAC_FILE_SYSTEM);
			} else if(key.equals("AdobeOnlineUser")) {
				file = new File(MAC_FILE_USER);
			} else {
				throw new IOException("Unknown preference");
			}
		
			if(file.isFile()) {
				try (InputStream fileIn = new FileInputStream(file)) {
					String value = streamToString(fileIn);
					if(value.equals("0")) {
						adobeOnlineDefault = "0";
					}
				}
			}
			return adobeOnlineDefault;
		}
		
		private static String getAdobeOnlineDefaultPropertyFromWinRegistry(String key) throws IOException {
			String adobeOnlineDefault = "1";  // initialized value
			String response = null;
			String command = null;
			if(key.equals("AdobeOnlineDefault")) {
				command = "reg query " + WIN_REG_PATH_SYSTEM + " " + "/v " + WIN_REG_KEY;
			} else if(key.equals("AdobeOnlineUser")) {
				command = "reg query " + WIN_REG_PATH_USER + " " + "/v " + WIN_REG_KEY;
			} else {
				throw new IOException("Unknown preference");
			}
			response = execute(command); 
			// An empty response splits to one empty token, so a missing registry value falls
			// through and yields "1".
			String[] parts = response.split("\\s+"); // split on one or more whitespaces
			// Only a split into exactly five tokens is trusted; the first character of the last
			// token decides, so "0000" gives "0" and "1111" gives "1".
			if(parts.length == 5) {
				String property = parts[4]; // the fifth token is the stored binary value
				if(property.charAt(0) == '0') {
					adobeOnlineDefault = "0";
				}
			} 
			return adobeOnlineDefault;
		}

		private static boolean isMac() {
			String osName = System.getProperty ("os.name");
			// The name is lowercased, so "Mac OS X" matches.
			return osName.toLowerCase().contains ("mac");
		}
		
		private static boolean isWin() {
			String osName = System.getProperty ("os.name");
			return osName.toLowerCase().contains ("win");
		}

		private static void setAdobeOnlineDefaultPropertyToMacFile(String key, String adobeOnlineDefault)
				throws IOException {
			File file = null;
			if(key.equals("AdobeOnlineDefault")) {
				file = new File(MAC_FILE_SYSTEM);
			} else if(key.equals("AdobeOnlineUser")) {
				file = new File(MAC_FILE_USER);
			} else {
				throw new IOException("Unknown preference");
			}
			
			// FileOutputStream cannot create missing folders, so the parent chain is made first.
			if(!file.isFile()) {
				file.getParentFile().mkdirs();
			}
			
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// Any value except "0" is stored as "1"; for example "yes" is written as "1".
				String property = adobeOnlineDefault.equals("0") ? "0" : "1";
				fos.write(property.getBytes());
			} finally {
				// A failure on close is ignored, but a failure during the write still reaches the
				// caller.
				try {
					fos.close();
				} catch(IOException e) {
				}
			}
		}
		
		private static void setAdobeOnlineDefaultPropertyToWinRegistry(String key, String adobeOnlineDefault)
				throws IOException {
			// The values are hex data for REG_BINARY, and the reader looks only at their first
			// character.
			String property = adobeOnlineDefault.equals("0") ? "0000" : "1111"; 
			String command = null;
			if(key.equals("AdobeOnlineDefault")) {
				// Runtime.exec splits the command on whitespace, so the doubled space is harmless,
				// but a path with a space would break it.
				command = "reg add " + WIN_REG_PATH_SYSTEM + " " + "/v " + WIN_REG_KEY + " /t REG_BINARY " + " /d " + property + " /f";
				
			} else if(key.equals("AdobeOnlineUser")) {
				command = "reg add " + WIN_REG_PATH_USER + " " + "/v " + WIN_REG_KEY + " /t REG_BINARY " + " /d " + property + " /f";
			} else {
				throw new IOException("Unknown preference");
			}
			execute(command); 
		}
		
		/**
		 * Reads until the stream reports no more bytes and decodes each chunk as UTF-8. The caller
		 * keeps ownership of the stream and closes it.
		 */
		private static String streamToString(InputStream is) throws IOException {
	        StringBuilder buffer = new StringBuilder();
	        byte[] bytes = new byte[2048];
	        
	        int length = 0;
	        BufferedInputStream bis = new BufferedInputStream(is);
	        while ((length = bis.read(bytes)) > 0) {
	            String content = new String(bytes, 0, length, "UTF-8");
	            buffer.append(content);
	        }
	        return buffer.toString();
	    }
	}
	
	private static final Logger LOGGER = Logger.getLogger(PropertiesFilePreferenceService.class);
	
	/**
	 * Component property naming the folder that holds csi.pref; when it is null or blank, activate
	 * falls back to a folder under "user.dir".
	 */
	private static final String PROP_PROPERTIES_FILE_LOCATION = "com.adobe.csi.preference.propertiesfile.location";
	
	/**
	 * Null until activate runs; it mirrors the file and is rewritten to it in full on each change.
	 */
	private Properties properties;
	/**
	 * Absolute path fixed at activation even if the file does not yet exist; the first store
	 * creates it.
	 */
	private File propertiesFile;
	
	
	@Override
	public boolean deletePreference(String user, String key) throws PreferenceServiceException {
		boolean success = false;
		// The online keys return false only when the OS store throws; on a system that is neither
		// Windows nor Mac they return true without doing anything.
		if(key.equals("AdobeOnlineDefault") || key.equals("AdobeOnlineUser")) {
			try {
				RuntimeExec.deleteAdobeOnlineDefaultPropertyFromOsStore(key);
				if(LOGGER.isLogging(Level.DEBUG)) {
					LOGGER.debug("Deleted online preference: key=\"" + key + "\"");
				}
				success = true;
			} catch (IOException e) {
				if (LOGGER.isLogging(Level.ERROR)) {
					LOGGER.error("Error while storing online preference: " + e.getMessage(), e);
				}
				// do not throw an exception here
			}
		} else {
			String userKey = createUserDistinctKey(user, key);
			String typeKey = createUserDistinctTypeKey(user, key);
			// Only the user's own value is checked, so deleting never removes the ".default"
			// entry; the method returns false when no user entry exists.
			if(properties.containsKey(userKey)) {
				success = true;
				// The entries are removed from memory before the write, so a failed write leaves
				// memory and file out of step.
				properties.remove(userKey);
				properties.remove(typeKey);
				try {
					storeProperties();
					if(LOGGER.isLogging(Level.DEBUG)) {
						LOGGER.debug("Deleted preference: key=\"" + userKey + "\"");
						LOGGER.debug("Deleted preference: key=\"" + typeKey + "\"");
					}
				} catch (IOException e) {
					throw new PreferenceServiceException("An error occurred while storing the preferences", e);
				}
			}
		}
		return success;
	}

	@Override
	public String retrievePreference(String user, String key) {
		String value = null;
		// Errors from the OS store are logged and turn into a null result rather than an
		// exception.
		if(key.equals("AdobeOnlineDefault") || key.equals("AdobeOnlineUser")) {
			try {
				value = RuntimeExec.getAdobeOnlineDefaultPropertyFromOsStore(key);
				if(LOGGER.isLogging(Level.DEBUG)) {
					LOGGER.debug("Retrieved online preference: key=\"" + key + "\" value=\"" + value + "\"");
				}
			} catch (IOException e) {
				if (LOGGER.isLogging(Level.ERROR)) {
					LOGGER.error("Error while retrieving online preference: " + e.getMessage(), e);
				}
				// do not throw an exception here
			}
		} else {
			String userKey = createUserDistinctKey(user, key);
			value = (String) properties.get(userKey);
			if(value == null) {
				// For user "u1" and key "theme" the lookup tries "u1.theme" and then
				// "u1.theme.default", which is what storeDefaultPreference writes.
				String defaultKey = createDefaultKey(userKey);
				value = (String) properties.get(defaultKey);
			}
			if(LOGGER.isLogging(Level.DEBUG)) {
				LOGGER.debug("Retrieved preference: key=\"" + userKey + "\" value=\"" + value + "\"");
			}
		}
		return value;
	}

	@Override
	public String retrievePreferenceType(String user, String key) {
		String value = null;
		if(key.equals("AdobeOnlineDefault") || key.equals("AdobeOnlineUser")) {
			// The online keys always report String, whatever was stored.
			value = PreferenceType.String.toString();
		} else {
			String typeKey = createUserDistinctTypeKey(user, key);
			value = (String) properties.get(typeKey);
			if(value == null) {
				// This builds "u1.theme.default.type", the type entry that storeDefaultPreference
				// writes with the default.
				String defaultKey = createDefaultKey(key);
				typeKey = createUserDistinctTypeKey(user, defaultKey);
				value = (String) properties.get(typeKey);
			}
			if(LOGGER.isLogging(Level.DEBUG)) {
				LOGGER.debug("Retrieved preference: key=\"" + typeKey + "\" value=\"" + value + "\"");
			}
		}
		return value;
	}

	@Override
	public void storeDefaultPreference(String user, String key, String value, PreferenceType type)
			throws PreferenceServiceException {
		if(user == null) {
			throw new IllegalArgumentException("user must not be null");
		}
		if(key == null) {
			throw new IllegalArgumentException("key must not be null");
		}
		if(value == null) {
			throw new IllegalArgumentException("value must not be null");
		}
		if(type == null) {
			throw new IllegalArgumentException("type must not be null");
		}
		// Because the key gains a suffix, a default for an online key no longer matches those
		// names and lands in the properties file.
		String defaultKey = createDefaultKey(key);
		storePreference(user, defaultKey, value, type);
	}

	@Override
	public void storePreference(String user, String key, String value, PreferenceType type)
			throws PreferenceServiceException {
		if(user == null) {
			throw new IllegalArgumentException("user must not be null");
		}
		if(key == null) {
			throw new IllegalArgumentException("key must not be null");
		}
		if(value == null) {
			throw new IllegalArgumentException("value must not be null");
		}
		if(type == null) {
			throw new IllegalArgumentException("type must not be null");
		}
		// For the online keys the type is not stored, and failures are only logged, so callers
		// cannot detect them.
		if(key.equals("AdobeOnlineDefault") || key.equals("AdobeOnlineUser")) {
			try {
				RuntimeExec.setAdobeOnlineDefaultPropertyToOsStore(key, value);
				if(LOGGER.isLogging(Level.DEBUG)) {
					LOGGER.debug("Stored online preference: key=\"" + key + "\" value=\"" + value + "\"");
				}
			} catch (IOException e) {
				if (LOGGER.isLogging(Level.ERROR)) {
					LOGGER.error("Error while storing online preference: " + e.getMessage(), e);
				}
				// do not throw an exception here
			}
		} else {
			String userKey = createUserDistinctKey(user, key);
			String typeKey = createUserDistinctTypeKey(user, key);
			// Value and type are put together so that the type lookup always has a matching entry
			// for a stored value.
			properties.put(userKey, value);
			properties.put(typeKey, type.toString());
			try {
				storeProperties();
				if(LOGGER.isLogging(Level.DEBUG)) {
					LOGGER.debug("Stored preference: key=\"" + userKey + "\" value=\"" + value + "\"");
					LOGGER.debug("Stored preference: key=\"" + typeKey + "\" value=\"" + type.toString() + "\"");
				}
			} catch (IOException e) {
				throw new PreferenceServiceException("An error occurred while storing the preferences", e);
			}
		}
	}

	protected void activate(ComponentContext context) throws IOException {
		
		if(LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Activating IPreferenceService: " + PropertiesFilePreferenceService.class);
		}
		
		// The cast assumes the property is a String; a value of another type raises
		// ClassCastException.
		String propertiesFileLocation = (String) context.getProperties().get(PROP_PROPERTIES_FILE_LOCATION);
		initPropertiesFile(propertiesFileLocation);
	}
	
	protected void deactivate(ComponentContext context) {
		
		if(LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Deactivating IPreferenceService: " + PropertiesFilePreferenceService.class);
		}
	}
	
	private String createDefaultKey(String key) {
		return key + ".default";
	}
	
	private String createUserDistinctKey(String user, String key) {
		return user + "." + key;
	}
	
	private String createUserDistinctTypeKey(String user, String key) {
		return user + "." + key + ".type";
	}
	
	private void initPropertiesFile(String propertiesFileLocation) throws IOException {
		// A blank location is treated the same as a missing one.
		if(propertiesFileLocation == null || propertiesFileLocation.trim().equals("")) {
			propertiesFileLocation = System.getProperty("user.dir") + "/preference/";
		}
		properties = new Properties();
		File file = new File(propertiesFileLocation);
		if(!file.exists()) {
			// The folder must exist before storeProperties opens the file for writing.
			file.mkdirs();
		}
		file = new File(file, "csi.pref");
		propertiesFile = file.getAbsoluteFile();
		// A first run with no file leaves the properties empty instead of failing.
		if(file.exists()) {
			loadProperties();
		}
	}
	
	private void loadProperties() throws IOException {
		try (InputStream in = new FileInputStream(propertiesFile)) {
			properties.load(in);
			if(LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Loaded preferences from: " + propertiesFile);
			}
		} catch (FileNotFoundException e) {
			LOGGER.error("The preferences file could not be found: " + propertiesFile, e);
			// The exception is rethrown after logging, so activation fails when the file cannot be
			// read.
			throw e;
		} catch (IOException e) {
			LOGGER.error("Error while loading the preferences file: " + propertiesFile, e);
			throw e;
		}
	}
	
	private void storeProperties() throws IOException {
		// Opening the stream truncates the file, and store then writes every entry under a comment
		// header that includes a timestamp.
		try (OutputStream out = new FileOutputStream(propertiesFile)) {
			properties.store(out, "Preferences for CSI");
			if(LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Saved preferences to: " + propertiesFile);
			}
		} catch (FileNotFoundException e) {
			LOGGER.error("The preferences file could not be found: " + propertiesFile, e);
			throw e;
		} catch (IOException e) {
			LOGGER.error("Error while saving the preferences file: " + propertiesFile, e);
			throw e;
		}
	}
}
