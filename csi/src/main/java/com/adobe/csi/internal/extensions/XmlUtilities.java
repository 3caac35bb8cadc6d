/*
 * Parses XML streams into DOM documents and evaluates XPath expressions against them, checking the
 * type of the result. Parsing uses one static, namespace-aware factory that is configured at class
 * load to skip external entities and external DTDs. Each evaluation builds a fresh XPath object.
 * Failures from the XML and XPath APIs are reported as XmlException, while I/O errors during
 * parsing stay IOException.
 */
package com.adobe.csi.internal.extensions;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlUtilities {

	/**
	 * Each constant holds the XPathConstants QName that evaluateXPath passes to the JAXP evaluate
	 * call. The expected Java type of the result follows from it: String, Double, Boolean,
	 * NodeList or Node.
	 */
	public static enum XPathReturnType {
		STRING(XPathConstants.STRING), NUMBER(XPathConstants.NUMBER), BOOLEAN(
				XPathConstants.BOOLEAN), NODESET(XPathConstants.NODESET), NODE(
				XPathConstants.NODE);

		private QName _returnType = null;

		private XPathReturnType(QName qName) {
			_returnType = qName;
		}
	}

	public static class XmlException extends Exception {

		private static final long serialVersionUID = 2718319963211342412L;

		public XmlException() {
			super();
		}

		public XmlException(String message) {
			super(message);
		}
		
		public XmlException(String message, Throwable cause) {
			super(message, cause);
		}
		
		public XmlException(Throwable cause) {
			super(cause);
		}

	}

	/**
	 * Shared by every createDocument call and configured once by the static block below.
	 */
	private static DocumentBuilderFactory documentBuilderFactory = null;

	static {
		documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		try {
			// A parser that rejects a feature throws on that setFeature call. The catch leaves the
			// factory usable with whatever settings were applied before the failure.
			documentBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// the parser does not support these features
		}
		documentBuilderFactory.setXIncludeAware(false);
	}

	public static Document createDocument(InputStream inputStream)
			throws XmlException, IOException {
		Document result = null;
		try {
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			// The stream is closed in every case, so callers must not read from it afterwards.
			// Malformed input arrives as a SAXException and is wrapped.
			result = documentBuilder.parse(inputStream);
		} catch (ParserConfigurationException e) {
			throw new XmlException(e);
		} catch (SAXException e) {
			throw new XmlException(e);
		} finally {
			IOUtilities.safeClose(inputStream);
		}
		return result;
	}

	/**
	 * With allowNillValues false, a null result becomes an XmlException. For absent nodes,
	 * however, STRING, NUMBER, BOOLEAN and NODESET evaluate to "", NaN, false and an empty
	 * NodeList rather than null. The check therefore mainly catches a missing NODE.
	 */
	public static Object evaluateXPath(Object context, String xPath,
			XPathReturnType returnType, boolean allowNillValues)
			throws XmlException {
		Object result = null;
		try {
			XPath xPathApi = XPathFactory.newInstance().newXPath();
			XPathExpression expression = xPathApi.compile(xPath);
			result = expression.evaluate(context, returnType._returnType);

			if (!allowNillValues && result == null) {
				throw new XmlException("The mandatory attribute '" + xPath
						+ "' could not be found");
			}

			// Each case confirms the runtime type that matches the requested constant. The default
			// branch is reached only if a constant is added without a matching case.
			switch (returnType) {
			case STRING:
				if (result != null && !(result instanceof String)) {
					throw new XmlException("Invalid return value for xPath ("
							+ xPath + "): " + result + ". Should be String");
				}
				break;
			case NUMBER:
				if (result != null && !(result instanceof Double)) {
					throw new XmlException("Invalid return value for xPath ("
							+ xPath + "): " + result + ". Should be Double");
				}
				break;
			case BOOLEAN:
				if (result != null && !(result instanceof Boolean)) {
					throw new XmlException("Invalid return value for xPath ("
							+ xPath + "): " + result + ". Should be Boolean");
				}
				break;
			case NODESET:
				if (result != null && !(result instanceof NodeList)) {
					throw new XmlException("Invalid return value for xPath ("
							+ xPath + "): " + result + ". Should be NodeList");
				}
				break;
			case NODE:
				if (result != null && !(result instanceof Node)) {
					throw new XmlException("Invalid return value for xPath ("
							+ xPath + "): " + result + ". Should be Node");
				}
				break;
			default:
				throw new XmlException("Unknown node type: " + returnType);
			}
		} catch (XPathExpressionException e) {
			throw new XmlException(e);
		}
		return result;
	}

}
