/*
 * Checks that ManifestPersistenceService saves manifests through the persistence service it gets
 * at activation and loads the last one saved. It also checks that a failing commit is thrown back
 * to the caller for saving a manifest and for saving or deleting a user manifest. In both tests
 * the context proxy answers every lookup with the same persistence service.
 */
package com.adobe.csi.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.core.model.UpdateSite;
import com.adobe.csi.core.model.UserManifest;
import com.adobe.drive.data.persistence.api.IPersistenceService;
import com.adobe.drive.data.persistence.api.ISession;
import com.adobe.drive.data.persistence.api.IUnitOfWork;
import com.adobe.drive.data.persistence.internal.InMemoryPersistenceService;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.osgi.service.component.ComponentContext;

class ManifestPersistenceServiceTest {

	@Test
	void savedManifestLoadsAgain() throws Exception {
		InMemoryPersistenceService persistence = new InMemoryPersistenceService();
		ManifestPersistenceService service = new ManifestPersistenceService();
		service.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> persistence));
		// Nothing has been saved yet, so loading returns null.
		assertNull(service.loadManifest());

		Manifest first = new ServiceRegistry().createNewManifest(new UpdateSite("", 0L, ""));
		Manifest second = new ServiceRegistry().createNewManifest(new UpdateSite("http://localhost/u", 60L, "e1"));
		service.saveManifest(first);
		service.saveManifest(second);
		// After two saves the loaded manifest equals the later one, so a save replaces what
		// loadManifest returns rather than adding to it.
		assertEquals(second, service.loadManifest());
	}

	@Test
	void failedCommitReachesTheCaller() throws Exception {
		// Unit of work whose commit throws while every other call returns null; since the test
		// expects IllegalStateException, each operation must get as far as commit.
		IUnitOfWork failing = (IUnitOfWork) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IUnitOfWork.class }, (proxy, method, args) -> {
					if (method.getName().equals("commit")) {
						throw new IllegalStateException("disk full");
					}
					return null;
				});
		// Every session call hands out the failing unit of work, so any save or delete ends in
		// that commit.
		ISession session = (ISession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ISession.class }, (proxy, method, args) -> failing);
		// Written as a lambda, so the interface has one abstract method, and it returns the
		// session.
		IPersistenceService persistence = () -> session;
		ManifestPersistenceService service = new ManifestPersistenceService();
		service.activate((ComponentContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (proxy, method, args) -> persistence));

		Manifest manifest = new ServiceRegistry().createNewManifest(new UpdateSite("", 0L, ""));
		// The caller receives an IllegalStateException rather than a checked exception wrapping
		// it.
		assertThrows(IllegalStateException.class, () -> service.saveManifest(manifest));
		assertThrows(IllegalStateException.class, () -> service.saveUserManifest(new UserManifest()));
		assertThrows(IllegalStateException.class, () -> service.deleteUserManifest(new UserManifest()));
	}
}
