/*
 * Sorted, duplicate-free collection of ExtensionDispatchInfo objects that accepts a model visitor
 * and deep-copies on clone. Elements enter through the array constructor or
 * addExtensionDispatchInfo and leave through removeExtensionDispatchInfo.
 * getExtensionDispatchInfos exposes them as an array.
 */
package com.adobe.csi.core.model;

import java.util.Set;
import java.util.TreeSet;

public class DispatchList extends ModelObject implements Visitable, Cloneable {

	/**
	 * Because this is a TreeSet, ordering and duplicate detection use ExtensionDispatchInfo's
	 * compareTo rather than equals.
	 */
	private final Set<ExtensionDispatchInfo> extensionDispatchInfos = new TreeSet<ExtensionDispatchInfo>();

	public DispatchList() {
		this(null);
	}

	/**
	 * Null entries are skipped here, whereas passing null to addExtensionDispatchInfo throws
	 * IllegalArgumentException.
	 */
	public DispatchList(ExtensionDispatchInfo[] extensionDispatchInfos) {
		if (extensionDispatchInfos != null) {
			for (ExtensionDispatchInfo extensionDispatchInfo : extensionDispatchInfos) {
				if (extensionDispatchInfo != null) {
					addExtensionDispatchInfo(extensionDispatchInfo);
				}
			}
		}
	}

	@Override
	public void accept(Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	public void addExtensionDispatchInfo(
			ExtensionDispatchInfo extensionDispatchInfo) {
		if (extensionDispatchInfo == null) {
			throw new IllegalArgumentException(
					"extensionDispatchInfo must not be null");
		}
		extensionDispatchInfos.add(extensionDispatchInfo);
	}

	@Override
	public DispatchList clone() {
		ExtensionDispatchInfo[] extensionDispatchInfos = new ExtensionDispatchInfo[this.extensionDispatchInfos
				.size()];
		int i = 0;
		for (ExtensionDispatchInfo extensionDispatchInfo : this.extensionDispatchInfos) {
			// Elements are cloned one by one and built into a new set, so the copy shares no
			// element objects with this list.
			extensionDispatchInfos[i++] = extensionDispatchInfo.clone();
		}
		return new DispatchList(extensionDispatchInfos);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Using instanceof lets a subclass instance compare equal when its set holds equal
		// elements.
		if (!(obj instanceof DispatchList)) {
			return false;
		}
		DispatchList other = (DispatchList) obj;
		if (extensionDispatchInfos == null) {
			if (other.extensionDispatchInfos != null) {
				return false;
			}
		} else if (!extensionDispatchInfos.equals(other.extensionDispatchInfos)) {
			return false;
		}
		return true;
	}

	public ExtensionDispatchInfo[] getExtensionDispatchInfos() {
		return extensionDispatchInfos
				.toArray(new ExtensionDispatchInfo[extensionDispatchInfos.size()]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((extensionDispatchInfos == null) ? 0 : extensionDispatchInfos.hashCode());
		return result;
	}

	public void removeExtensionDispatchInfo(
			ExtensionDispatchInfo extensionDispatchInfo) {
		if (extensionDispatchInfo == null) {
			throw new IllegalArgumentException(
					"extensionDispatchInfo must not be null");
		}
		// Removal finds the element through compareTo, so any held element that compares as 0
		// against the argument is the one removed.
		extensionDispatchInfos.remove(extensionDispatchInfo);
	}

	@Override
	public String toString() {
		// For two elements a and b this produces DispatchList={ExtensionDispatchInfo={a;b;},}.
		StringBuilder buffer = new StringBuilder();
		buffer.append("DispatchList={");
		buffer.append("ExtensionDispatchInfo={");
		for (ExtensionDispatchInfo extensionDispatchInfo : extensionDispatchInfos) {
			buffer.append(extensionDispatchInfo);
			buffer.append(";");
		}
		buffer.append("},}");
		return buffer.toString();
	}

}
