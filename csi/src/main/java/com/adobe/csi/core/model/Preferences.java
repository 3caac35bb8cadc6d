package com.adobe.csi.core.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Domain model representation of the Preferences element
 * 
 */
public class Preferences extends ModelObject
		implements Visitable, Cloneable {

	private Set<Preference> preferences;

	/**
	 * Creates a <code>Preferences</code> instance from the given parameters
	 * 
	 * @param preferences
	 *            the set of Preference objects associated with
	 *            <code>Preferences</code>
	 * @throws IllegalArgumentException
	 *             if preferences parameter is null or contains null values or
	 *             not contains at least one
	 */
	public Preferences(final Preference[] preferences) {
		// Only the first element is checked here; nulls in later positions are caught by
		// addPreference.
		if (preferences == null || preferences.length < 1
				|| preferences[0] == null)
			throw new IllegalArgumentException(
					"preferences must not be null and at least one preferences must be specified");
		// A HashSet removes duplicates by equals, so the stored count can be smaller than the
		// array length.
		this.preferences = new HashSet<Preference>();
		for (Preference preference : preferences)
			addPreference(preference);
	}

	private Preferences() {
		// DO Nothing
	}

	@Override
	public void accept(final Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	@Override
	public Preferences clone() {
		// Each preference is cloned, so the copy shares no Preference instances with this object.
		Preference[] preferences = new Preference[this.preferences.size()];
		int i = 0;
		for (Preference preference : this.preferences) {
			preferences[i++] = preference.clone();
		}
		// Going back through the public constructor means a clone of a valid instance passes the
		// same checks, as it always holds at least one preference.
		return new Preferences(preferences);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Preferences other = (Preferences) obj;
		if (preferences == null) {
			if (other.preferences != null)
				return false;
		} else if (!preferences.equals(other.preferences))
			return false;
		return true;
	}

	/**
	 * Gets the array of <code>Preference</code> objects associated with this
	 * <code>Preferences</code>
	 * 
	 * @return the array of <code>Preference</code> objects, or an empty array
	 *         if no preferences are associated
	 */
	public Preference[] getPreferences() {
		// The array order follows HashSet iteration and is not stable between runs.
		return preferences.toArray(new Preference[preferences.size()]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((preferences == null) ? 0 : preferences.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("Preferences={");
		// The nested label repeats the class name, giving output like
		// "Preferences={Preferences={...;};}".
		buffer.append("Preferences={");
		for (Preference pref : preferences) {
			buffer.append(pref.toString());
			buffer.append(";");
		}
		buffer.append("};}");
		return buffer.toString();
	}

	/**
	 * Adds a <code>Preference</code> to this <code>Preferences</code>
	 * 
	 * @param preference
	 *            the <code>Preference</code> to add
	 */
	private void addPreference(final Preference preference) {
		if (preference == null)
			throw new IllegalArgumentException("preference must not be null");
		// Adding an equal preference a second time has no effect.
		this.preferences.add(preference);
	}
}
