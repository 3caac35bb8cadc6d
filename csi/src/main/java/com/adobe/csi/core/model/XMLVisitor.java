/*
 * Turns a Manifest object tree into a DOM document and writes it out as indented XML. The work is
 * a double-dispatch walk: each model object's accept calls the matching visit overload here, which
 * opens an element, sets attributes, writes text children, lets its own children accept this
 * visitor and then closes the element. The shared parent field is the insertion cursor, so every
 * open must be matched by a close in the same method or later elements nest in the wrong place.
 * Validation against an optional schema runs on the finished document before anything reaches the
 * writer.
 */
package com.adobe.csi.core.model;

import static com.adobe.csi.core.model.XMLConstants.*;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Writes a {@link Manifest} as manifest XML, the form that {@link XMLModelBuilder} reads. The
 * constructor does the whole work: it builds the document, checks it against the schema when one
 * is given, writes it and flushes the writer.
 */
class XMLVisitor implements Visitor {

	/**
	 * Created once per constructor call; every element of the output is made by this document.
	 */
	private final Document document;

	/** The element that the element of the object visited next is appended to. */
	private Node parent;

	/**
	 * Writes the manifest without checking it.
	 * 
	 * @param writer
	 *            receives the XML
	 * @param manifest
	 *            the manifest to write
	 * @throws DomainModelException
	 *             if the XML cannot be built or written
	 */
	XMLVisitor(final Writer writer, final Manifest manifest) throws DomainModelException {
		this(writer, manifest, null);
	}

	/**
	 * Writes the manifest once it is valid against the schema.
	 * 
	 * @param writer
	 *            receives the XML
	 * @param manifest
	 *            the manifest to write
	 * @param schema
	 *            the XML schema, or null to write without checking
	 * @throws DomainModelException
	 *             if the XML is not valid or cannot be built or written
	 */
	XMLVisitor(final Writer writer, final Manifest manifest, final Reader schema) throws DomainModelException {
		// The walk must finish before validation, and validation before transforming, so a
		// manifest that fails the schema writes no output; parser, schema, transform and I/O
		// failures all come out as DomainModelException with the original as cause.
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// Starting the cursor at the document makes the Manifest element the document's root.
			parent = document;
			manifest.accept(this);
			if (schema != null) {
				// Validates the finished DOM against a schema built with the W3C XML Schema
				// language.
				SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema").newSchema(new StreamSource(schema))
						.newValidator().validate(new DOMSource(document));
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			// The writer is flushed but not closed; closing it stays with the caller.
			writer.flush();
		} catch (ParserConfigurationException | SAXException | TransformerException | IOException e) {
			throw new DomainModelException(e);
		}
	}

	/**
	 * A null type or value leaves that attribute out; the type enum is written through its
	 * toString.
	 */
	@Override
	public void visit(final Action action) throws DomainModelException {
		Element element = open(XML_ELEMENT_ACTION);
		attribute(element, XML_ATTRIBUTE_TYPE, action.getType());
		attribute(element, XML_ATTRIBUTE_VALUE, action.getValue());
		close(element);
	}

	@Override
	public void visit(final UpdateSite updateSite) throws DomainModelException {
		Element element = open(XML_ELEMENT_UPDATE_SITE);
		attribute(element, XML_ATTRIBUTE_URL, updateSite.getUrl());
		// The long ttl is boxed and written as its decimal string.
		attribute(element, XML_ATTRIBUTE_TTL, updateSite.getTtl());
		attribute(element, XML_ATTRIBUTE_ETAG, updateSite.getETag());
		close(element);
	}

	@Override
	public void visit(final Application application) throws DomainModelException {
		Element element = open(XML_ELEMENT_APPLICATION);
		attribute(element, XML_ATTRIBUTE_ID, application.getApplicationId());
		// Name and versions become child elements rather than attributes, each left out when null.
		text(XML_ELEMENT_NAME, application.getName());
		text(XML_ELEMENT_MAJOR_VERSION, application.getMajorVersion());
		text(XML_ELEMENT_MINOR_VERSION, application.getMinorVersion());
		close(element);
	}

	@Override
	public void visit(final Applications applications) throws DomainModelException {
		Element element = open(XML_ELEMENT_APPLICATIONS);
		for (Application application : applications.getApplications()) {
			application.accept(this);
		}
		close(element);
	}

	@Override
	public void visit(final DispatchList dispatchList) throws DomainModelException {
		Element element = open(XML_ELEMENT_DISPATCH_LIST);
		for (ExtensionDispatchInfo extensionDispatchInfo : dispatchList.getExtensionDispatchInfos()) {
			extensionDispatchInfo.accept(this);
		}
		close(element);
	}

