package com.adobe.csi.core.model;

/**
 * Domain model representation of the Menu element
 * 
 */
public class Menu extends ModelObject
		implements Visitable, Cloneable, Comparable<Menu> {

	private String customPlacement;

	private MenuItem menuItem;

	/**
	 * Creates a <code>Menu</code> instance from the given parameters
	 * 
	 * @param menuItem
	 *            the root menu item
	 * @param customPlacement
	 *            the custom placement attribute
	 * @throws IllegalArgumentException
	 *             if the menuItem parameter is null
	 */
	public Menu(final MenuItem menuItem, final String customPlacement) {
		// The root item is required because clone() and every copy dereference it; customPlacement
		// may stay null.
		if (menuItem == null)
			throw new IllegalArgumentException("menuItem must not be null");
		this.menuItem = menuItem;
		this.customPlacement = customPlacement;
	}

	private Menu() {
		// DO Nothing
	}

	@Override
	public void accept(final Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	@Override
	public Menu clone() {
		// Deep copy: the root item is cloned, the placement string is shared as strings are
		// immutable.
		return new Menu(menuItem.clone(), customPlacement);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Menu other = (Menu) obj;
		// Equality covers placement and the whole item tree, so two menus with the same placement
		// but different items differ.
		if (customPlacement == null) {
			if (other.customPlacement != null)
				return false;
		} else if (!customPlacement.equals(other.customPlacement))
			return false;
		if (menuItem == null) {
			if (other.menuItem != null)
				return false;
		} else if (!menuItem.equals(other.menuItem))
			return false;
		return true;
	}

	/**
	 * Returns the custom placement of this <code>Menu</code>
	 * 
	 * @return the custom placement
	 */
	public String getCustomPlacement() {
		return customPlacement;
	}

	/**
	 * Gets the root menu item associated with this <code>Menu</code>
	 * 
	 * @return the root menu item
	 */
	public MenuItem getMenuItem() {
		return menuItem;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((customPlacement == null) ? 0 : customPlacement.hashCode());
		result = prime * result
				+ ((menuItem == null) ? 0 : menuItem.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("Menu={");
		buffer.append("CustonPlacement="
				+ ((customPlacement != null) ? customPlacement : ""));
		buffer.append("}");
		return buffer.toString();
	}

	/**
	 * Null placement sorts before any non-null placement, e.g. null < "a" < "b".
	 */
	@Override
	public int compareTo(Menu o) {
		int compare = 0;
		// First try to order based on custom placement
		if (customPlacement != null) {
			if (o.customPlacement != null) {
				compare = customPlacement.compareTo(o.customPlacement);
			} else {
				compare = 1;
			}
		} else if (o.customPlacement != null) {
			compare = -1;
		}

		// If customPlacement is the same, order by hash code unless equal
		if (compare == 0) {
			// Try with equals() to avoid calling hashcode()
			if (!this.equals(o)) {
				// Distinct menus whose hashes collide order by their root items.
				compare = Integer.compare(this.hashCode(), o.hashCode());
				if (compare == 0)
					compare = menuItem.compareTo(o.menuItem);
			}
		}
		return compare;
	}
}
