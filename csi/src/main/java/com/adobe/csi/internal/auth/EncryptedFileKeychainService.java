package com.adobe.csi.internal.auth;

import com.adobe.csi.auth.IKeychainService;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.utils.Base64Strategy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.osgi.service.component.ComponentContext;

/**
 * This default implementation of the {@link IKeychainService} stores the
 * credentials in a file on the local system. The location of this file can
 * be specified using the {@link #PROP_KEY_STORE_FILE_LOCATION} property for the
 * OSGi component. To avoid that the credentials are stored in plain text this
 * class will use the configured encryption algorithm to store the data. The
 * algorithm which should be used can be configured via the
 * {@link #PROP_ENCRYPTION_ALGORITHM} property for the OSGi component.
 * <p/>
 * As for most the encryption algorithm a secret key is needed to make the
 * credentials secure as they are stored on the local system this class will
 * create a {@link SecretKey} and store that in a separate file which is by
 * default beside the key store file. This location can be changed by setting
 * the {@link #PROP_SECRET_KEY_DIR} property for the OSGi component.
 * 
 */
public class EncryptedFileKeychainService implements IKeychainService {

	/* the logger */
	private static final Logger LOGGER = Logger.getLogger(EncryptedFileKeychainService.class);

	/* the password key used to store the properties */
	private static final String PROPERTIES_KEY_PASSWORD = "pass";

	/* the user name key used to store the properties */
	private static final String PROPERTIES_KEY_USER_NAME = "user";

	/* the property to define which algorithm will be used to encrypt the data */
	private static final String PROP_ENCRYPTION_ALGORITHM = "com.adobe.csi.auth.encryption.algorithm";

	/* the property to define where the key store file is located */
	private static final String PROP_KEY_STORE_FILE_LOCATION = "com.adobe.csi.auth.keystorefile.location";

	/*
	 * the property to define where the secret key file should be stored - if
	 * not supplied it will be stored next to the general key store file
	 */
	private static final String PROP_SECRET_KEY_DIR = "com.adobe.csi.auth.secretkeys.dir";

	/* the algorithm to be used */
	private String algorithm;

	/* used to encrypt and decrypt */
	private Cipher cipher;

	/* the location of the keystore */
	private String keyStoreFileLocation;

	/* the message digest used to hash values */
	private MessageDigest messageDigest;

	/* the properties used to store the user name and password */
	private Properties properties;

	/* the secret key used for encryption / decryption */
	private SecretKey secretKey;

	/**
	 * {inheritDoc}
	 */
	public Set<String> getAvailableAlgorithms() {
		// Provider entries look like "Cipher.AES" or "Alg.Alias.Cipher.X"; the names after those
		// prefixes form the set, so a configured algorithm must match one of them exactly.
		Set<String> resultSet = new HashSet<String>();
		Provider[] providers = Security.getProviders();

		for (Provider provider : providers) {
			Set<Object> keySet = provider.keySet();
			for (Object object : keySet) {
				// Attribute entries carry a space, as in "Cipher.AES SupportedModes", so only the
				// part before the first space is kept and duplicates collapse in the set.
				String key = object.toString().split(" ")[0];

				if (key.startsWith("Cipher.")) {
					resultSet.add(key.substring("Cipher.".length()));
				} else if (key.startsWith("Alg.Alias.Cipher")) {
					// The match tests "Alg.Alias.Cipher" without the dot but strips the dotted
					// prefix, so the key must be at least that long plus one character.
					resultSet.add(key.substring("Alg.Alias.Cipher.".length()));
				}
			}
		}

		return resultSet;
	}

