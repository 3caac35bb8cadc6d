/*
 * Stores a request's extension id, locale and uid in plain mutable fields; each getter returns
 * what its setter last stored, so null comes back until a setter runs.
 */
package com.adobe.csi.ncomm;

/**
 * Custom implementation of a CSI Request.
 */
public abstract class AbstractCsiRequest implements ICsiRequest {

	/**
	 * handle sets this right after deserializeRequest, replacing any value read from the request
	 * text.
	 */
	private String extensionId;
	private String locale;
	private String uid;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtensionId() {
		return extensionId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLocale() {
		return locale;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUID() {
		return uid;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setExtensionId(final String extensionId) {
		this.extensionId = extensionId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLocale(final String locale) {
		this.locale = locale;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUID(final String uid) {
		this.uid = uid;
	}

}
