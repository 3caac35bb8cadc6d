package com.adobe.csi.internal.ncomm;

import com.adobe.csi.ncomm.ICsiResponse;
import com.adobe.csi.ncomm.ICsiResponseBuilder;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;

/**
 * This response creator utilizes the TransformerHandler to serialize XML in a
 * piping / sax specific way.
 */
public class CsiResponseBuilder implements ICsiResponseBuilder {
	/**
	 * True between start() and the first startElement(); it decides which element receives the
	 * meta attributes.
	 */
	private boolean firstElement;

	/**
	 * These are general attributes of the response. They will be added on
	 * the first element.
	 */
	private static final String XML_ATTRIBUTE_META_BUILD_NUMBER = "meta_build";
	private static final String XML_ATTRIBUTE_META_RC = "meta_rc";
	private static final String XML_ATTRIBUTE_META_UID = "meta_uid";
	private static final String XML_ATTRIBUTE_META_VERSION = "meta_version";

	/**
	 * The cast assumes the platform TransformerFactory is a SAXTransformerFactory; otherwise
	 * construction fails with a ClassCastException.
	 */
	private final SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) TransformerFactory
			.newInstance();

	private ICsiResponse csiResponse;

	private TransformerHandler transformerHandler;

	private AttributesImpl attributes;

	private StringWriter stringWriter;

	/**
	 * Package-private so instances come only from CsiResponseBuilderFactory.
	 */
	CsiResponseBuilder() {
	}

	/**
	 * Reused function to set the characters.
	 * 
	 * @param characters
	 *            to set
	 * @throws IOException
	 *             Error by setting the characters
	 */
	public void characters(final String characters) throws IOException {
		// A null string is silently skipped instead of emitting an empty text node.
		if (characters != null) {
			try {
				final char[] charArray = characters.toCharArray();
				transformerHandler.characters(charArray, 0,
						characters.length());

			} catch (final Exception e) {
				// mask any inner exceptions into an IOException
				throw new IOException(e.getMessage());
			}
		}
	}

	/**
	 * Reused function to tell the response to end the given element.
	 * 
	 * @param element
	 *            tag name to close
	 * @throws IOException
	 *             Error by endElement
	 */
	public void endElement(final String element) throws IOException {
		try {

			// Empty namespace and local name match the way startElement opens elements, so only
			// the qualified name must match.
			transformerHandler.endElement("", "", element);
		} catch (final Exception e) {
			// mask any inner exceptions into an IOException
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Concluding the response building. 
	 * @throws IOException By finishing the response
	 */
	public void finish() throws IOException {
		try {
			transformerHandler.endDocument();

		} catch (final Exception e) {

			// mask any inner exceptions into an IOException
			throw new IOException(e.getMessage());
		}

	}

	/**
	 * 
	 * @return the build response.
	 */
	public String getResult() {
		// Complete only after finish(); before start() the writer is null and this throws
		// NullPointerException.
		return stringWriter.toString();
	}

	/**
	 * Starts a new response.
	 * 
	 * The general attributes of the response are added to the first element
	 * started afterwards. This is usually the first thing needed to be done
	 * on each response.
	 * 
	 * @throws IOException
	 *             By starting the response
	 */
	public void start(final ICsiResponse csiResponse) throws IOException {
		try {
			// Every call resets writer, attributes and handler, so one builder can produce several
			// responses in sequence but not concurrently.
			stringWriter = new StringWriter();
			attributes = new AttributesImpl();

			this.csiResponse = csiResponse;
			firstElement = true;
			// A new handler per response is needed because a TransformerHandler serializes a
			// single document.
			transformerHandler = saxTransformerFactory.newTransformerHandler();
			final Transformer serializer = transformerHandler.getTransformer();
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");

			transformerHandler.setResult(new StreamResult(stringWriter));
			transformerHandler.startDocument();

		} catch (final Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Reusable function to set an element on a response.
	 * @param element Tag name of the element to set
	 * @param attributeMap elements attribute map, can be empty
	 * @throws IOException By setting a startElement.
	 */
	public void startElement(final String element,
			Map<String, String> attributeMap) throws IOException {
		try {
			// The shared AttributesImpl is cleared so attributes of the previous element are not
			// repeated.
			attributes.clear();
			
			if(firstElement) {
				// A copy is filled so the caller's map is not modified; meta keys override caller
				// entries of the same name.
				final Map<String, String> extendedAttributesMap = new HashMap<String, String>();
				if (attributeMap != null) {
					extendedAttributesMap.putAll(attributeMap);
				}
				extendedAttributesMap.put(XML_ATTRIBUTE_META_BUILD_NUMBER,
						csiResponse.getBuildNumber());
				extendedAttributesMap.put(XML_ATTRIBUTE_META_UID,
						csiResponse.getUID());
				extendedAttributesMap.put(XML_ATTRIBUTE_META_VERSION,
						csiResponse.getVersion());
				extendedAttributesMap.put(XML_ATTRIBUTE_META_RC,
						csiResponse.getRC());
				attributeMap = extendedAttributesMap;
				// The meta attributes are written only once, on the root element.
				firstElement = false;
			}
			
			if (attributeMap != null) {
				for (final Map.Entry<String, String> entry : attributeMap
						.entrySet()) {
					// A null value from the response getters is passed through as is;
					// serialization of such an attribute depends on the transformer.
					attributes.addAttribute("", "", entry.getKey(), null,
							entry.getValue());
				}
			} 

			transformerHandler.startElement("", "", element, attributes);

		} catch (final Exception e) {
			throw new IOException(e.getMessage());
		}
	}
}
