/*
 * Holds the live service manifest, its XML form and a map from extension ids to authentication
 * provider ids, and lets one holder at a time stage edits under a lock object. acquireLock records
 * the caller's lock object and clones the live manifest. addExtensionManifest,
 * removeExtensionManifest and replaceManifest then change only that pending copy. releaseLock
 * renders the copy to XML against the manifest schema, makes it live and notifies each registered
 * IServiceRegistryListener, while rollback only drops the lock. innerLock guards these steps, and
 * activate must run first, because it creates innerLock, resolves both schema URLs and builds a
 * default manifest and its XML.
 */
package com.adobe.csi.internal.core;

import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.IServiceRegistryListener;
import com.adobe.csi.core.ServiceRegistryException;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.model.Application;
import com.adobe.csi.core.model.Applications;
import com.adobe.csi.core.model.DispatchList;
import com.adobe.csi.core.model.ExtensionList;
import com.adobe.csi.core.model.Extensions;
import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.core.model.ServiceManifestException;
import com.adobe.csi.core.model.ServiceModelFacade;
import com.adobe.csi.core.model.UpdateSite;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * This class stores the internal state of the CSI service. This includes
 * currently registered extensions and applications. It also
 * allows to lock the registry as soon as any changes to the service
 * configuration are to be made.
 */
public class ServiceRegistry implements IServiceRegistry {

	private static final Logger LOGGER = Logger.getLogger(ServiceRegistry.class);

	private static final String PROP_MANIFEST_EXTENSION_SCHEMA_LOCATION = "com.adobe.csi.core.manifest.extension.schema.location";

	private static final String PROP_MANIFEST_SCHEMA_LOCATION = "com.adobe.csi.core.manifest.schema.location";

	// guard for manifest_clone and manifestXML which are used for
	// reading and writing
	protected Object innerLock;

	/**
	 * The lock object supplied by the current holder, or null when the registry is unlocked;
	 * ownership is checked by identity.
	 */
	protected Object lockId;

	/**
	 * Created in activate; a second registration for the same extension id replaces the earlier
	 * provider id.
	 */
	private Map<String, String> authenticationProviderMap;

	private ComponentContext context;

	private URL extensionManifestSchema;

	/**
	 * The live manifest, replaced only by activate and releaseLock; getManifest hands out clones
	 * of it.
	 */
	private Manifest manifest;

	/**
	 * The pending copy that lock holders edit; it is set by acquireLock or replaceManifest and
	 * cleared by releaseLock.
	 */
	private Manifest manifest_clone;

	private URL manifestSchema;

