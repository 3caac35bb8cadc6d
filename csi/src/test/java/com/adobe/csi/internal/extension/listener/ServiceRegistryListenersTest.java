/*
 * Checks two listeners that react to the service registry's manifest. One writes a trust file that
 * lists the SWF paths of trusted extensions, and the other saves the manifest only when it differs
 * from the last one saved. Both get a registry proxy that answers every call with a clone of the
 * manifest field. Reassigning that field therefore changes what the listeners see on their next
 * call.
 */
package com.adobe.csi.internal.extension.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adobe.csi.core.IManifestPersistenceService;
import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.model.Applications;
import com.adobe.csi.core.model.DispatchList;
import com.adobe.csi.core.model.Extension;
import com.adobe.csi.core.model.ExtensionDispatchInfo;
import com.adobe.csi.core.model.ExtensionList;
import com.adobe.csi.core.model.Extensions;
import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.core.model.UI;
import com.adobe.csi.core.model.UpdateSite;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceRegistryListenersTest {

	@TempDir
	File dir;

	Manifest manifest;

	/**
	 * Builds a manifest from id and type pairs; each extension gets a visible PHSP dispatch entry
	 * whose SWF path is the id followed by /main.swf.
	 */
	static Manifest manifest(String... idsAndTypes) {
		List<Extension> extensions = new ArrayList<>();
		List<ExtensionDispatchInfo> dispatchInfos = new ArrayList<>();
		for (int i = 0; i < idsAndTypes.length; i += 2) {
			extensions.add(new Extension(idsAndTypes[i], null, null, null, idsAndTypes[i + 1], null));
			dispatchInfos.add(new ExtensionDispatchInfo("All", "PHSP", idsAndTypes[i], null, idsAndTypes[i] + "/main.swf",
					null, null, null, null, null, null, new UI(null, null, null, null, true)));
		}
		return new Manifest(Manifest.Version.V_1_4, new UpdateSite("", 0L, ""),
				new Extensions(extensions.toArray(new Extension[0])), new Applications(), new ExtensionList(),
				new DispatchList(dispatchInfos.toArray(new ExtensionDispatchInfo[0])));
	}

	IServiceRegistry registry() {
		return (IServiceRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IServiceRegistry.class }, (proxy, method, args) -> manifest.clone());
	}

	@Test
	void trustFileListsOnlyTrustedExtensions() throws Exception {
		manifest = manifest("com.example.trusted", "Trusted", "com.example.plain", null, "com.example.other", "Other");
		// The real system properties are saved here and restored in finally, so later tests see
		// them even if activation fails.
		String osName = System.getProperty("os.name");
		String userDir = System.getProperty("user.dir");
		File work = new File(dir, "a/b/c/d");
		new File(work, "extensions").mkdirs();
		// With a Mac system name the trust file is expected under Preferences three folders above
		// the working folder, and SWF paths resolve against the working folder's extensions
		// subfolder.
		System.setProperty("os.name", "Mac OS X");
		System.setProperty("user.dir", work.getPath());
		try {
			FlashplayerTrustServiceRegistryListener listener = new FlashplayerTrustServiceRegistryListener();
			listener.bindServiceRegistry(registry());
			listener.activate(null);
		} finally {
			System.setProperty("os.name", osName);
			System.setProperty("user.dir", userDir);
		}
		File trustFile = new File(dir, "a/Preferences/Macromedia/Flash Player/#Security/FlashPlayerTrust/AdobeExtensions.cfg");
		// Only the Trusted extension is listed, with its canonical path; the extensions typed null
		// and Other are left out.
		assertEquals(List.of(new File(work, "extensions/com.example.trusted/main.swf").getCanonicalPath()),
				Files.readAllLines(trustFile.toPath()));
	}

	@Test
	void persistenceListenerSavesOnlyAChangedManifest() throws Exception {
		List<Manifest> saved = new ArrayList<>();
		IManifestPersistenceService persistence = (IManifestPersistenceService) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { IManifestPersistenceService.class }, (proxy, method, args) -> {
					if (method.getName().equals("saveManifest")) {
						saved.add((Manifest) args[0]);
					}
					// loadManifest returns the latest saved manifest, or null before any save, so
					// the listener can compare against what it stored.
					return method.getName().equals("loadManifest") && !saved.isEmpty() ? saved.get(saved.size() - 1) : null;
				});
		manifest = manifest("com.example.ext", null);
		ManifestPersistenceServiceRegistryListener listener = new ManifestPersistenceServiceRegistryListener();
		listener.bindServiceRegistry(registry());
		listener.bindManifestPersistenceService(persistence);
		listener.activate(null);
		// After activation and one change, exactly one save has happened.
		listener.manifestChanged();
		assertEquals(1, saved.size());
		// Adding an extension makes the manifest differ, so the next change saves again and the
		// saved copy equals the new manifest.
		manifest = manifest("com.example.ext", null, "com.example.new", null);
		listener.manifestChanged();
		assertEquals(2, saved.size());
		assertEquals(manifest, saved.get(1));
	}
}
