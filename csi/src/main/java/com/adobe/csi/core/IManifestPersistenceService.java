/*
 * Declares loading, saving and deleting of the main manifest and of user manifests, either singly
 * or all at once.
 */
package com.adobe.csi.core;

import com.adobe.csi.core.model.Manifest;
import com.adobe.csi.core.model.UserManifest;

public interface IManifestPersistenceService {

	void deleteUserManifest(UserManifest manifest);

	Manifest loadManifest();

	UserManifest loadUserManifest();

	UserManifest[] loadUserManifests();

	void saveManifest(Manifest model);

	void saveUserManifest(UserManifest manifest);

}
