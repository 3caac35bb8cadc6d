/*
 * Parses an extension manifest XML document into model objects and either adds them to, or removes
 * them from, a caller-supplied Manifest. Both public entry points first store a normalized
 * relative path segment in a field. They then parse the reader with external entities and external
 * DTD loading turned off, optionally validate the root element against a schema, and walk the
 * root's direct children. The private handle methods build value objects from attributes and child
 * elements, and they call each other from the outer sections down to leaves such as menu items and
 * preferences. The relative path field is read while dispatch info paths are built, so it must be
 * set before any section is handled.
 */
package com.adobe.csi.core.model;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builder to create an {@link Manifest} manifest object from a
 * <code>ExtensionManifest.xml</code> file.
 */
class XMLModelBuilder {

	/**
	 * Normalized prefix placed in front of every SWF, script and icon path read from a dispatch
	 * info; never null once setRelativePathSegment has run. Each public call overwrites it, so one
	 * instance holds only the segment of its most recent call.
	 */
	private String relativePathSegment;
	
	/**
	 * Extracts extensions, extension list and dispatch list entries out of an extension xml separately.
	 * <code>extensionManifest</code>(<code>ExtensionManifest.xml</code>)
	 * 
	 * @param extensionManifest
	 *            an {@link Reader} from the <code>ExtensionManifest.xml</code>
	 *            file
	 * @param schemaExtensionManifest
	 *            an {@link Reader} from a XML schema file to verify the
	 *            extension manifest XML
	 * @param manifest
	 *            the manifest configuration, to which the manifest values are added
	 * @param relativePathSegment 
	 * 			  the relative path segment under which all file paths are relative to
	 * @throws DomainModelException
	 *             exception occurred while adding the manifest to the
	 *             configuration
	 */
	void addExtensionManifest(Reader extensionManifest,
			Reader schemaExtensionManifest, Manifest manifest, String relativePathSegment)
			throws DomainModelException {
		// Must run before parsing the sections: handleExtensionDispatchInfo reads the field
		// through prependRelativePathSegment, and a stale or unset segment would be prepended
		// otherwise.
		setRelativePathSegment(relativePathSegment);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws ParserConfigurationException if the underlying parser does not
			// recognise one of these feature names, so a parser without the Apache feature fails
			// here rather than parsing with DTD loading enabled.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The factory is not set namespace-aware, so getNodeName later returns the literal tag
			// name, prefix included; the section and child matching below compares these names as
			// exact strings.
			Document document = builder.parse(new InputSource(extensionManifest));

			// verify document against schema if one was passed
			if (schemaExtensionManifest != null) {
				// Validation runs on the already parsed DOM and before the manifest is touched, so
				// a document that fails the schema throws SAXException and leaves the manifest
				// unchanged. A null schema reader skips this check entirely.
				SchemaFactory schemaFactory = SchemaFactory
						.newInstance("http://www.w3.org/2001/XMLSchema");
				Schema schema = schemaFactory
						.newSchema(new StreamSource(schemaExtensionManifest));
				Validator validator = schema.newValidator();
				validator.validate(new DOMSource(document.getDocumentElement()));
			}
			
			//now handle
			Node extensionManifestNode = document.getDocumentElement();
			NodeList nodeList = extensionManifestNode.getChildNodes();
			// Only direct children of the root are examined; whitespace text nodes report names
			// like "#text" and fall through every branch, as do unrecognised elements. A section
			// that appears twice is handled twice, and sections are applied in document order.
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeName().equals("Extensions")) {
					// The whole section is converted first, so an exception inside
					// handleExtensions (for example a missing Id attribute) aborts before any
					// extension from that section is added, though sections handled earlier stay
					// applied.
					Extensions extensions = handleExtensions(node);
					for (Extension extension : extensions.getExtensions()) {
						manifest.getExtensions().addExtension(extension);
					}
				} else if (node.getNodeName().equals("ExtensionList")) {
					ExtensionList extensionList = handleExtensionList(node);
					for (Host host : extensionList.getHosts()) {
						// Hosts are passed to mergeHost, unlike extensions and dispatch infos
						// which go through plain add calls.
						manifest.getExtensionList().mergeHost(host);
					}
				} else if (node.getNodeName().equals("DispatchList")) {
					DispatchList dispatchList = handleDispatchList(node);
					for (ExtensionDispatchInfo extensionDispatchInfo : dispatchList
							.getExtensionDispatchInfos()) {
						manifest.getDispatchList().addExtensionDispatchInfo(extensionDispatchInfo);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			throw new DomainModelException(e);
		} catch (SAXException e) {
			throw new DomainModelException(e);
		} catch (IOException e) {
			throw new DomainModelException(e);
		} catch (Exception e) {
			throw new DomainModelException(e);
		}
	}

