package com.adobe.versioncue.nativecomm.host;

/**
 * Stand-in for the missing NComm library: creates hosts.
 */
public final class HostFactory {

	private HostFactory() {
	}

	public static INCommHost createHost(IHostDelegate delegate) {
		return new Host(delegate);
	}
}
