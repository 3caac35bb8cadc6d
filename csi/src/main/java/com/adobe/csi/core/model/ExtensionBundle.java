/*
 * Value object for a manifest's extension bundle, holding its id, version, local URI and remote
 * URI. Equality and hashing cover all four fields. compareTo orders by id and falls back to hash
 * codes, so bundles that share an id but differ elsewhere can coexist in sorted sets.
 */
package com.adobe.csi.core.model;

/**
 * Represents an extension bundle element of a manifest.
 *
 */
public class ExtensionBundle extends ModelObject implements Cloneable, Comparable<ExtensionBundle> {
	/**
	 * Any of these fields may be null for equals, hashCode and toString. compareTo, however, needs
	 * a non-null extensionBundleId on both sides.
	 */
	private String extensionBundleId,
				   localUri,
				   remoteUri,
				   version;
	
	@Override
	public ExtensionBundle clone() {
		// Strings are immutable, so copying the references gives an independent bundle.
		ExtensionBundle extensionBundle = new ExtensionBundle();
		extensionBundle.setExtensionBundleId(this.extensionBundleId);
		extensionBundle.setLocalUri(this.localUri);
		extensionBundle.setRemoteUri(this.remoteUri);
		extensionBundle.setVersion(this.version);
		
		return extensionBundle;
	}
	
	/**
	 * Orders by bundle id; bundles with the same id that are not equal are
	 * ordered by hash code.
	 */
	@Override
	public int compareTo(ExtensionBundle o) {
		int compare = 0;
		compare = extensionBundleId.compareTo(o.extensionBundleId);
		
		// For example, two bundles with id "a" and versions "1" and "2" are unequal, so the result
		// is -1 or 1 depending on which hash code is smaller. Fully equal bundles give 0.
		if ((0 == compare) && (!equals(o))) {
			compare = (hashCode() < o.hashCode()) ? -1 : 1;
		}
		
		return compare;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// getClass is used rather than instanceof, so a subclass instance never equals a plain
		// ExtensionBundle.
		if (getClass() != obj.getClass()) {
			return false;
		}
		ExtensionBundle other = (ExtensionBundle) obj;
		if (extensionBundleId == null) {
			if (other.extensionBundleId != null) {
				return false;
			}
		} else if (!extensionBundleId.equals(other.extensionBundleId)) {
			return false;
		}

		if (localUri == null) {
			if (other.localUri != null) {
				return false;
			}
		} else if (!localUri.equals(other.localUri)) {
			return false;
		}

		if (remoteUri == null) {
			if (other.remoteUri != null) {
				return false;
			}
		} else if (!remoteUri.equals(other.remoteUri)) {
			return false;
		}

		if (version == null) {
			if (other.version != null) {
				return false;
			}
		} else if (!version.equals(other.version)) {
			return false;
		}
		return true;
	}
	
	public String getExtensionBundleId() {
		return extensionBundleId;
	}
	
	public String getLocalUri() {
		return localUri;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines all four fields with the usual 31 multiplier, with null counting as 0,
		// consistent with equals.
		result = prime * result + ((extensionBundleId == null) ? 0 : extensionBundleId.hashCode());
		result = prime * result + ((localUri == null) ? 0 : localUri.hashCode());
		result = prime * result + ((remoteUri == null) ? 0 : remoteUri.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}
	
	public void setExtensionBundleId(String id) {
		this.extensionBundleId = id;
	}
	
	public void setLocalUri(String localUri) {
		this.localUri = localUri;
	}
	
	public void setRemoteUri(String remoteUri) {
		this.remoteUri = remoteUri;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append("ExtensionBundle={")
				.append("Id=").append(extensionBundleId)
				.append(";version=").append(version)
				.append(";remoteUri=").append(remoteUri)
				.append(";localUri=").append(localUri)
				.toString();
	}

}
