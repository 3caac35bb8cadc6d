package com.adobe.drive.data.persistence.api;

/**
 * Stand-in for the missing persistence library: a session; queries see what was committed.
 */
public interface ISession {

	IUnitOfWork acquireUnitOfWork();

	/**
	 * @param name <code>&lt;Type&gt;.findLatest</code> or <code>&lt;Type&gt;.findAll</code>, the type
	 *            being the simple class name of the stored objects
	 */
	IQuery getNamedQuery(String name);

	void release();

}
