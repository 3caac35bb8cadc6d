package com.adobe.versioncue.nativecomm.host;

import com.adobe.versioncue.nativecomm.msg.NCMap;

/**
 * Stand-in for the missing NComm library: one request of a client; the results, or the failure,
 * are sent back once the delegate has executed it.
 */
public interface IRequest {

	String call();

	NCMap params();

	NCMap results();

	void fail(String code, String message);
}
