package com.adobe.csi.core.model;

import java.util.Objects;

/**
 * Domain model representation of the Preference element: a default value of
 * an extension preference.
 * 
 * <pre> &lt;Preference Key="..." Type="String"&gt;value&lt;/Preference&gt; </pre>
 */
public class Preference extends ModelObject implements Visitable, Cloneable {

	/**
	 * The preference types; toString gives the XML value.
	 */
	public static enum Type {
		/**
		 * The constant name is the XML value, so renaming it changes that value.
		 */
		String
	}

	private String key;
	private Preference.Type type;
	private String value;

	/**
	 * @param key
	 *            the preference key
	 * @param type
	 *            the type, null when unknown
	 * @param value
	 *            the default value
	 * @throws IllegalArgumentException
	 *             if key is null
	 */
	public Preference(final String key, final Preference.Type type, final String value) {
		// The key is required because equals dereferences it; type and value may be null.
		if (key == null)
			throw new IllegalArgumentException("key must not be null");
		this.key = key;
		this.type = type;
		this.value = value;
	}

	@Override
	public void accept(final Visitor visitor) throws DomainModelException {
		visitor.visit(this);
	}

	@Override
	public Preference clone() {
		return new Preference(key, type, value);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Preference))
			return false;
		Preference other = (Preference) obj;
		// The type is an enum, so == suffices; value goes through Objects.equals because it may be
		// null.
		return key.equals(other.key) && type == other.type && Objects.equals(value, other.value);
	}

	public String getKey() {
		return key;
	}

	public Preference.Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, type, value);
	}

	@Override
	public String toString() {
		return "Preference={Key=" + key + ";Type=" + type + ";Value=" + value + ";}";
	}
}