	@Override
	public void visit(final Extension extension) throws DomainModelException {
		Element element = open(XML_ELEMENT_EXTENSION);
		attribute(element, XML_ATTRIBUTE_ID, extension.getExtensionId());
		attribute(element, XML_ATTRIBUTE_MIN_PLUG_PLUG_VERSION, extension.getMinPlugPlugVersion());
		text(XML_ELEMENT_NAME, extension.getName());
		// Player and preferences are optional here and skipped when null, unlike the parts visited
		// in visit(Manifest).
		if (extension.getPlayer() != null) {
			extension.getPlayer().accept(this);
		}
		text(XML_ELEMENT_TYPE, extension.getType());
		if (extension.getPreferences() != null) {
			extension.getPreferences().accept(this);
		}
		close(element);
	}

	@Override
	public void visit(final ExtensionDispatchInfo extensionDispatchInfo) throws DomainModelException {
		Element element = open(XML_ELEMENT_EXTENSION_DISPATCH_INFO);
		attribute(element, XML_ATTRIBUTE_LOCALE, extensionDispatchInfo.getLocale());
		attribute(element, XML_ATTRIBUTE_HOST_ID, extensionDispatchInfo.getHostId());
		attribute(element, XML_ATTRIBUTE_EXTENSION_ID, extensionDispatchInfo.getExtensionId());
		attribute(element, XML_ATTRIBUTE_ENGINE_ID, extensionDispatchInfo.getEngineId());
		text(XML_ELEMENT_SWF_PATH, extensionDispatchInfo.getSwfPath());
		text(XML_ELEMENT_SCRIPT_PATH, extensionDispatchInfo.getScriptPath());
		// Writes at most three IconPath elements, one per non-null path, each tagged with a Type
		// attribute saying which state it is for.
		iconPath(XML_ENUM_ICON_PATH_NORMAL, extensionDispatchInfo.getIconPathNormal());
		iconPath(XML_ENUM_ICON_PATH_DISABLED, extensionDispatchInfo.getIconPathDisabled());
		iconPath(XML_ENUM_ICON_PATH_ROLL_OVER, extensionDispatchInfo.getIconPathRollOver());
		for (Menu menu : extensionDispatchInfo.getMenus()) {
			menu.accept(this);
		}
		for (Action action : extensionDispatchInfo.getActions()) {
			action.accept(this);
		}
		// The UI is visited without a null check, so each dispatch info must carry one.
		extensionDispatchInfo.getUi().accept(this);
		close(element);
	}

	@Override
	public void visit(final ExtensionList extensionList) throws DomainModelException {
		Element element = open(XML_ELEMENT_EXTENSION_LIST);
		for (Host host : extensionList.getHosts()) {
			host.accept(this);
		}
		close(element);
	}

	@Override
	public void visit(final Extensions extensions) throws DomainModelException {
		Element element = open(XML_ELEMENT_EXTENSIONS);
		for (Extension extension : extensions.getExtensions()) {
			extension.accept(this);
		}
		close(element);
	}

	@Override
	public void visit(final Host host) throws DomainModelException {
		Element element = open(XML_ELEMENT_HOST);
		attribute(element, XML_ATTRIBUTE_ID, host.getHostId());
		for (HostExtension hostExtension : host.getHostExtensions()) {
			hostExtension.accept(this);
		}
		close(element);
	}

	@Override
	public void visit(final HostExtension hostExtension) throws DomainModelException {
		// Uses the same element name as visit(Extension), but here the element sits under a Host
		// and holds only the id and a Priority child.
		Element element = open(XML_ELEMENT_EXTENSION);
		attribute(element, XML_ATTRIBUTE_ID, hostExtension.getHostExtensionId());
		// String.valueOf never yields null, so the Priority element is always written.
		text(XML_ELEMENT_PRIORITY, String.valueOf(hostExtension.getPriority()));
		close(element);
	}

	@Override
	public void visit(final InitialGeometry initialGeometry) throws DomainModelException {
		Element element = open(XML_ELEMENT_INITIAL_GEOMETRY);
		attribute(element, XML_ATTRIBUTE_WIDTH, initialGeometry.getWidth());
		attribute(element, XML_ATTRIBUTE_HEIGHT, initialGeometry.getHeight());
		attribute(element, XML_ATTRIBUTE_X, initialGeometry.getX());
		attribute(element, XML_ATTRIBUTE_Y, initialGeometry.getY());
		close(element);
	}

	@Override
	public void visit(final Manifest manifest) throws DomainModelException {
		Element element = open(XML_ELEMENT_MANIFEST);
		attribute(element, XML_ATTRIBUTE_VERSION, manifest.getVersion());
		// These five parts are visited without null checks, so a manifest must hold all of them;
		// the call order fixes the order of the child elements in the output.
		manifest.getUpdateSite().accept(this);
		manifest.getExtensions().accept(this);
		manifest.getApplications().accept(this);
		manifest.getExtensionList().accept(this);
		manifest.getDispatchList().accept(this);
		close(element);
	}