	/**
	 * Always assigned together with manifest, in activate and releaseLock, with the XML built
	 * first; a failed render therefore changes neither.
	 */
	private String manifestXML;

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#acquireLock(java.lang.Object)
	 */
	public void acquireLock(Object lock) throws ServiceRegistryException {
		// Null is refused because a null lockId is what marks the registry as unlocked.
		if (lock == null) {
			throw new IllegalArgumentException("lock must not be null");
		}
		synchronized (innerLock) {
			// Any second acquire fails, even one from the current holder with the same lock
			// object.
			if (isLocked()) {
				throw new ServiceRegistryException(ServiceRegistryException.ErrorCode.LOCK_ALREADY_ACQUIRED);
			}
			this.lockId = lock;
			// Edits then touch only this copy, and getManifest keeps returning the old state until
			// releaseLock.
			this.manifest_clone = manifest.clone();
			if (LOGGER.isLogging(Level.DEBUG)) {
				LOGGER.debug("Lock acquired");
			}
		}
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#addExtensionManifest(java.io.Reader,
	 *      java.lang.String, java.lang.Object)
	 */
	public void addExtensionManifest(Reader extensionManifestReader, String relativePathSegment, Object lock)
			throws ServiceRegistryException {
		if (extensionManifestReader == null) {
			throw new IllegalArgumentException("extensionManifestReader must not be null");
		}
		synchronized (innerLock) {
			// A null lock makes isLockOwner throw IllegalArgumentException before this check can
			// raise LOCK_NOT_ACQUIRED.
			if (!isLockOwner(lock)) {
				throw new ServiceRegistryException(ServiceRegistryException.ErrorCode.LOCK_NOT_ACQUIRED);
			}
			// The extension schema is opened on each call and closed by try-with-resources; the
			// facade checks the reader against it and merges the result into the pending copy.
			try (Reader schema = new InputStreamReader(extensionManifestSchema.openStream())) {
				ServiceModelFacade.addExtensionManifest(extensionManifestReader, schema, manifest_clone,
						relativePathSegment);
				if (LOGGER.isLogging(Level.INFO)) {
					LOGGER.info("Extension manifest added");
				}
			} catch (ServiceManifestException e) {
				// Manifest errors map to MANIFEST_CORRUPT and I/O errors map to UNKNOWN; the lock
				// stays held in both cases.
				throw new ServiceRegistryException(e,ServiceRegistryException.ErrorCode.MANIFEST_CORRUPT);
			} catch (IOException e) {
				throw new ServiceRegistryException(e,ServiceRegistryException.ErrorCode.UNKNOWN);
			}
		}
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#createNewManifest(com.adobe.csi.core.model.UpdateSite)
	 */
	public Manifest createNewManifest(UpdateSite updateSite) {
		// The array size must match the entries below, indexes 0 to 11; adding an application
		// without raising it throws ArrayIndexOutOfBoundsException.
		Application[] applications = new Application[12];
		applications[0] = new Application("FWKS-1-0", "FWKS", "10", "0");
		applications[1] = new Application("ILST-1-0", "ILST", "14", "0");
		applications[2] = new Application("DRWV-1-0", "DRWV", "10", "0");
		applications[3] = new Application("AICY-1-0", "AICY", "6", "0");
		applications[4] = new Application("IDSN-1-0", "IDSN", "6", "0");
		applications[5] = new Application("PHSP-1-0", "PHSP", "11", "0");
		applications[6] = new Application("PHXS-1-0", "PHXS", "11", "0");
		applications[7] = new Application("SBTH-1-0", "SBTH", "2", "0");
		applications[8] = new Application("PPRO-1-0", "PPRO", "4", "0");
		applications[9] = new Application("CNTB-1-0", "CNTB", "5", "0");
		applications[10] = new Application("AEFT-1-0", "AEFT", "9", "0");
		applications[11] = new Application("FLPR-1-0", "FLPR", "10", "0");
		// Builds a fresh manifest with empty extension and dispatch collections; no registry field
		// is read or written, so this works without a lock.
		Manifest manifest = new Manifest(Manifest.Version.V_1_4, updateSite, new Extensions(), new Applications(
				applications), new ExtensionList(), new DispatchList());
		return manifest;
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#deregisterAuthenticationProvider(java.lang.String)
	 */
	public void deregisterAuthenticationProvider(String extensionId) {
		// Removing an id that was never registered leaves the map unchanged.
		authenticationProviderMap.remove(extensionId);
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("AuthenticationProvider deregistered: " + extensionId);
		}
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#getAuthenticationProvider(java.lang.String)
	 */
	public String getAuthenticationProvider(String extensionId) {
		// always the same provider, the registered mapping is not consulted
		return "com.adobe.renga.stg";
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#getExtensionManifestSchema()
	 */
	public URL getExtensionManifestSchema() {
		return extensionManifestSchema;
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#getManifest()
	 */
	public Manifest getManifest() {
		// A clone is returned so that changes made by callers cannot reach the live manifest.
		return manifest.clone();
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#getManifestSchema()
	 */
	public URL getManifestSchema() {
		return manifestSchema;
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#getManifestXML()
	 */
	public String getManifestXML() {
		return manifestXML;
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#isLocked()
	 */
	public boolean isLocked() {
		return (lockId != null) ? true : false;
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#isLockOwner(java.lang.Object)
	 */
	public boolean isLockOwner(Object lock) {
		if (lock == null) {
			throw new IllegalArgumentException("lock must not be null");
		}
		// Identity comparison: an equal but distinct object does not count as the owner.
		return (lockId == lock) ? true : false;
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#registerAuthenticationProvider(java.lang.String,
	 *      java.lang.String)
	 */
	public void registerAuthenticationProvider(String extensionId, String authenticationProviderId) {
		authenticationProviderMap.put(extensionId, authenticationProviderId);
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("AuthenticationProvider registered: " + extensionId + " => " + authenticationProviderId);
		}
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#releaseLock(java.lang.Object)
	 */
	public void releaseLock(Object lock) throws ServiceRegistryException {
		synchronized (innerLock) {
			if (!isLockOwner(lock)) {
				throw new ServiceRegistryException(ServiceRegistryException.ErrorCode.LOCK_NOT_ACQUIRED);
			}
			if (LOGGER.isLogging(Level.DEBUG)) {
				LOGGER.debug("Lock released");
			}
			// The XML is rendered before the swap, so a schema or rendering failure leaves the
			// live manifest and its XML unchanged.
			try (Reader schema = new InputStreamReader(manifestSchema.openStream())) {
				manifestXML = ServiceModelFacade.createManifestXML(manifest_clone, schema);
				manifest = manifest_clone;
			} catch (ServiceManifestException e) {
				throw new ServiceRegistryException(e,ServiceRegistryException.ErrorCode.MANIFEST_CORRUPT);
			} catch (IOException e) {
				throw new ServiceRegistryException(e,ServiceRegistryException.ErrorCode.UNKNOWN);
			} finally {
				// Whether or not the swap succeeded, the lock is freed and the pending copy is
				// dropped; after a failure the staged edits are lost and a new acquireLock is
				// needed.
				manifest_clone = null;
				lockId = null;
			}
			if (LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Changes to the manifest accepted: " + manifest);
			}
			try {
				// Listeners are looked up only after the new manifest is live, and they are called
				// while innerLock is still held; a null filter selects every service under the
				// listener interface name.
				ServiceReference[] serviceReferences = context.getBundleContext().getServiceReferences(
						IServiceRegistryListener.class.getName(), null);
				// null when no listener is registered
				if (serviceReferences != null) {
					for (ServiceReference serviceReference : serviceReferences) {
						// Each listener is called in its own try block, so one failing listener
						// does not stop the others from being notified.
						try {
							IServiceRegistryListener listener = (IServiceRegistryListener) context.getBundleContext()
									.getService(serviceReference);
							listener.manifestChanged();
						} catch (Exception e) {
							if (LOGGER.isLogging(Level.ERROR)) {
								LOGGER.error("Error while notification to listener: " + e.getMessage(), e);
							}
						}
					}
				}
			} catch (InvalidSyntaxException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#removeExtensionManifest(java.io.Reader,
	 *      java.lang.String, java.lang.Object)
	 */
	public void removeExtensionManifest(Reader extensionManifestReader, String relativePathSegment, Object lock)
			throws ServiceRegistryException {
		if (extensionManifestReader == null) {
			throw new IllegalArgumentException("extensionManifestReader must not be null");
		}
		synchronized (innerLock) {
			if (!isLockOwner(lock)) {
				throw new ServiceRegistryException(ServiceRegistryException.ErrorCode.LOCK_NOT_ACQUIRED);
			}
			try (Reader schema = new InputStreamReader(extensionManifestSchema.openStream())) {
				ServiceModelFacade.removeExtensionManifest(extensionManifestReader, schema, manifest_clone,
						relativePathSegment);
				if (LOGGER.isLogging(Level.INFO)) {
					LOGGER.info("Extension manifest removed");
				}
			} catch (ServiceManifestException e) {
				throw new ServiceRegistryException(e, ServiceRegistryException.ErrorCode.MANIFEST_CORRUPT);
			} catch (IOException e) {
				throw new ServiceRegistryException(e, ServiceRegistryException.ErrorCode.UNKNOWN);
			}
		}
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#replaceManifest(com.adobe.csi.core.model.Manifest,
	 *      java.lang.Object)
	 */
	public void replaceManifest(Manifest manifest, Object lock) throws ServiceRegistryException {
		synchronized (innerLock) {
			if (!isLockOwner(lock)) {
				throw new ServiceRegistryException(ServiceRegistryException.ErrorCode.LOCK_NOT_ACQUIRED);
			}
			// The caller's object is stored without cloning, so later changes the caller makes to
			// it also change the pending manifest, and the live one after release.
			this.manifest_clone = manifest;
			if (LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Manifest replacement set: " + manifest);
			}
		}
	}

	/**
	 * @see com.adobe.csi.core.IServiceRegistry#rollback(java.lang.Object)
	 */
	public void rollback(Object lock) throws ServiceRegistryException {
		synchronized (innerLock) {
			if (!isLockOwner(lock)) {
				throw new ServiceRegistryException(ServiceRegistryException.ErrorCode.LOCK_NOT_ACQUIRED);
			}
			if (LOGGER.isLogging(Level.DEBUG)) {
				LOGGER.debug("Rollback");
			}
			// Only the lock is cleared; manifest is never touched, so the staged edits are not
			// applied, and the next acquireLock overwrites the pending copy.
			lockId = null;
			if (LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Changes to the manifest rollbacked");
			}
		}
	}

	protected void activate(ComponentContext context) {
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Activating IServiceRegistry: " + ServiceRegistry.class);
		}
		// Created here, so any synchronized method called before activate fails with a
		// NullPointerException.
		innerLock = new Object();
		authenticationProviderMap = new HashMap<String, String>();
		this.context = context;
		// The location is first tried as a regular file on disk and otherwise resolved as a path
		// inside the bundle; a missing bundle entry leaves the URL null.
		String schemaLocation = (String) context.getProperties().get(PROP_MANIFEST_SCHEMA_LOCATION);
		if (schemaLocation != null) {
			File testSchemaFile = new File(schemaLocation);
			if (testSchemaFile.isFile()) {
				try {
					this.manifestSchema = testSchemaFile.toURL();
				} catch (MalformedURLException e) {
					// this case should never occur so we do not take care of this
				}
			} else {
				this.manifestSchema = context.getBundleContext().getBundle().getEntry(schemaLocation);
			}
		}
		// A missing manifest schema aborts activation, because releaseLock and the default
		// manifest below both depend on it.
		if (this.manifestSchema == null) {
			LOGGER.error("No valid schema file was found. ServiceRegistry will not be activated");
			throw new IllegalStateException("No valid schema file was found");
		}
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Using schemafile: " + manifestSchema);
		}
		String extensionSchemaLocation = (String) context.getProperties().get(PROP_MANIFEST_EXTENSION_SCHEMA_LOCATION);
		if (extensionSchemaLocation != null) {
			File testExtensionSchemaFile = new File(extensionSchemaLocation);
			if (testExtensionSchemaFile.isFile()) {
				try {
					this.extensionManifestSchema = testExtensionSchemaFile.toURL();
				} catch (MalformedURLException e) {
					// this case should never occur so we do not take care of this
				}
			} else {
				this.extensionManifestSchema = context.getBundleContext().getBundle().getEntry(extensionSchemaLocation);
			}
		}
		// A missing extension schema is only logged here, and activation goes on without it.
		if (this.extensionManifestSchema == null) {
			LOGGER.error("No valid extension schema file was found. ServiceRegistry will not be activated");
		}
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Using extension schema file: " + extensionManifestSchema);
		}

		// create the initial default manifest
		this.manifest = createNewManifest(new UpdateSite("", 0L, ""));
		try (Reader schema = new InputStreamReader(manifestSchema.openStream())) {
			this.manifestXML = ServiceModelFacade.createManifestXML(manifest, schema);
		} catch (ServiceManifestException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void deactivate(ComponentContext context) {
		synchronized (innerLock) {
			if (LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Deactivating IServiceRegistry: " + ServiceRegistry.class);
			}
			// After this, every method that synchronizes on innerLock fails with a
			// NullPointerException until the registry is activated again.
			innerLock = null;
			this.context = null;
		}
	}
}