	/**
	 * {inheritDoc}
	 */
	public String[] lookupCredentials(String serviceName) {
		// All reads and writes of the properties and the shared cipher and digest go through this
		// lock, since Cipher and MessageDigest hold state between init and doFinal.
		synchronized (properties) {
			if (LOGGER.isLogging(Level.INFO))
				LOGGER.info("Looking up credentials for: " + serviceName);

			String[] credentials = null;
			String username = (String) properties.get(createPropertiesKey(serviceName, PROPERTIES_KEY_USER_NAME));
			String password = (String) properties.get(createPropertiesKey(serviceName, PROPERTIES_KEY_PASSWORD));

			// Credentials are returned only when both halves are present; a failed decrypt returns
			// null just like a missing entry.
			if (username != null && password != null) {
				try {
					username = decrypt(username);
					password = decrypt(password);

					credentials = new String[] { username, password };
				} catch (Exception e) {
					LOGGER.error("Error looking up the credentials for: " + serviceName, e);
				}
			}
			return credentials;
		}
	}

	/**
	 * {inheritDoc}
	 */
	public boolean removeCredentials(String serviceName) {
		synchronized (properties) {
			if (LOGGER.isLogging(Level.INFO))
				LOGGER.info("Removing credentials for: " + serviceName);

			String username = (String) properties.remove(createPropertiesKey(serviceName, PROPERTIES_KEY_USER_NAME));
			String password = (String) properties.remove(createPropertiesKey(serviceName, PROPERTIES_KEY_PASSWORD));

			// The file is rewritten even when nothing was removed.
			persistProperties();

			// True only when both the user name and the password were present; a half-stored entry
			// is removed but reported as false.
			return username != null && password != null;
		}
	}

	/**
	 * {inheritDoc}
	 */
	public void storeCredentials(String serviceName, String username, String password) {
		synchronized (properties) {
			try {
				if (LOGGER.isLogging(Level.INFO))
					LOGGER.info("Storeing credentials for: " + username);

				// Failures are logged and swallowed, so callers cannot tell whether the
				// credentials were stored.
				properties.put(createPropertiesKey(serviceName, PROPERTIES_KEY_USER_NAME), encrypt(username));
				properties.put(createPropertiesKey(serviceName, PROPERTIES_KEY_PASSWORD), encrypt(password));

				persistProperties();
			} catch (Exception e) {
				LOGGER.error("Error while storing the credentials for: " + serviceName, e);
			}
		}
	}

	/**
	 * called on component activation - will load the key store file and
	 * configure the settings for the encryption
	 * 
	 * @param context
	 *            the component context
	 */
	protected void activate(ComponentContext context) {
		if (LOGGER.isLogging(Level.INFO))
			LOGGER.info("Activating EncryptedFileKeychainService: " + EncryptedFileKeychainService.class);

		// Order matters: the algorithm must be known before the cipher, the secret key file name
		// and the properties keys are built, and the digest must exist before any hash is made.
		initAlgorithm(context);
		initMessageDigest();
		initCipher();
		initSecretKey(context);
		initKeyStoreFile(context);
		initShutdownHook();
	}

	/**
	 * called on deactivation - releases all resources held by this class
	 * 
	 * @param context
	 *            the {@link ComponentContext} for this deactivation
	 */
	protected void deactivate(ComponentContext context) {
		// Any call after deactivation fails, because the lock object and the cipher are gone.
		algorithm = null;
		cipher = null;
		keyStoreFileLocation = null;
		messageDigest = null;
		properties = null;
		secretKey = null;
	}

	/**
	 * create a hash for the supplied plain text value - this is needed to store
	 * the credentials in the properties without the risk of clashing with
	 * service names with equal names
	 * 
	 * @param plain
	 *            a plain text value
	 * @return the create hash
	 */
	private String createHash(String plain) {
		String hash = null;

		try {
			byte[] bytes = plain.getBytes("UTF-8");
			// Reset clears any partial state left on the shared digest by an earlier failed call.
			messageDigest.reset();
			bytes = messageDigest.digest(bytes);
			hash = Base64Strategy.encodeToString(bytes);
		} catch (Exception e) {
			// On failure the result is null, and callers then build a key or file name from null.
			LOGGER.error("Error creating hash for: " + plain, e);
		}

		return hash;
	}

