/*
 * Shared base class of the model types, exposing an integer id.
 */
package com.adobe.csi.core.model;

import com.adobe.drive.data.model.asset.IModelObject;

public abstract class ModelObject implements IModelObject {

	private int id;
	
	public int getId() {
		return id;
	}

}
