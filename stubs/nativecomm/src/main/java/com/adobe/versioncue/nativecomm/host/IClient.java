package com.adobe.versioncue.nativecomm.host;

/**
 * Stand-in for the missing NComm library: a connected client, as the host delegate is told of it.
 */
public interface IClient {
}
