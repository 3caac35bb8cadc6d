/*
 * Parses a user manifest XML stream into a UserManifest using a SAX state machine. parse builds a
 * parser from the injected factory and turns off external entity resolution where the parser
 * allows it. It then feeds the stream to a fresh Handler, which accepts only the nesting
 * UserManifest > ExtensionBundles > ExtensionBundle. The Handler reads TTL and ETag from the root
 * and Id, Version and URL from each bundle. After parsing, getUserManifest attaches the collected
 * bundle set to the manifest, and any structural or TTL error surfaces from parse as an
 * IOException.
 */
package com.adobe.csi.internal.extension;

import com.adobe.csi.core.model.ExtensionBundle;
import com.adobe.csi.core.model.UserManifest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserManifestParser {
    /**
     * Tracks nesting depth through parserState. startElement checks the element name allowed in
     * the current state and moves one level down; endElement moves one level up without checking
     * the name, which is enough because startElement has already rejected any other structure.
     * Example: <UserManifest
     * TTL="60"><ExtensionBundles><ExtensionBundle/></ExtensionBundles></UserManifest> goes
     * INITIAL, ELEMENT_USER_MANIFEST, ELEMENT_EXTENSION_BUNDLES, ELEMENT_EXTENSION_BUNDLE, then
     * back up to DONE. A Handler holds the state of one document only.
     */
    private static class Handler extends DefaultHandler {

        private enum ParserState {
            DONE,
            ELEMENT_EXTENSION_BUNDLE,
            ELEMENT_EXTENSION_BUNDLES,
            ELEMENT_USER_MANIFEST,
            INITIAL
        }

        private static final String XML_ATTRIBUTE_ETAG = "ETag";
        private static final String XML_ATTRIBUTE_ID = "Id";
        private static final String XML_ATTRIBUTE_TTL = "TTL";
        private static final String XML_ATTRIBUTE_URL = "URL";
        private static final String XML_ATTRIBUTE_VERSION = "Version";
        private static final String XML_ELEMENT_EXTENSION_BUNDLE = "ExtensionBundle";
        private static final String XML_ELEMENT_EXTENSION_BUNDLES = "ExtensionBundles";
        private static final String XML_ELEMENT_USER_MANIFEST = "UserManifest";
        /**
         * Created when the root element starts; bundles that compare equal under the TreeSet
         * ordering are kept once.
         */
        private Set<ExtensionBundle> extensionBundles;
        private ParserState parserState = ParserState.INITIAL;
        private UserManifest userManifest;

        Handler()
        {
        }

        /**
         * An end tag while still INITIAL, or after the root has already closed, cannot belong to a
         * valid manifest, so both cases throw.
         */
        public void endElement(String uri, String localName, String name) throws SAXException
        {

            switch (parserState) {
            case INITIAL:
                throw new SAXException("Invalid requestformat");
            case ELEMENT_USER_MANIFEST:
                parserState = ParserState.DONE;
                break;
            case ELEMENT_EXTENSION_BUNDLES:
                parserState = ParserState.ELEMENT_USER_MANIFEST;
                break;
            case ELEMENT_EXTENSION_BUNDLE:
                parserState = ParserState.ELEMENT_EXTENSION_BUNDLES;
                break;
            case DONE:
                throw new SAXException("Invalid requestformat");
            default:
                throw new SAXException("Unhandeld parser state: " + parserState);
            }

        }

        /**
         * Only meaningful after a successful parse, since both fields are first set when the root
         * element starts.
         */
        public UserManifest getUserManifest() {
            userManifest.setExtensionBundles(extensionBundles);
            return userManifest;
        }

        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

            switch (parserState) {
            case INITIAL:
                if (name.equals(XML_ELEMENT_USER_MANIFEST)) {
                    userManifest = new UserManifest();
                    extensionBundles = new TreeSet<ExtensionBundle>();

                    String ttl = attributes.getValue(XML_ATTRIBUTE_TTL);
                    String eTag = attributes.getValue(XML_ATTRIBUTE_ETAG);

                    // A missing or non-numeric TTL is an invalid request, reported by parse() as an
                    // IOException like any other.
                    try {
                        userManifest.setTtl(Long.parseLong(ttl));
                    } catch (NumberFormatException e) {
                        throw new SAXException("Invalid requestformat", e);
                    }
                    userManifest.setEtag(eTag);

                    parserState = ParserState.ELEMENT_USER_MANIFEST;
                } else {
                    throw new SAXException("Invalid requestformat");
                }
                break;
            case ELEMENT_USER_MANIFEST:
                if (name.equals(XML_ELEMENT_EXTENSION_BUNDLES)) {
                    parserState = ParserState.ELEMENT_EXTENSION_BUNDLES;
                } else {
                    throw new SAXException("Invalid requestformat");
                }
                break;
            case ELEMENT_EXTENSION_BUNDLES:
                // Missing Id, Version or URL attributes are stored as null; only the element name
                // is validated here.
                if (name.equals(XML_ELEMENT_EXTENSION_BUNDLE)) {
                    String extensionBundleId = attributes.getValue(XML_ATTRIBUTE_ID);
                    String version = attributes.getValue(XML_ATTRIBUTE_VERSION);
                    String url = attributes.getValue(XML_ATTRIBUTE_URL);

                    ExtensionBundle extensionBundle = new ExtensionBundle();
                    extensionBundle.setExtensionBundleId(extensionBundleId);
                    extensionBundle.setVersion(version);
                    extensionBundle.setRemoteUri(url);
                    extensionBundles.add(extensionBundle);

                    parserState = ParserState.ELEMENT_EXTENSION_BUNDLE;
                } else {
                    throw new SAXException("Invalid requestformat");
                }
                break;
            // An ExtensionBundle must be empty, so any child element is rejected, as is any
            // element after the root has closed.
            case ELEMENT_EXTENSION_BUNDLE:
                throw new SAXException("Invalid requestformat");
            case DONE:
                throw new SAXException("Invalid requestformat");
            default:
                throw new SAXException("Unhandeld parser state: " + parserState);
            }

        }

    }

    private final SAXParserFactory saxParserFactory;

    public UserManifestParser(SAXParserFactory saxParserFactory) {
        this.saxParserFactory = saxParserFactory;
    }

    /**
     * Runs getUserManifest only when parsing completed, which guarantees the root element was seen
     * and the manifest exists. An IOException from reading the stream passes through unchanged.
     */
    public UserManifest parse(InputStream request) throws IOException {

        UserManifest userManifest = null;

        try {
            SAXParser saxParser = saxParserFactory.newSAXParser();
            // do not resolve external entities from the parsed document
            try {
                // With both general and parameter external entities off, the parser does not fetch
                // files or URLs named in a DOCTYPE.
                saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // parser does not support these features; keep its defaults
            }
            // A new Handler per call keeps one document's state out of the next, so parse can be
            // called repeatedly on one instance.
            Handler handler = new Handler();
            saxParser.parse(request, handler);

            userManifest = handler.getUserManifest();

        } catch (ParserConfigurationException e) {
            // Only the message text is carried into the IOException, not the cause, so a bad TTL
            // is reported as "Invalid requestformat".
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        }

        return userManifest;

    }
}
