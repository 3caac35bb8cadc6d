package com.adobe.csi.ncomm;

/**
 * Values in a request may stay null; the getters do not substitute defaults.
 */
public interface ICsiRequest {

	/**
	 * Returns the extension id associated with the request.
	 *
	 * @return The extension id or null.
	 */
	String getExtensionId();

	/**
	 * Returns the locale associated with the request.
	 *
	 * @return The locale or null.
	 */
	String getLocale();

	/**
	 * Returns the UUID associated with this request.
	 *
	 * @return the uid of the request or null.
	 */
	String getUID();

	/**
	 * Sets the extension id for the request.
	 *
	 * @param extensionId
	 *            The extension id to set.
	 */
	void setExtensionId(final String extensionId);

	/**
	 * Sets the locale to associate with the request.
	 *
	 * @param locale
	 *            The locale to set.
	 */
	void setLocale(String locale);

	/**
	 * Sets the UUID associated with this request.
	 *
	 * @param uid
	 *            The uid to set.
	 */
	void setUID(String uid);

}