	/**
	 * Removes the extension manifest configuration from a manifest configuration
	 * object. <code>extensionManifest</code> should be the same
	 * (<code>ExtensionManifest.xml</code>) file as used to add.
	 * 
	 * @param extensionManifest
	 *            an {@link Reader} from the <code>ExtensionManifest.xml</code>
	 *            file
	 * @param schemaExtensionManifest
	 *            an {@link Reader} from a XML schema file to verify the
	 *            extension manifest XML
	 * @param manifest
	 *            the manifest configuration, from which the manifest values are remove
	 * @param relativePathSegment 
	 * 			the relative path segment under which all file paths are relative to
	 * 
	 * @throws DomainModelException
	 *             exception occurred while removing the manifest from the
	 *             configuration
	 */
	void removeExtensionManifest(Reader extensionManifest,
			Reader schemaExtensionManifest, Manifest manifest, String relativePathSegment)
			throws DomainModelException {
		// Same parsing, hardening and validation steps as addExtensionManifest; only the way each
		// section is applied to the manifest differs.
		setRelativePathSegment(relativePathSegment);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(extensionManifest));

			// verify document against schema if one was passed
			if (schemaExtensionManifest != null) {
				SchemaFactory schemaFactory = SchemaFactory
						.newInstance("http://www.w3.org/2001/XMLSchema");
				Schema schema = schemaFactory
						.newSchema(new StreamSource(schemaExtensionManifest));
				Validator validator = schema.newValidator();
				validator.validate(new DOMSource(document.getDocumentElement()));
			}

			//now handle
			Node extensionManifestNode = document.getDocumentElement();
			NodeList nodeList = extensionManifestNode.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				if (node.getNodeName().equals("Extensions")) {
					Extensions extensions = handleExtensions(node);
					for (Extension extension : extensions.getExtensions()) {
						// Extensions are removed by passing freshly built objects, so removal
						// depends on how removeExtension matches them against the stored ones.
						manifest.getExtensions().removeExtension(extension);
					}
				} else if (node.getNodeName().equals("ExtensionList")) {
					// Hosts from the file are never removed as a whole; only their listed
					// extensions are removed from manifest hosts with the same id, and a manifest
					// host is dropped once its extension array is empty.
					ExtensionList extensionList = handleExtensionList(node);
					//just remove host extensions
					//remove hosts which are empty
					for (Host host : extensionList.getHosts()) {
						for (HostExtension hostExtension : host.getHostExtensions()) {
							for (Host manifestHost : manifest.getExtensionList().getHosts()) {
								if (manifestHost.getHostId().equals(host.getHostId())) {
									manifestHost.removeHostExtension(hostExtension);
									// Checked after every single removal, so a host whose last
									// extension goes away is removed on that same pass; for
									// example a manifest host holding only "a" loses both "a" and
									// itself when the file lists "a" under that host id.
									if (manifestHost.getHostExtensions().length == 0) {
										manifest.getExtensionList().removeHost(manifestHost);
									}
								}
							}
						}
					}
				} else if (node.getNodeName().equals("DispatchList")) {
					// Dispatch infos are rebuilt with the current relative path segment prepended
					// to their paths, so removal works only when the same segment is passed as was
					// used when adding.
					DispatchList dispatchList = handleDispatchList(node);
					for (ExtensionDispatchInfo extensionDispatchInfo : dispatchList
							.getExtensionDispatchInfos()) {
						manifest.getDispatchList().removeExtensionDispatchInfo(extensionDispatchInfo);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			throw new DomainModelException(e);
		} catch (SAXException e) {
			throw new DomainModelException(e);
		} catch (IOException e) {
			throw new DomainModelException(e);
		} catch (Exception e) {
			throw new DomainModelException(e);
		}
	}
	
