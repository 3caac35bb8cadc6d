package com.adobe.drive.data.persistence.api;

/**
 * Stand-in for the missing persistence library: the service that opens sessions.
 */
public interface IPersistenceService {

	ISession createSession();

}
