/*
 * Holds a set of extension bundles together with an eTag string and two long values, received and
 * ttl. The bundles sit in a TreeSet, so each ExtensionBundle must be comparable for add to work.
 * clone gives a copy with its own set of cloned bundles. equals and hashCode compare all four
 * fields.
 */
package com.adobe.csi.core.model;

import java.util.Set;
import java.util.TreeSet;

public class UserManifest extends ModelObject implements Cloneable{
	
	private Set<ExtensionBundle> extensionBundles;
	private String eTag;
	private long received;
	private long ttl;
	
	public UserManifest(){
			// The TreeSet keeps bundles in their natural order and drops any bundle that compares
			// equal to one it already holds.
			extensionBundles = new TreeSet<ExtensionBundle>();
	}
	
	@Override
	public UserManifest clone() {
		// Scalar fields are copied as they are, and the fresh set is filled with a clone of each
		// bundle, so changes to the copy's set leave this instance's set unchanged.
		UserManifest userManifest = new UserManifest();
		userManifest.setReceived(received);
		userManifest.setTtl(ttl);
		userManifest.setEtag(eTag);
		for (ExtensionBundle extensionBundle : extensionBundles) {
			userManifest.getExtensionBundles().add(extensionBundle.clone());
		}
		return userManifest;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserManifest other = (UserManifest) obj;
		if (eTag == null) {
			if (other.eTag != null)
				return false;
		} else if (!eTag.equals(other.eTag))
			return false;
		if (extensionBundles == null) {
			if (other.extensionBundles != null)
				return false;
		} else if (!extensionBundles.equals(other.extensionBundles))
			return false;
		if (received != other.received)
			return false;
		if (ttl != other.ttl)
			return false;
		return true;
	}
	/**
	 * @return the eTag
	 */
	public String getEtag() {
		return eTag;
	}
	/**
	 * @return the extensionBundles
	 */
	public Set<ExtensionBundle> getExtensionBundles() {
		// Returns the live set itself, which clone relies on to add bundle copies to the new
		// instance.
		return extensionBundles;
	}
	/**
	 * @return the received
	 */
	public long getReceived() {
		return received;
	}
	/**
	 * @return the ttl
	 */
	public long getTtl() {
		return ttl;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((eTag == null) ? 0 : eTag.hashCode());
		result = prime
				* result
				+ ((extensionBundles == null) ? 0 : extensionBundles.hashCode());
		// Folds the 64-bit value into an int by XOR of its high and low halves; for example
		// received = 2^32 + 1 gives 1 ^ 1 = 0.
		result = prime * result + (int) (received ^ (received >>> 32));
		result = prime * result + (int) (ttl ^ (ttl >>> 32));
		return result;
	}
	/**
	 * @param eTag the eTag to set
	 */
	public void setEtag(String eTag) {
		this.eTag = eTag;
	}
	/**
	 * @param extensionBundles the extensionBundles to set
	 */
	public void setExtensionBundles(Set<ExtensionBundle> extensionBundles) {
		// Stores the given set itself rather than a copy, so later changes the caller makes to it
		// show in this manifest.
		this.extensionBundles = extensionBundles;
	}
	/**
	 * @param received the received to set
	 */
	public void setReceived(long received) {
		this.received = received;
	}
	/**
	 * @param ttl the ttl to set
	 */
	public void setTtl(long ttl) {
		this.ttl = ttl;
	}

	
}