	@Override
	public void visit(final Menu menu) throws DomainModelException {
		Element element = open(XML_ELEMENT_MENU);
		attribute(element, XML_ATTRIBUTE_CUSTOM_PLACEMENT, menu.getCustomPlacement());
		// A menu writes exactly one top-level item; nesting comes from visit(MenuItem) recursing
		// into its children, so the XML depth follows the item tree.
		menu.getMenuItem().accept(this);
		close(element);
	}

	@Override
	public void visit(final MenuItem menuItem) throws DomainModelException {
		Element element = open(XML_ELEMENT_MENUITEM);
		attribute(element, XML_ATTRIBUTE_LABEL, menuItem.getLabel());
		for (MenuItem child : menuItem.getMenuItems()) {
			child.accept(this);
		}
		close(element);
	}

	@Override
	public void visit(final Player player) throws DomainModelException {
		Element element = open(XML_ELEMENT_PLAYER);
		attribute(element, XML_ATTRIBUTE_TYPE, player.getType());
		attribute(element, XML_ATTRIBUTE_VERSION, player.getVersion());
		close(element);
	}

	@Override
	public void visit(final Preference preference) throws DomainModelException {
		Element element = open(XML_ELEMENT_PREFERENCE);
		attribute(element, XML_ATTRIBUTE_KEY, preference.getKey());
		attribute(element, XML_ATTRIBUTE_TYPE, preference.getType());
		// The value is the element's own text, not a child element; a null value leaves the
		// element empty.
		if (preference.getValue() != null) {
			element.setTextContent(preference.getValue());
		}
		close(element);
	}

	@Override
	public void visit(final Preferences preferences) throws DomainModelException {
		Element element = open(XML_ELEMENT_PREFERENCES);
		for (Preference preference : preferences.getPreferences()) {
			preference.accept(this);
		}
		close(element);
	}

	@Override
	public void visit(final UI ui) throws DomainModelException {
		Element element = open(XML_ELEMENT_UI);
		// Visible is always written as one of the two constants, while Type is left out when null;
		// the element order is Type, Visible, InitialGeometry, MinSize, MaxSize.
		text(XML_ELEMENT_TYPE, ui.getType() != null ? ui.getType().toString() : null);
		text(XML_ELEMENT_VISIBLE, ui.isVisible() ? XML_ENUM_TRUE : XML_ENUM_FALSE);
		if (ui.getInitialGeometry() != null) {
			ui.getInitialGeometry().accept(this);
		}
		size(XML_ELEMENT_MIN_SIZE, ui.getMinSize());
		size(XML_ELEMENT_MAX_SIZE, ui.getMaxSize());
		close(element);
	}

	/**
	 * Appends a new element under the cursor and moves the cursor into it; e.g. inside
	 * visit(Applications) the parent becomes the Applications element, so each Application lands
	 * beneath it.
	 */
	private Element open(final String name) {
		Element element = document.createElement(name);
		parent.appendChild(element);
		parent = element;
		return element;
	}

	/**
	 * Moves the cursor back to the element's parent, which undoes the matching open even after
	 * nested opens and closes in between.
	 */
	private void close(final Element element) {
		parent = element.getParentNode();
	}

	/** Sets the attribute unless the value is null. */
	private void attribute(final Element element, final String name, final Object value) {
		// Null means absent, so no attribute is set; for instance, a null Action type writes no
		// Type attribute. Numbers and enums become text through toString.
		if (value != null) {
			element.setAttribute(name, value.toString());
		}
	}

	/** Appends an element holding the text unless the text is null. */
	private void text(final String name, final String value) {
		if (value != null) {
			Element element = open(name);
			element.setTextContent(value);
			close(element);
		}
	}

	/**
	 * Writes one IconPath element with the state in its Type attribute and the path as text, or
	 * nothing for a null path.
	 */
	private void iconPath(final String type, final String path) {
		if (path != null) {
			Element element = open(XML_ELEMENT_ICON_PATH);
			attribute(element, XML_ATTRIBUTE_TYPE, type);
			element.setTextContent(path);
			close(element);
		}
	}

	/**
	 * Size is not visitable, so it is written here; a null bound writes no element at all.
	 */
	private void size(final String name, final UI.Size size) {
		if (size != null) {
			Element element = open(name);
			attribute(element, XML_ATTRIBUTE_WIDTH, size.getWidth());
			attribute(element, XML_ATTRIBUTE_HEIGHT, size.getHeight());
			close(element);
		}
	}
}