	/**
	 * Null passes through as null; otherwise surrounding whitespace is stripped. An element's
	 * getTextContent concatenates all descendant text, so elements handled here are expected to
	 * hold plain text.
	 */
	private String getTrimmedTextContent(String textContent) {
		return textContent != null ? textContent.trim() : null;
	}

	private Action handleAction(Node actionNode) {
		assert actionNode != null : "actionNode is null";
		assert actionNode.getNodeName().equals("Action") : "actionNode name wrong: "
				+ actionNode.getNodeName();
		Action action = null;

		// Type and Value are required attributes: getNamedItem returns null when one is absent and
		// the chained getNodeValue then throws.
		String typeStr = actionNode.getAttributes().getNamedItem("Type")
				.getNodeValue();
		// Only a Type string equal to UnloadExtension's toString value is recognised; any other
		// string yields a null type rather than an error.
		Action.Type type = typeStr.equals(Action.Type.UnloadExtension.toString()) ? Action.Type.UnloadExtension
				: null;
		String value = actionNode.getAttributes().getNamedItem("Value")
				.getNodeValue();

		action = new Action(type, value);

		return action;
	}

	private Application handleApplication(Node applicationNode) {
		assert applicationNode != null : "applicationNode is null";
		assert applicationNode.getNodeName().equals("Application") : "applicationNode name wrong: "
				+ applicationNode.getNodeName();
		Application application = null;

		// Id is required; Name, MajorVersion and MinorVersion children are optional and stay null
		// when absent, and a repeated child overwrites the earlier value.
		String id = applicationNode.getAttributes().getNamedItem("Id")
				.getNodeValue();
		String name = null;
		String majorVersion = null;
		String minorVersion = null;

		NodeList nodeList = applicationNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Name")) {
				name = getTrimmedTextContent(node.getTextContent());
			} else if (node.getNodeName().equals("MajorVersion")) {
				majorVersion = getTrimmedTextContent(node.getTextContent());
			} else if (node.getNodeName().equals("MinorVersion")) {
				minorVersion = getTrimmedTextContent(node.getTextContent());
			}
		}
		application = new Application(id, name, majorVersion, minorVersion);

		return application;
	}

	private Applications handleApplications(Node applicationsNode) {
		assert applicationsNode != null : "applicationNode is null";
		assert applicationsNode.getNodeName().equals("Applications") : "applicationNode name wrong: "
				+ applicationsNode.getNodeName();
		Applications applications = null;

		// Applications are collected in document order and added only after all children are
		// parsed, so a parse failure adds nothing to the result.
		List<Application> applicationList = new LinkedList<Application>();

		NodeList nodeList = applicationsNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Application")) {
				Application application = handleApplication(node);
				applicationList.add(application);
			}
		}

		applications = new Applications();
		for (Application application : applicationList) {
			applications.addApplication(application);
		}

		return applications;
	}

	private DispatchList handleDispatchList(Node dispatchListnode) {
		assert dispatchListnode != null : "dispatchListnode is null";
		assert dispatchListnode.getNodeName().equals("DispatchList") : "dispatchListnode name wrong: "
				+ dispatchListnode.getNodeName();
		DispatchList dispatchList = null;

		List<ExtensionDispatchInfo> extensionDispatchInfoList = new LinkedList<ExtensionDispatchInfo>();

		// Non-ExtensionDispatchInfo children, including whitespace text nodes, are ignored.
		NodeList nodeList = dispatchListnode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("ExtensionDispatchInfo")) {
				ExtensionDispatchInfo extensionDispatchInfo = handleExtensionDispatchInfo(node);
				extensionDispatchInfoList.add(extensionDispatchInfo);
			}
		}

		dispatchList = new DispatchList();
		for (ExtensionDispatchInfo extensionDispatchInfo : extensionDispatchInfoList) {
			dispatchList.addExtensionDispatchInfo(extensionDispatchInfo);
		}

		return dispatchList;
	}

	private Extension handleExtension(Node extensionNode) {
		assert extensionNode != null : "extensionNode is null";
		assert extensionNode.getNodeName().equals("Extension") : "extensionNode name wrong: "
				+ extensionNode.getNodeName();
		Extension extension = null;

		// Id is required while MinPlugPlugVersion is optional and becomes null when the attribute
		// is missing.
		String id = extensionNode.getAttributes().getNamedItem("Id")
				.getNodeValue();
		String minPlugPlugVersion = extensionNode.getAttributes()
				.getNamedItem("MinPlugPlugVersion") != null ? extensionNode
				.getAttributes().getNamedItem("MinPlugPlugVersion")
				.getNodeValue() : null;
		String name = null;
		Player player = null;
		String type = null;
		Preferences preferences = null;

		NodeList nodeList = extensionNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Name")) {
				name = getTrimmedTextContent(node.getTextContent());
			} else if (node.getNodeName().equals("Player")) {
				player = handlePlayer(node);
			} else if (node.getNodeName().equals("Type")) {
				type = getTrimmedTextContent(node.getTextContent());
				// A Type element with only whitespace, such as "<Type>  </Type>", trims to "" and
				// is stored as null, the same as having no Type element at all.
				if (type.equals("")) {
					type = null;
				}
			} else if (node.getNodeName().equals("Preferences")) {
				preferences = handlePreferences(node);
			}
		}
		extension = new Extension(id, minPlugPlugVersion, name, player,
				type, preferences);

		return extension;
	}

	private ExtensionDispatchInfo handleExtensionDispatchInfo(
			Node extensionDispatchInfoNode) {
		assert extensionDispatchInfoNode != null : "extensionDispatchInfoNode is null";
		assert extensionDispatchInfoNode.getNodeName().equals(
				"ExtensionDispatchInfo") : "extensionDispatchInfoNode name wrong: "
				+ extensionDispatchInfoNode.getNodeName();
		ExtensionDispatchInfo extensionDispatchInfo = null;

		// Locale, HostId and ExtensionId are required attributes; EngineId is optional and becomes
		// null when absent.
		String locale = extensionDispatchInfoNode.getAttributes()
				.getNamedItem("Locale").getNodeValue();
		String hostId = extensionDispatchInfoNode.getAttributes()
				.getNamedItem("HostId").getNodeValue();
		String extensionId = extensionDispatchInfoNode.getAttributes()
				.getNamedItem("ExtensionId").getNodeValue();
		String engineId = extensionDispatchInfoNode.getAttributes()
				.getNamedItem("EngineId") != null ? extensionDispatchInfoNode
				.getAttributes().getNamedItem("EngineId").getNodeValue()
				: null;
		String swfPath = null;
		String scriptPath = null;
		String iconPathNormal = null;
		String iconPathRollOver = null;
		String iconPathDisabled = null;
		// Menus and actions may repeat and are kept in document order as arrays; the single-valued
		// children such as SWFPath, ScriptPath, the icon paths and UI keep only their last
		// occurrence.
		List<Menu> menuList = new LinkedList<Menu>();
		List<Action> actionList = new LinkedList<Action>();
		UI ui = null;

		NodeList nodeList = extensionDispatchInfoNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("SWFPath")) {
				swfPath = getTrimmedTextContent(node.getTextContent());
				// Each path is trimmed and then prefixed with the stored relative segment, so the
				// stored value depends on the segment given to the public call.
				swfPath = prependRelativePathSegment(swfPath);
			} else if (node.getNodeName().equals("ScriptPath")) {
				scriptPath = getTrimmedTextContent(node.getTextContent());
				scriptPath = prependRelativePathSegment(scriptPath);
			} else if (node.getNodeName().equals("IconPath")) {
				// Every IconPath element needs a Type attribute; values other than Disabled,
				// RollOver and Normal are skipped without error.
				String type = node.getAttributes().getNamedItem("Type")
						.getNodeValue();
				if (type.equals("Disabled")) {
					iconPathDisabled = getTrimmedTextContent(node.getTextContent());
					iconPathDisabled = prependRelativePathSegment(iconPathDisabled);
				} else if (type.equals("RollOver")) {
					iconPathRollOver = getTrimmedTextContent(node.getTextContent());
					iconPathRollOver = prependRelativePathSegment(iconPathRollOver);
				} else if (type.equals("Normal")) {
					iconPathNormal = getTrimmedTextContent(node.getTextContent());
					iconPathNormal = prependRelativePathSegment(iconPathNormal);
				}
			} else if (node.getNodeName().equals("Menu")) {
				Menu menu = handleMenu(node);
				menuList.add(menu);
			} else if (node.getNodeName().equals("Action")) {
				Action action = handleAction(node);
				actionList.add(action);
			} else if (node.getNodeName().equals("UI")) {
				ui = handleUI(node);
			}
		}

		extensionDispatchInfo = new ExtensionDispatchInfo(locale, hostId,
				extensionId, engineId, swfPath, scriptPath, iconPathNormal,
				iconPathDisabled, iconPathRollOver,
				menuList.toArray(new Menu[menuList.size()]),
				actionList.toArray(new Action[actionList.size()]), ui);

		return extensionDispatchInfo;
	}

	private ExtensionList handleExtensionList(Node extensionListNode) {
		assert extensionListNode != null : "extensionListNode is null";
		assert extensionListNode.getNodeName().equals("ExtensionList") : "extensionListNode name wrong: "
				+ extensionListNode.getNodeName();
		ExtensionList extensionList = null;

		// Hosts are gathered first and added to a new ExtensionList in document order once all
		// Host children parsed successfully.
		List<Host> hostList = new LinkedList<Host>();

		NodeList nodeList = extensionListNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Host")) {
				Host host = handleHost(node);
				hostList.add(host);
			}
		}

		extensionList = new ExtensionList();
		for (Host host : hostList) {
			extensionList.addHost(host);
		}
		return extensionList;
	}

	private Extensions handleExtensions(Node extensionsNode) {
		assert extensionsNode != null : "extensionsNode is null";
		assert extensionsNode.getNodeName().equals("Extensions") : "extensionsNode name wrong: "
				+ extensionsNode.getNodeName();
		Extensions extensions = null;

		List<Extension> extensionList = new LinkedList<Extension>();

		NodeList nodeList = extensionsNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Extension")) {
				Extension extension = handleExtension(node);
				extensionList.add(extension);
			}
		}

		extensions = new Extensions();
		for (Extension extension : extensionList) {
			extensions.addExtension(extension);
		}

		return extensions;
	}

	private Host handleHost(Node hostNode) {
		assert hostNode != null : "hostNode is null";
		assert hostNode.getNodeName().equals("Host") : "hostNode name wrong: "
				+ hostNode.getNodeName();
		Host host = null;

		// Id is required; within a Host, children named "Extension" are read as HostExtension
		// entries with an Id and Priority, not as full Extension objects.
		String id = hostNode.getAttributes().getNamedItem("Id").getNodeValue();
		List<HostExtension> hostExtensionList = new LinkedList<HostExtension>();

		NodeList nodeList = hostNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Extension")) {
				HostExtension hostExtension = handleHostExtension(node);
				hostExtensionList.add(hostExtension);
			}
		}

		host = new Host(id, hostExtensionList
				.toArray(new HostExtension[hostExtensionList.size()]));

		return host;
	}

	private HostExtension handleHostExtension(Node hostExtensionNode) {
		assert hostExtensionNode != null : "hostExtensionNode is null";
		assert hostExtensionNode.getNodeName().equals("Extension") : "hostExtensionNode name wrong: "
				+ hostExtensionNode.getNodeName();
		HostExtension hostExtension = null;

		String id = hostExtensionNode.getAttributes().getNamedItem("Id")
				.getNodeValue();
		// Stays -1 when the element has no Priority child; a repeated Priority keeps the last
		// value.
		int priority = -1;

		NodeList nodeList = hostExtensionNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Priority")) {
				// parseInt accepts the trimmed text, so " 5 " gives 5, while text such as "high"
				// throws NumberFormatException, which the public methods wrap.
				priority = Integer.parseInt(getTrimmedTextContent(node.getTextContent()));
			}
		}

		hostExtension = new HostExtension(id, priority);

		return hostExtension;
	}

	private InitialGeometry handleInitialGeometry(Node initialGeometryNode) {
		assert initialGeometryNode != null : "initialGeometryNode is null";
		assert initialGeometryNode.getNodeName().equals("InitialGeometry") : "initialGeometryNode name wrong: "
				+ initialGeometryNode.getNodeName();
		InitialGeometry initialGeometry = null;

		// All four attributes are required and must be integers; the constructor receives them in
		// width, height, x, y order.
		int width = Integer.parseInt(initialGeometryNode.getAttributes()
				.getNamedItem("Width").getNodeValue());
		int height = Integer.parseInt(initialGeometryNode.getAttributes()
				.getNamedItem("Height").getNodeValue());
		int x = Integer.parseInt(initialGeometryNode.getAttributes()
				.getNamedItem("X").getNodeValue());
		int y = Integer.parseInt(initialGeometryNode.getAttributes()
				.getNamedItem("Y").getNodeValue());

		initialGeometry = new InitialGeometry(width, height, x, y);

		return initialGeometry;
	}

	private Manifest handleManifest(Node manifestNode) {
		assert manifestNode != null : "manifestNode is null";
		assert manifestNode.getNodeName().equals("Manifest") : "manifestNode name wrong: "
				+ manifestNode.getNodeName();
		// Sections that do not appear in the node stay null and are passed to the constructor as
		// null, while the version and update site values are fixed regardless of the document.
		Manifest manifest = null;

		Extensions extensions = null;
		Applications applications = null;
		ExtensionList extensionList = null;
		DispatchList dispatchList = null;

		NodeList nodeList = manifestNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("Extensions")) {
				extensions = handleExtensions(node);
			} else if (node.getNodeName().equals("Applications")) {
				applications = handleApplications(node);
			} else if (node.getNodeName().equals("ExtensionList")) {
				extensionList = handleExtensionList(node);
			} else if (node.getNodeName().equals("DispatchList")) {
				dispatchList = handleDispatchList(node);
			}
		}

		manifest = new Manifest(Manifest.Version.V_1_4, new UpdateSite("", 0L, ""), extensions, applications,
				extensionList, dispatchList);

		return manifest;
	}

	private Menu handleMenu(Node menuNode) {
		assert menuNode != null : "menuNode is null";
		assert menuNode.getNodeName().equals("Menu") : "menuNode name wrong: "
				+ menuNode.getNodeName();
		Menu menu = null;

		MenuItem menuItem = null;

		// CustomPlacement is optional and becomes null when absent.
		String customPlacement = menuNode.getAttributes().getNamedItem(
				"CustomPlacement") != null ? menuNode.getAttributes()
				.getNamedItem("CustomPlacement").getNodeValue() : null;

		NodeList nodeList = menuNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Only one MenuItem is kept: with several children the last wins, and with none the
			// menu is built with a null item.
			if (node.getNodeName().equals("MenuItem")) {
				menuItem = handleMenuItem(node);
			}
		}

		menu = new Menu(menuItem, customPlacement);

		return menu;
	}

	private MenuItem handleMenuItem(Node menuItemNode) {
		assert menuItemNode != null : "menuItemNode is null";
		assert menuItemNode.getNodeName().equals("MenuItem") : "menuItemNode name wrong: "
				+ menuItemNode.getNodeName();
		MenuItem menuItem = null;

		// Label is required for every menu item at every nesting level.
		String label = menuItemNode.getAttributes().getNamedItem("Label")
				.getNodeValue();

		List<MenuItem> menuItemList = new LinkedList<MenuItem>();

		NodeList nodeList = menuItemNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("MenuItem")) {
				// Recurses into nested MenuItem elements, so the depth of the resulting tree
				// matches the XML nesting with no limit applied.
				MenuItem childMenuItem = handleMenuItem(node);
				menuItemList.add(childMenuItem);
			}
		}

		menuItem = new MenuItem(label, menuItemList
				.toArray(new MenuItem[menuItemList.size()]));

		return menuItem;
	}

	private Player handlePlayer(Node playerNode) {
		assert playerNode != null : "playerNode is null";
		assert playerNode.getNodeName().equals("Player") : "playerNode name wrong: "
				+ playerNode.getNodeName();
		Player player = null;

		String typeStr = playerNode.getAttributes().getNamedItem("Type")
				.getNodeValue();
		// Maps the Type attribute by comparing against the toString values of SWFL and AuthPlay;
		// any other string gives a null type. Version is read as the second constructor argument.
		Player.Type type = typeStr.equals(Player.Type.SWFL.toString()) ? Player.Type.SWFL
				: typeStr.equals(Player.Type.AuthPlay.toString()) ? Player.Type.AuthPlay
						: null;

		String value = playerNode.getAttributes().getNamedItem("Version")
				.getNodeValue();

		player = new Player(type, value);

		return player;
	}

	private Preference handlePreference(Node preferenceNode) {
		assert preferenceNode != null : "preferenceNode is null";
		assert preferenceNode.getNodeName().equals("Preference") : "preferenceNode name wrong: "
				+ preferenceNode.getNodeName();
		Preference preference = null;

		String key = preferenceNode.getAttributes().getNamedItem("Key")
				.getNodeValue();

		String typeStr = preferenceNode.getAttributes().getNamedItem("Type")
				.getNodeValue();
		// Only the String type is recognised; any other Type attribute value results in a null
		// type, while Key and Type must both be present.
		Preference.Type type = typeStr.equals(Preference.Type.String.toString()) ? Preference.Type.String
				: null;

		// The value is the trimmed text of the whole Preference element, so text inside any nested
		// elements would be included too.
		String value = getTrimmedTextContent(preferenceNode.getTextContent());

		preference = new Preference(key, type, value);

		return preference;
	}

	private Preferences handlePreferences(Node preferencesNode) {
		assert preferencesNode != null : "preferencesNode is null";
		assert preferencesNode.getNodeName().equals("Preferences") : "preferencesNode name wrong: "
				+ preferencesNode.getNodeName();
		Preferences preferences = null;

		List<Preference> preferenceList = new LinkedList<Preference>();

		NodeList nodeList = preferencesNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Preferences are kept in document order; an empty Preferences element yields an empty
			// array rather than null.
			if (node.getNodeName().equals("Preference")) {
				Preference preference = handlePreference(node);
				preferenceList.add(preference);
			}
		}
		preferences = new Preferences(
				preferenceList.toArray(new Preference[preferenceList.size()]));

		return preferences;
	}

	private UI handleUI(Node uiNode) {
		assert uiNode != null : "uiNode is null";
		assert uiNode.getNodeName().equals("UI") : "uiNode name wrong: "
				+ uiNode.getNodeName();
		UI ui = null;

		InitialGeometry initialGeometry = null;
		UI.Size minSize = null;
		UI.Size maxSize = null;
		UI.Type type = null;
		// Defaults used when the corresponding child is missing: null geometry, sizes and type,
		// and not visible.
		boolean visible = false;

		NodeList nodeList = uiNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeName().equals("InitialGeometry")) {
				initialGeometry = handleInitialGeometry(node);
			} else if (node.getNodeName().equals("MinSize")) {
				// Height is read before Width, but UI.Size receives them as width then height;
				// both attributes are required integers.
				int height = Integer.parseInt(node.getAttributes()
						.getNamedItem("Height").getNodeValue());
				int width = Integer.parseInt(node.getAttributes()
						.getNamedItem("Width").getNodeValue());
				minSize = new UI.Size(width, height);
			} else if (node.getNodeName().equals("MaxSize")) {
				int height = Integer.parseInt(node.getAttributes()
						.getNamedItem("Height").getNodeValue());
				int width = Integer.parseInt(node.getAttributes()
						.getNamedItem("Width").getNodeValue());
				maxSize = new UI.Size(width, height);
			} else if (node.getNodeName().equals("Type")) {
				String typeStr = getTrimmedTextContent(node.getTextContent());

				// The trimmed text is matched against each enum constant's toString value; with no
				// match the type stays null instead of failing.
				for (UI.Type currentType : UI.Type.values()) {
					if (currentType.toString().equals(typeStr)) {
						type = currentType;
						break;
					}
				}

			} else if (node.getNodeName().equals("Visible")) {
				// parseBoolean returns true only for "true" in any letter case; any other text,
				// including "1" or "yes", gives false.
				visible = Boolean.parseBoolean(getTrimmedTextContent(node.getTextContent()));
			}
		}
		ui = new UI(initialGeometry, minSize, maxSize, type,
				visible);
		return ui;
	}
	
	/**
	 * Builds the stored segment plus the path, dropping one leading "." from the path and then
	 * collapsing repeated slashes. For example, segment "ext/" with path "./index.html" becomes
	 * "ext/" + "/index.html" = "ext//index.html", then "ext/index.html".
	 */
	private String prependRelativePathSegment(String path) {
		String prependedPath = relativePathSegment;
		
		if (path.startsWith(".")) {
			prependedPath += path.substring(1);			
		} else {
			prependedPath += path;
		}
		
		// Collapsing runs over the joined result, so a trailing slash on the segment and a leading
		// slash on the path merge into one.
		prependedPath = prependedPath.replaceAll("/+", "/");
		
		return prependedPath;
	}
	
	/**
	 * Normalizes the segment before storing it. For example, a segment written as backslash,
	 * "ext", two backslashes, "bin", backslash first becomes "/ext//bin/", then "/ext/bin/", and
	 * finally "ext/bin/".
	 */
	private void setRelativePathSegment(String relativePathSegment) {
		if (relativePathSegment != null) {
			// The regex "\\\\" in Java source matches a single backslash, so Windows separators
			// become forward slashes before repeated slashes are collapsed.
			relativePathSegment = relativePathSegment.replaceAll("\\\\", "/");
			relativePathSegment = relativePathSegment.replaceAll("/+", "/");
			// Only one leading "./" or "/" is removed, which makes the segment relative;
			// collapsing first ensures ".//ext" becomes "./ext" and then "ext".
			if (relativePathSegment.startsWith("./")) {
				relativePathSegment = relativePathSegment.substring(2);
			} else if (relativePathSegment.startsWith("/")) {
				relativePathSegment = relativePathSegment.substring(1);
			}
		} else {
			// A null segment becomes "", so prependRelativePathSegment then returns the path with
			// only its leading dot and duplicate slashes removed.
			relativePathSegment = "";
		}		
		this.relativePathSegment = relativePathSegment;
	}
}
