/*
 * Stores a response's build number, return code, uid and version; setters keep values as given,
 * null included, while each getter turns a null field into an empty string.
 */
package com.adobe.csi.ncomm;

public abstract class AbstractCsiResponse implements ICsiResponse {

	private String buildNumber;
	/**
	 * handle sets RC_OK after doHandle succeeds, or RC_ERROR after doHandleTechnicalError.
	 */
	private String rc;
	private String uid;
	private String version;

	@Override
	public String getBuildNumber() {
		return buildNumber != null ? buildNumber : "";
	}

	@Override
	public String getRC() {
		return rc != null ? rc : "";
	}

	@Override
	public String getUID() {
		return uid != null ? uid : "";
	}

	@Override
	public String getVersion() {
		return version != null ? version : "";
	}

	@Override
	public void setBuildNumber(final String buildNumber) {
		this.buildNumber = buildNumber;
	}

	@Override
	public void setRC(final String rc) {
		this.rc = rc;
	}

	@Override
	public void setUID(final String uid) {
		this.uid = uid;
	}

	@Override
	public void setVersion(final String version) {
		this.version = version;
	}
}
