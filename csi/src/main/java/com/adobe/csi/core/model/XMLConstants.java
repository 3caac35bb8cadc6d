/*
 * Holds the names and fixed values of the XML manifest notation as package-private string
 * constants. They fall into four groups by prefix: attribute names, element names, enumerated
 * literal values, and the schema file name. The class has only a private constructor and no
 * instance members, so code in the package uses it only through its static fields. Since the
 * values are exact strings, changing any one of them changes the text that every user of that
 * constant reads or writes.
 */
package com.adobe.csi.core.model;

/**
 * This class contains all constant of the XML manifest notation
 * 
 */
class XMLConstants {

	/**
	 * Attribute names are case-sensitive strings: ttl and url are all lower case, while the rest
	 * begin with a capital letter.
	 */
	static final String XML_ATTRIBUTE_CUSTOM_PLACEMENT = "CustomPlacement";
	static final String XML_ATTRIBUTE_ENGINE_ID = "EngineId";
	static final String XML_ATTRIBUTE_ETAG = "ETag";
	static final String XML_ATTRIBUTE_EXTENSION_ID = "ExtensionId";
	static final String XML_ATTRIBUTE_HEIGHT = "Height";
	static final String XML_ATTRIBUTE_HOST_ID = "HostId";
	static final String XML_ATTRIBUTE_ID = "Id";
	static final String XML_ATTRIBUTE_KEY = "Key";
	static final String XML_ATTRIBUTE_LABEL = "Label";
	static final String XML_ATTRIBUTE_LOCALE = "Locale";
	static final String XML_ATTRIBUTE_MIN_PLUG_PLUG_VERSION = "MinPlugPlugVersion";
	static final String XML_ATTRIBUTE_TTL = "ttl";
	static final String XML_ATTRIBUTE_TYPE = "Type";
	static final String XML_ATTRIBUTE_URL = "url";
	static final String XML_ATTRIBUTE_VALUE = "Value";
	static final String XML_ATTRIBUTE_VERSION = "Version";
	static final String XML_ATTRIBUTE_WIDTH = "Width";
	static final String XML_ATTRIBUTE_X = "X";
	static final String XML_ATTRIBUTE_Y = "Y";

	/**
	 * Element names, one per tag of the notation; Type appears both here and among the attribute
	 * names with the same text, so the two constants hold equal strings.
	 */
	static final String XML_ELEMENT_ACTION = "Action";
	static final String XML_ELEMENT_APPLICATION = "Application";
	static final String XML_ELEMENT_APPLICATIONS = "Applications";
	static final String XML_ELEMENT_DISPATCH_LIST = "DispatchList";
	static final String XML_ELEMENT_EXTENSION = "Extension";
	static final String XML_ELEMENT_EXTENSION_DISPATCH_INFO = "ExtensionDispatchInfo";
	static final String XML_ELEMENT_EXTENSION_LIST = "ExtensionList";
	static final String XML_ELEMENT_EXTENSIONS = "Extensions";
	static final String XML_ELEMENT_HOST = "Host";
	static final String XML_ELEMENT_ICON_PATH = "IconPath";
	static final String XML_ELEMENT_INITIAL_GEOMETRY = "InitialGeometry";
	static final String XML_ELEMENT_MAJOR_VERSION = "MajorVersion";
	static final String XML_ELEMENT_MANIFEST = "Manifest";
	static final String XML_ELEMENT_MAX_SIZE = "MaxSize";
	static final String XML_ELEMENT_MENU = "Menu";
	static final String XML_ELEMENT_MENUITEM = "MenuItem";
	static final String XML_ELEMENT_MIN_SIZE = "MinSize";
	static final String XML_ELEMENT_MINOR_VERSION = "MinorVersion";
	static final String XML_ELEMENT_NAME = "Name";
	static final String XML_ELEMENT_PATH = "Path";
	static final String XML_ELEMENT_PLAYER = "Player";
	static final String XML_ELEMENT_PREFERENCE = "Preference";
	static final String XML_ELEMENT_PREFERENCES = "Preferences";
	static final String XML_ELEMENT_PRIORITY = "Priority";
	static final String XML_ELEMENT_SCRIPT_PATH = "ScriptPath";
	static final String XML_ELEMENT_SWF_PATH = "SWFPath";
	static final String XML_ELEMENT_TYPE = "Type";
	static final String XML_ELEMENT_UI = "UI";
	static final String XML_ELEMENT_UPDATE_SITE = "UpdateSite";
	static final String XML_ELEMENT_VISIBLE = "Visible";

	/**
	 * Enumerated literal values: the two lower-case boolean words and the three icon path state
	 * names.
	 */
	static final String XML_ENUM_FALSE = "false";
	static final String XML_ENUM_ICON_PATH_DISABLED = "Disabled";
	static final String XML_ENUM_ICON_PATH_NORMAL = "Normal";
	static final String XML_ENUM_ICON_PATH_ROLL_OVER = "RollOver";
	static final String XML_ENUM_TRUE = "true";

	/**
	 * File name of the XML schema for the manifest notation.
	 */
	static final String XSD_NAME = "Manifest_v_1_4.xsd";

	/**
	 * Prevents from instantiating this static class
	 */
	private XMLConstants() {
		// DO Nothing
	}
}
