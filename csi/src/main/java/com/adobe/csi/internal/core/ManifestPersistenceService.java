/*
 * Stores, deletes and loads manifest model objects through a persistence service that is looked up
 * by name from the component context. Each method opens its own session and releases it in a
 * finally block, so no session outlives a call. Writes go through a unit of work that is committed
 * inside the try. Reads run named queries: one for the latest Manifest, one for the latest
 * UserManifest and one for all UserManifests. activate must run before any other method, since
 * each one dereferences the stored context, and deactivate clears it again.
 */
package com.adobe.csi.internal.core;

import com.adobe.csi.core.IManifestPersistenceService;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.core.model.UserManifest;
import com.adobe.drive.data.model.asset.IModelObject;
import com.adobe.drive.data.persistence.api.IPersistenceService;
import com.adobe.drive.data.persistence.api.IQuery;
import com.adobe.drive.data.persistence.api.ISession;
import com.adobe.drive.data.persistence.api.IUnitOfWork;

import java.util.List;

import org.osgi.service.component.ComponentContext;

public class ManifestPersistenceService implements IManifestPersistenceService {
	private static final Logger LOGGER = Logger.getLogger(ManifestPersistenceService.class);
	private static final String PERSISTENCE_SERVICE = "PERSISTENCE_SERVICE";
	/**
	 * Set by activate and cleared by deactivate; any persistence call made outside that window
	 * dereferences null.
	 */
	private ComponentContext context;
	
	/**
	 * @see com.adobe.csi.core.IManifestPersistenceService#deleteUserManifest(com.adobe.csi.core.model.UserManifest)
	 */
	public void deleteUserManifest(UserManifest userManifest) {	
		// The persistence service is looked up again on every call and is never kept in a field.
		IPersistenceService persistenceService = (IPersistenceService)context.locateService(PERSISTENCE_SERVICE);
		ISession session = persistenceService.createSession();
		IUnitOfWork uow = session.acquireUnitOfWork();
		// Failures are logged and thrown on to the caller.
		try {
			if (LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Deleting UserManifest from database: " + userManifest);
			}
			// The delete only takes effect once the unit of work is committed on the next line.
			uow.deleteObject(userManifest);
			uow.commit();
		} catch (Exception e) {
			if (LOGGER.isLogging(Level.ERROR)) {
				LOGGER.error("Deleting UserManifest failed: " + e.getMessage(), e);
			}
			// Rethrown unchanged; because the method declares no checked exception, only unchecked
			// exceptions can reach this point.
			throw e;
		} finally {
			// Runs after a commit and after a failure alike, so the session is released on both
			// paths.
			session.release();
		}
	}
	
	/**
	 * @see com.adobe.csi.core.IManifestPersistenceService#loadManifest()
	 */
	public Manifest loadManifest() {
		Manifest manifest = null;
		IPersistenceService persistenceService = (IPersistenceService)context.locateService(PERSISTENCE_SERVICE);
		ISession session = persistenceService.createSession();
		try {
			IQuery query = session.getNamedQuery("Manifest.findLatest");
			// A null result passes through the cast and is returned as is.
			manifest = (Manifest)query.get();
		} finally {
			session.release();
		}
		return manifest;
	}
	
	/**
	 * @see com.adobe.csi.core.IManifestPersistenceService#loadUserManifest()
	 */
	public UserManifest loadUserManifest() {
		UserManifest userManifest = null;
		IPersistenceService persistenceService = (IPersistenceService)context.locateService(PERSISTENCE_SERVICE);
		ISession session = persistenceService.createSession();
		try {
			IQuery query = session.getNamedQuery("UserManifest.findLatest");
			userManifest = (UserManifest)query.get();
		} finally {
			session.release();
		}
		return userManifest;
	}
	
	/**
	 * @see com.adobe.csi.core.IManifestPersistenceService#loadUserManifests()
	 */
	public UserManifest[] loadUserManifests() {
		UserManifest[] userManifests = null;
		IPersistenceService persistenceService = (IPersistenceService)context.locateService(PERSISTENCE_SERVICE);
		ISession session = persistenceService.createSession();
		try {
			IQuery query = session.getNamedQuery("UserManifest.findAll");
			// The raw model objects are copied into a typed array below.
			List<IModelObject> userManifestList = query.list();
			// Sized to the list, so toArray fills this exact array; an empty query result gives a
			// zero-length array rather than null.
			userManifests = new UserManifest[userManifestList.size()];
			userManifestList.toArray(userManifests);
		} finally {
			session.release();
		}
		return userManifests;
	}
	
	/**
	 * @see com.adobe.csi.core.IManifestPersistenceService#saveManifest(com.adobe.csi.core.model.Manifest)
	 */
	public void saveManifest(Manifest manifest) {		
		IPersistenceService persistenceService = (IPersistenceService)context.locateService(PERSISTENCE_SERVICE);
		ISession session = persistenceService.createSession();
		IUnitOfWork uow = session.acquireUnitOfWork();
		try {
			if (LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Persisting manifest to database: " + manifest);
			}
			// As with delete, nothing is persisted until the commit succeeds.
			uow.store(manifest);			
			uow.commit();
		} catch (Exception e) {
			if (LOGGER.isLogging(Level.ERROR)) {
				LOGGER.error("Persisting manifest failed: " + e.getMessage(), e);
			}
			throw e;
		} finally {
			session.release();
		}
	}
	
	/**
	 * @see com.adobe.csi.core.IManifestPersistenceService#saveUserManifest(com.adobe.csi.core.model.UserManifest)
	 */
	public void saveUserManifest(UserManifest userManifest) {		
		IPersistenceService persistenceService = (IPersistenceService)context.locateService(PERSISTENCE_SERVICE);
		ISession session = persistenceService.createSession();
		IUnitOfWork uow = session.acquireUnitOfWork();
		try {
			if (LOGGER.isLogging(Level.INFO)) {
				LOGGER.info("Persisting user manifest to database: " + userManifest);
			}
			uow.store(userManifest);			
			uow.commit();
		} catch (Exception e) {
			if (LOGGER.isLogging(Level.ERROR)) {
				LOGGER.error("Persisting user manifest failed: " + e.getMessage(), e);
			}
			throw e;
		} finally {
			session.release();
		}
	}
	
	/**
	 * Only stores the context; the persistence service itself is resolved later, inside each call.
	 */
	protected void activate(ComponentContext context) throws Exception {
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Activating IManifestPersistenceService: " + ManifestPersistenceService.class);
		}
		this.context = context;
	}
	
	protected void deactivate(ComponentContext context) {
		if (LOGGER.isLogging(Level.INFO)) {
			LOGGER.info("Dectivating IManifestPersistenceService: " + ManifestPersistenceService.class);
		}
		this.context = null;
	}
}
