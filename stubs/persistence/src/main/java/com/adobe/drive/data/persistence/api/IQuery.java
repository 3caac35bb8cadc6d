package com.adobe.drive.data.persistence.api;

import com.adobe.drive.data.model.asset.IModelObject;

import java.util.List;

/**
 * Stand-in for the missing persistence library: a named query.
 */
public interface IQuery {

	/** @return the single result, or null */
	IModelObject get();

	List<IModelObject> list();

}
