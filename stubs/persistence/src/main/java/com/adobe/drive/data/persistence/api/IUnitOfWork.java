package com.adobe.drive.data.persistence.api;

import com.adobe.drive.data.model.asset.IModelObject;

/**
 * Stand-in for the missing persistence library: changes that take effect together on commit.
 */
public interface IUnitOfWork {

	void store(IModelObject object);

	void deleteObject(IModelObject object);

	void commit();

}