	/**
	 * creates a property key to store either the username or the password in
	 * the configuration
	 * 
	 * @param serviceName
	 *            the name of the service and the credentials are stored for
	 * @param property
	 *            the value of the property - either {@link #PROPERTIES_KEY_USER_NAME}
	 *            or {@link #PROPERTIES_KEY_PASSWORD}
	 * @return the provied properties key - hashed
	 */
	private String createPropertiesKey(String serviceName, String property) {
		StringBuilder buffer = new StringBuilder();

		// The algorithm is part of each key, so entries written under one algorithm are not found
		// after switching to another or to plain text.
		buffer.append(algorithm != null ? algorithm : "plain");
		buffer.append(".");
		buffer.append(serviceName);
		buffer.append(".");
		buffer.append(property);

		// Hashing keeps service names out of the file and gives fixed-length keys whatever
		// characters the name holds.
		return createHash(buffer.toString());
	}

	/**
	 * create the {@link File} instance used to store the key
	 * 
	 * @param secretKeyLocation
	 *            the location as string
	 * @return the created file
	 */
	private File createSecretKeyFile(String secretKeyLocation) {
		assert algorithm != null : "Algorithm is null";

		// The key file is named after the algorithm hash, so each algorithm keeps its own key;
		// Base64 output may contain "/", which would be read as a directory separator, so it is
		// replaced.
		String fileName = createHash(algorithm);
		fileName = fileName.replaceAll("\\\\", "_");
		fileName = fileName.replaceAll("/", "_");

		// The leading dot hides the file on Unix-like systems.
		return new File(secretKeyLocation, "." + fileName);
	}

	/**
	 * decrypts the supplied value using the set up encryption method
	 * 
	 * @param encrypted
	 *            an encrypted value
	 * @return the plain text value
	 * @throws Exception
	 */
	private String decrypt(String encrypted) throws Exception {
		byte[] bytes = Base64Strategy.decodeFromString(encrypted);

		// With no cipher the value is only Base64 encoded; this happens when the algorithm is
		// unsupported or the Cipher could not be created.
		if (cipher != null) {
			// The cipher is initialised with no parameters, so only a mode that needs no IV can
			// round-trip with encrypt.
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			bytes = cipher.doFinal(bytes);
		}

		return new String(bytes, "UTF-8");
	}

	/**
	 * encrypt the supplied value
	 * 
	 * @param plain
	 *            a plain text value
	 * @return the encrypted value
	 * @throws Exception
	 */
	private String encrypt(String plain) throws Exception {
		// UTF-8 on both sides keeps non-ASCII names and passwords unchanged through the round
		// trip.
		byte[] bytes = plain.getBytes("UTF-8");

		if (cipher != null) {
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			bytes = cipher.doFinal(bytes);
		}

		return Base64Strategy.encodeToString(bytes);
	}

	/**
	 * init the algorithm to use for encrypting / decrypting
	 * 
	 * @param context
	 *            the component context
	 */
	private void initAlgorithm(ComponentContext context) {
		algorithm = (String) context.getProperties().get(PROP_ENCRYPTION_ALGORITHM);
		if (algorithm == null) {
			// AES is the default when no algorithm is configured.
			algorithm = "AES";
		}
		if (LOGGER.isLogging(Level.INFO))
			LOGGER.info("Using algorithm: " + algorithm);

		// An unsupported name clears the algorithm, which turns off the cipher and the secret key
		// and switches the key prefix to "plain".
		if (!getAvailableAlgorithms().contains(algorithm)) {
			LOGGER.error("Algorithm (" + algorithm + ") is not supported. File will be written in plain text.");
			algorithm = null;
		}
	}

	/**
	 * Create the {@link Cipher} required for encrypting and decrypting the
	 * credentials
	 */
	private void initCipher() {
		if (algorithm != null) {
			try {
				cipher = Cipher.getInstance(algorithm);
			} catch (Exception e) {
				LOGGER.error("Error while generating Cipher for: " + algorithm, e);
			}
		}
	}

