package com.adobe.csi.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A token an authentication provider hands out: its type, which is the
 * element name it is written under in replies, and its attributes.
 */
public class AuthenticationToken {

	private static final String TYPE_COOKIE = "cookie";

	private final String type;

	/**
	 * Keeps attributes in insertion order; adding an existing key replaces its value but keeps its
	 * position.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	private AuthenticationToken(String type) {
		this.type = type;
	}

	/**
	 * @return a new cookie token without attributes
	 */
	public static AuthenticationToken createCookie() {
		return new AuthenticationToken(TYPE_COOKIE);
	}

	public void addAttribute(String key, String value) {
		attributes.put(key, value);
	}

	/**
	 * Returns the live map, so changes through it change this token.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	public String getType() {
		return type;
	}
}
