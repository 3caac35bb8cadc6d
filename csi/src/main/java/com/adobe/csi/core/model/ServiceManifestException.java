package com.adobe.csi.core.model;

/**
 * This exception is a wrapper for all checked exception thrown by the building
 * API services
 * 
 */
public class ServiceManifestException extends Exception {

	/**
	 * A fixed serialVersionUID keeps serialized forms compatible while the class stays unchanged.
	 */
	private static final long serialVersionUID = 6340486604765008464L;

	/**
	 * Constructs a new <code>ServiceManifestException</code> instance
	 */
	public ServiceManifestException() {
		super();
	}

	/**
	 * Constructs a new <code>ServiceManifestException</code> instance with the
	 * specified detail message
	 * 
	 * @param message
	 *            the detailed message
	 */
	public ServiceManifestException(final String message) {
		super(message);
	}

	/**
	 * Constructs a new <code>ServiceManifestException</code> instance with the
	 * specified detail message and cause
	 * 
	 * @param message
	 *            the detailed message
	 * @param cause
	 *            the root cause exception
	 */
	public ServiceManifestException(final String message, final Throwable cause) {
		// Keeping the cause preserves the original stack trace of the wrapped exception.
		super(message, cause);
	}

	/**
	 * Constructs a new <code>ServiceManifestException</code> instance with the
	 * specified cause
	 * 
	 * @param cause
	 *            the root cause exception
	 */
	public ServiceManifestException(Throwable cause) {
		// The detail message then defaults to the cause's toString().
		super(cause);
	}

}
