package com.adobe.drive.data.model.asset;

/**
 * Stand-in for the missing persistence library: an object that the persistence service stores.
 */
public interface IModelObject {
}
