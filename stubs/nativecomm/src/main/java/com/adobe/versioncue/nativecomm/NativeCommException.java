package com.adobe.versioncue.nativecomm;

/**
 * Stand-in for the missing NComm library: a failure of a connection or of a request.
 */
public class NativeCommException extends Exception {

	private static final long serialVersionUID = 1L;

	public NativeCommException(String message) {
		super(message);
	}
}
