package com.adobe.csi.core.model;

import java.util.Set;
import java.util.TreeSet;

/**
 * Domain model representation of the MenuItem element
 * 
 */
public class MenuItem extends ModelObject
		implements Visitable, Cloneable, Comparable<MenuItem> {

	private String label;

	/**
	 * Children are kept in a TreeSet, so they are ordered by compareTo and items that compare
	 * equal are stored once.
	 */
	private Set<MenuItem> menuItems;

	/**
	 * Constructs a <code>MenuItem</code> instance with the given label and no
	 * menuItems
	 * 
	 * @param label
	 *            the main label of this <code>MenuItem</code>
	 * @throws IllegalArgumentException
	 *             if label parameter is null or empty
	 */
	public MenuItem(final String label) {
		this(label, null);
	}

	/**
	 * Creates a <code>MenuItem</code> instance from the given parameters
	 * 
	 * @param label
	 *            the main label of this <code>MenuItem</code>
	 * @param menuItems
	 *            the set of <code>MenuItem</code> objects which are the
	 *            children of this <code>MenuItem</code> in the menu hierarchy
	 * @throws IllegalArgumentException
	 *             if label parameter is null or empty
	 */
	public MenuItem(final String label, final MenuItem[] menuItems) {
		// An empty label is rejected as well as null, because compareTo relies on a non-null
		// label.
		if (label == null || label.length() < 1)
			throw new IllegalArgumentException(
					"label must not be null and at least one char");
		this.label = label;
		// The set is always created, so getMenuItems() returns an empty array rather than null
		// when no children are given.
		this.menuItems = new TreeSet<MenuItem>();
		if (menuItems != null) {
			for (MenuItem menuItem : menuItems) {
				// Null entries in the array are skipped silently instead of failing.
				if (menuItem != null) {
					this.menuItems.add(menuItem);
				}
			}
		}
	}

	private MenuItem() {
		// DO Nothing
	}

	@Override
	public void accept(final Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	@Override
	public MenuItem clone() {
		// Children are passed on as they are, not cloned, so the copy shares child instances with
		// this item.
		return new MenuItem(label,
				menuItems.toArray(new MenuItem[menuItems.size()]));
	}

	@Override
	public int compareTo(MenuItem o) {
		int compare = 0;
		// First test label
		compare = label.compareTo(o.label);

		if (compare == 0) {
			// Try with equals() to avoid calling hashcode()
			if (!this.equals(o)) {
				// Equal labels with different children fall back to hash order, then to their
				// text when the hashes collide.
				compare = Integer.compare(this.hashCode(), o.hashCode());
				if (compare == 0)
					compare = toString().compareTo(o.toString());
			}
		}
		return compare;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MenuItem other = (MenuItem) obj;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (menuItems == null) {
			if (other.menuItems != null)
				return false;
		} else if (!menuItems.equals(other.menuItems))
			return false;
		return true;
	}

	/**
	 * Returns the label of this <code>MenuItem</code>
	 * 
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Gets the array of sub menu items associated with this
	 * <code>MenuItem</code>
	 * 
	 * @return the array of sub menu items or an empty array
	 */
	public MenuItem[] getMenuItems() {
		// A new array is returned each time, so changing it does not alter this item's children.
		return menuItems.toArray(new MenuItem[menuItems.size()]);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result
				+ ((menuItems == null) ? 0 : menuItems.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("MenuItem={");
		buffer.append("Label=" + label + ";");
		buffer.append("MenuItems={");
		for (MenuItem item : menuItems) {
			buffer.append(item.toString());
			buffer.append(";");
		}
		buffer.append("};}");
		return buffer.toString();
	}
}
