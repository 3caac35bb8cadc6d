package com.adobe.csi.ncomm;

/**
 * Represents a factory interface capable of returning an instance of an
 * ICsiResponseBuilder. Users use this service to retrieve an instance of
 * ICsiResponseBuilder using which they can construct a CSI response object tree
 * in memory.
 */
public interface ICsiResponseBuilderFactory {

	/**
	 * Returns an instance of an ICsiResponseBuilder used to create the response
	 * of a CSI interaction.
	 *
	 * @return An instance of ICsiResponseBuilder that the client can use to
	 *         create a response DOM in memory.
	 */
	ICsiResponseBuilder getNewInstance();

}
