package com.adobe.csi.core.model;

/**
 * Interface to be implemented by a model object that can be visited via a
 * {@link Visitor}.
 * 
 */
public interface Visitable {

	/**
	 * Accepts an instance of a {@link Visitor} for this Visitable object
	 * 
	 * @param visitor
	 *            the visitor to accept
	 * @throws DomainModelException
	 *             thrown if any internal error occurs
	 */
	public void accept(Visitor visitor) throws DomainModelException;
}
