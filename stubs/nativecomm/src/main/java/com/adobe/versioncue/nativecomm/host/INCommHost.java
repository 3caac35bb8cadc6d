package com.adobe.versioncue.nativecomm.host;

import com.adobe.versioncue.nativecomm.NativeCommException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the missing NComm library: serves the requests of connected clients.
 */
public interface INCommHost {

	/** Serves a new client connection on a thread of its own. */
	void addConnection(InputStream in, OutputStream out) throws NativeCommException;

	int activeClients();

	/** Closes every connection; no new one is taken. */
	void dispose();
}
