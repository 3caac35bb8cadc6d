package com.adobe.csi.core.model;

import java.util.Objects;

/**
 * Domain model representation of the Action element of a dispatch info.
 * 
 * <pre> &lt;Action Type="..." Value="..."/&gt; </pre>
 */
public class Action extends ModelObject implements Visitable, Cloneable, Comparable<Action> {

	/**
	 * The action types; toString gives the XML value.
	 */
	public static enum Type {
		UnloadExtension
	}

	private Action.Type type;
	private String value;

	/**
	 * @param type
	 *            the action type, null when unknown
	 * @param value
	 *            the action value
	 */
	public Action(final Action.Type type, final String value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public void accept(final Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	@Override
	public Action clone() {
		return new Action(type, value);
	}

	@Override
	public int compareTo(final Action o) {
		// String.valueOf turns a null value into "null", so a null value sorts as that text.
		int compare = String.valueOf(value).compareTo(String.valueOf(o.value));
		// Same value but a different type is ordered by hash code, so a sorted set keeps both
		// actions.
		if ((compare == 0) && (!this.equals(o))) {
			compare = (this.hashCode() < o.hashCode()) ? -1 : 1;
		}
		return compare;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Action))
			return false;
		Action other = (Action) obj;
		return type == other.type && Objects.equals(value, other.value);
	}

	public Action.Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value);
	}

	@Override
	public String toString() {
		return "Action={Type=" + type + ";Value=" + value + ";}";
	}
}
