/*
 * Checked exception that the preference service methods declare. Its four constructors pass any
 * message and cause straight to Exception.
 */
package com.adobe.csi.preference;

/**
 * Preference Exception
 */
public class PreferenceServiceException extends Exception {

	/**
	 * Fixed value, so serialized instances stay compatible between builds.
	 */
	private static final long serialVersionUID = 5373583680631757003L;

	public PreferenceServiceException() {
		super();
	}

	public PreferenceServiceException(String s) {
		super(s);
	}

	public PreferenceServiceException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public PreferenceServiceException(Throwable throwable) {
		super(throwable);
	}

}
