package com.adobe.csi.ncomm;

/**
 * Return codes are strings, "0" for success and "1" for a general error, and are written into the
 * serialized response as text.
 */
public interface ICsiResponse {

	/**
	 * The general constant used when an error occurred while handling a CSI
	 * request.
	 */
	final String RC_ERROR = "1";

	/**
	 * The general meaning of an 'ok' return code - no error has occurred.
	 */
	final String RC_OK = "0";

	/**
	 * Returns the build number associated with this response.
	 *
	 * @return the build number of the response.
	 */
	String getBuildNumber();

	/**
	 * Returns the return code of the response.
	 *
	 * @return The rc of the response.
	 */
	String getRC();

	/**
	 * Returns the UUID associated with this response.
	 *
	 * @return the uid of the response.
	 */
	String getUID();

	/**
	 * Returns the version associated with the response.
	 *
	 * @return The version of a response.
	 */
	String getVersion();

	/**
     * Sets the build number associated with the response.
     *
     *@param buildNumber
     *      The build number of a response.
     */
	void setBuildNumber(String buildNumber);

	/**
	 * Sets the return code associated with the response.
	 *
	 * @param rc
	 *            The return code of a response.
	 */
	void setRC(String rc);

	/**
	 * Sets the UUID associated with this response.
	 *
	 * @param uid
	 *            The uid of the response.
	 */
	void setUID(String uid);

	/**
     * Sets the version associated with this response.
     *
     *@param version
     *      The version of the response.
     */
	void setVersion(String version);

}
