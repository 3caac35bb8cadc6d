package com.adobe.csi.core.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Reader;
import java.io.StringWriter;

/**
 * This class provides a unique high level access to the model
 * 
 */
public class ServiceModelFacade {

	/**
	 * Adds an extension manifest (host or player extensions) to a manifest xml
	 * 
	 * @param extensionManifest
	 * @param schemaExtensionManifest
	 * @param manifest
	 * @param relativePathSegment
	 * @throws ServiceManifestException
	 */
	public static void addExtensionManifest(final Reader extensionManifest,
			final Reader schemaExtensionManifest, final Manifest manifest,
			final String relativePathSegment) throws ServiceManifestException {
		// A new builder is made for each call, so calls share no builder state.
		try {
			XMLModelBuilder modelBuilder = new XMLModelBuilder();
			modelBuilder.addExtensionManifest(extensionManifest,
					schemaExtensionManifest, manifest, relativePathSegment);
		} catch (DomainModelException e) {
			// DomainModelException is wrapped so callers only have to handle the one checked type
			// of this facade.
			throw new ServiceManifestException(e);
		}
	}

	/**
	 * create a manifest xml
	 * 
	 * @param manifest
	 * @param schemaManifest
	 * @return manifest as String
	 * @throws ServiceManifestException
	 */
	public static String createManifestXML(final Manifest manifest,
			final Reader schemaManifest) throws ServiceManifestException {
		// The XMLVisitor constructor does the writing; no separate write call follows.
		String manifestXML = null;
		StringWriter stringWriter = new StringWriter();
		// Output goes through a BufferedWriter, so the text reaches the StringWriter only once
		// that writer has been flushed.
		BufferedWriter bufferedWriter = new BufferedWriter(stringWriter);

		try {
			// With a schema reader it is buffered and passed on; without one the plain constructor
			// is used.
			if (schemaManifest != null) {
				new XMLVisitor(bufferedWriter, manifest,
						new BufferedReader(schemaManifest));
			} else {
				new XMLVisitor(bufferedWriter, manifest);
			}
			// Read straight after the visitor returns, so this holds only what was flushed by
			// then.
			manifestXML = stringWriter.toString();
		} catch (DomainModelException e) {
			throw new ServiceManifestException(e);
		}
		return manifestXML;
	}

	/**
	 * Remove an extension manifest (host or player extensions) from a manifest
	 * xml
	 * 
	 * @param extensionManifest
	 * @param schemaExtensionManifest
	 * @param manifest
	 * @param relativePathSegment
	 * @throws ServiceManifestException
	 */
	public static void removeExtensionManifest(Reader extensionManifest,
			Reader schemaExtensionManifest, Manifest manifest,
			String relativePathSegment) throws ServiceManifestException {
		// Mirrors addExtensionManifest, with the same arguments and the same exception wrapping.
		try {
			XMLModelBuilder modelBuilder = new XMLModelBuilder();
			modelBuilder.removeExtensionManifest(extensionManifest,
					schemaExtensionManifest, manifest, relativePathSegment);
		} catch (DomainModelException e) {
			throw new ServiceManifestException(e);
		}

	}

	/**
	 * Private constructor to not allow instantiation
	 */
	private ServiceModelFacade() {
		// DO Nothing
	}
}
