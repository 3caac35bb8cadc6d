package com.adobe.csi.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.core.model.UpdateSite;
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
		assertNull(service.loadManifest());

		Manifest first = new ServiceRegistry().createNewManifest(new UpdateSite("", 0L, ""));
		Manifest second = new ServiceRegistry().createNewManifest(new UpdateSite("http://localhost/u", 60L, "e1"));
		service.saveManifest(first);
		service.saveManifest(second);
		assertEquals(second, service.loadManifest());
	}
}
