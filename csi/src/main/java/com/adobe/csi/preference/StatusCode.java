package com.adobe.csi.preference;

/**
 * Lowercase constant names are part of the values' text form.
 */
public enum StatusCode {

	/**
	 * An error has occurred.
	 */
	error,
	/**
	 * The operation completed successfully
	 */
	ok;

}
