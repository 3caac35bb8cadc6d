package com.adobe.versioncue.nativecomm.host;

import com.adobe.versioncue.nativecomm.NativeCommException;

/**
 * Stand-in for the missing NComm library: what the host calls back.
 */
public interface IHostDelegate {

	String identifier();

	void execute(INCommHost host, IRequest request) throws NativeCommException;

	void clientConnected(INCommHost host, IClient client);

	void clientDisconnected(INCommHost host, IClient client);

	void ncommError(INCommHost host, Throwable e);
}
