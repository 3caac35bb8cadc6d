package com.adobe.csi.core.model;

/**
 * Thrown by the domain model classes, the model builder and the visitors when
 * a model cannot be read, written or validated.
 * 
 */
public class DomainModelException extends Exception {

	private static final long serialVersionUID = 3482957114530632113L;

	/**
	 * Constructs a new <code>DomainModelException</code> instance with the
	 * specified cause
	 * 
	 * @param cause
	 *            the root cause exception
	 */
	public DomainModelException(final Throwable cause) {
		// Only a cause is kept; Throwable then uses the cause's toString as its message, or null
		// for a null cause.
		super(cause);
	}

}