	/**
	 * init the file storing the credentials
	 * 
	 * @param context
	 *            the component context
	 */
	private void initKeyStoreFile(ComponentContext context) {
		keyStoreFileLocation = (String) context.getProperties().get(PROP_KEY_STORE_FILE_LOCATION);

		if (keyStoreFileLocation == null || keyStoreFileLocation.trim().equals("")) {
			// The default is relative to the working directory, so the file moves if the process
			// starts elsewhere.
			keyStoreFileLocation = System.getProperty("user.dir") + "/auth/";
		}

		properties = new Properties();

		File file = new File(keyStoreFileLocation);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(file, ".keyChain");
		// A missing file leaves an empty keychain; it is created on the first store or remove.
		if (file.exists()) {
			loadProperties();
		}
	}

	/**
	 * Create the message digest used to hash the properties as replacement for
	 * the service name
	 */
	private void initMessageDigest() {
		try {
			// The digest only spreads names into keys; changing it orphans every stored entry and
			// key file.
			messageDigest = MessageDigest.getInstance("md5");
		} catch (NoSuchAlgorithmException e) {
			LOGGER.error("Error creating MessageDigest", e);
		}
	}

	/**
	 * create the secret key
	 * 
	 * @param context
	 *            the component context
	 */
	private void initSecretKey(ComponentContext context) {
		if (algorithm != null) {
			try {
				String secretKeyLocation = (String) context.getProperties().get(PROP_SECRET_KEY_DIR);
				if (secretKeyLocation == null || secretKeyLocation.trim().equals("")) {
					secretKeyLocation = System.getProperty("user.dir") + "/auth/";
				}

				File file = new File(secretKeyLocation);
				if (!file.exists()) {
					file.mkdirs();
				}

				File secretKeyFile = createSecretKeyFile(secretKeyLocation);

				// Reusing an existing key keeps earlier entries decryptable; losing or replacing
				// this file makes them unreadable.
				if (secretKeyFile.exists()) {
					ObjectInputStream ois = null;
					try {
						ois = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(secretKeyFile))));
						secretKey = (SecretKey) ois.readObject();
					} finally {
						if (ois != null) {
							try {
								ois.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				} else {
					ObjectOutputStream oos = null;
					try {
						secretKey = KeyGenerator.getInstance(algorithm).generateKey();

						// The stream layers must mirror the reader: object stream over gzip over
						// the file.
						oos = new ObjectOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(secretKeyFile))));
						oos.writeObject(secretKey);
					} finally {
						if (oos != null) {
							try {
								oos.close();
							} catch (IOException e) {
								// ignore
							}
						}
					}
				}
			} catch (NoSuchAlgorithmException e) {
				LOGGER.error("Error while generating SecretKey for: " + algorithm, e);
			} catch (FileNotFoundException e) {
				// These failures leave the secret key null while the cipher is set, so later
				// encrypt or decrypt calls throw and are logged by the callers.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * shutdown hook initialisation - currently does nothing
	 */
	private void initShutdownHook() {
	}

	/**
	 * load the properties from the key store file
	 */
	private void loadProperties() {
		try (InputStream in = new FileInputStream(keyStoreFileLocation + "/.keyChain")) {
			properties.load(in);
			if (LOGGER.isLogging(Level.INFO))
				LOGGER.info("Loaded keychain from: " + keyStoreFileLocation);
		} catch (FileNotFoundException e) {
			LOGGER.error("The key store file could not be found: " + keyStoreFileLocation, e);
		} catch (IOException e) {
			LOGGER.error("Error while loading the key store file: " + keyStoreFileLocation, e);
		}
	}

	/**
	 * persist the properties to the key store file
	 */
	private void persistProperties() {
		// The whole file is rewritten on each change.
		try (OutputStream out = new FileOutputStream(keyStoreFileLocation + "/.keyChain")) {
			properties.store(out, "KeyChain for CSI");
			if (LOGGER.isLogging(Level.INFO))
				LOGGER.info("Saved keychain to: " + keyStoreFileLocation);
		} catch (FileNotFoundException e) {
			LOGGER.error("The key store file could not be found: " + keyStoreFileLocation, e);
		} catch (IOException e) {
			LOGGER.error("Error while saving the key store file: " + keyStoreFileLocation, e);
		}
	}
}
