/*
 * Sorted, duplicate-free collection of Application model objects that takes part in the model's
 * visitor traversal and can be deep-copied.
 */
package com.adobe.csi.core.model;

import java.util.Set;
import java.util.TreeSet;

public class Applications extends ModelObject implements Visitable, Cloneable {

	/**
	 * Because this is a TreeSet, order and duplicate detection come from Application's compareTo.
	 * An element that compares equal to one already held is not added.
	 */
	private final Set<Application> applications = new TreeSet<Application>();

	public Applications() {
		this(null);
	}

	/**
	 * Null array entries are skipped here, while addApplication rejects a null with
	 * IllegalArgumentException.
	 */
	public Applications(Application[] applications) {
		if (applications != null) {
			for (Application application : applications) {
				if (application != null) {
					addApplication(application);
				}
			}
		}
	}

	@Override
	public void accept(Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	public void addApplication(Application application) {
		if (application == null) {
			throw new IllegalArgumentException("application must not be null");
		}
		applications.add(application);
	}

	@Override
	public Applications clone() {
		// Each element is cloned, so the copy shares no Application objects with this one.
		Application[] applications = new Application[this.applications.size()];
		int i = 0;
		for (Application application : this.applications) {
			applications[i++] = application.clone();
		}
		return new Applications(applications);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Applications)) {
			return false;
		}
		Applications other = (Applications) obj;
		if (applications == null) {
			if (other.applications != null) {
				return false;
			}
		} else if (!applications.equals(other.applications)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a new array in sorted order; changing the array does not change the set.
	 */
	public Application[] getApplications() {
		return applications.toArray(new Application[applications.size()]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends only on the set's contents, which matches what equals compares.
		result = prime * result + ((applications == null) ? 0 : applications.hashCode());
		return result;
	}

	public void removeApplication(Application application) {
		if (application == null) {
			throw new IllegalArgumentException("application must not be null");
		}
		applications.remove(application);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("Applications={");
		for (Application application : applications) {
			buffer.append(application);
			buffer.append(";");
		}
		buffer.append("}");
		return buffer.toString();
	}
	
}
