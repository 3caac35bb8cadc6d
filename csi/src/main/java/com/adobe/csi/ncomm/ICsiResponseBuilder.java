package com.adobe.csi.ncomm;

import java.io.IOException;
import java.util.Map;

/**
 * Provides a builder API for creating the response of a CSI interaction.
 */
public interface ICsiResponseBuilder {

	/**
	 * Notifies the builder that characters have been read.
	 *
	 * @param text
	 *            The characters as text read.
	 *
	 * @throws IOException
	 *             If errors occur.
	 */
	void characters(final String text) throws IOException;

	/**
	 * Instructs the builder to end the element.
	 *
	 * @param name
	 *            The name of the element to end.
	 *
	 * @throws IOException
	 *             If errors occur.
	 */
	void endElement(final String name) throws IOException;

	/**
	 * Instructs the builder to finish the response.
	 *
	 * @throws IOException
	 *             If errors occur.
	 */
	void finish() throws IOException;

	/**
	 * Returns the result as an xml string.
	 *
	 * @return The result of the builder.
	 */
	String getResult();

	/**
	 * Starts the reponse.
	 *
	 * @param response
	 *            The response to decorate with meta information such as the
	 *            version.
	 *
	 * @throws IOException
	 *             If errors occur.
	 */
	void start(final ICsiResponse response) throws IOException;

	/**
	 * Starts a new element. If parameter 'attributes' is not null, than as
	 * value pairs the attributes which should be applied on the element
	 * To add a CDATA section, the attribute name starts with "CDATA:" and the attribute value contains the data
     *
	 * @param name
	 *            The name of the element to start.
	 * @param attributes
	 *            The attributes to apply to the element.
	 *
	 * @throws IOException
	 *             If errors occur.
	 */
	void startElement(final String name, final Map<String, String> attributes)
			throws IOException;

}
