package com.adobe.csi.ncomm;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;

/**
 * CSI framework interface used for parsing and validating CSI requests based on
 * an extension specific CSI model.
 */
public interface ICsiRequestParser {

	/**
	 * Stores details about a specific parsing request.
	 */
	public static class CSIRequestInfo {

		/**
		 * Describes one value to pull from the request XML: the XPath to evaluate, the result type
		 * and whether it may be absent.
		 */
		private final boolean optional;
		private final QName qName;
		private final String xpathExpression;
		/**
		 * Only field that is not final; the parser fills it after evaluating the expression, so it
		 * is null until then.
		 */
		private Object value;

		public CSIRequestInfo(final String xpathExpression,
				final boolean optional) {
			// Without an explicit type, the expression result is requested as a string.
			this(xpathExpression, optional, XPathConstants.STRING);
		}

		public CSIRequestInfo(final String xpathExpression,
				final boolean optional, final QName qName) {
			this.xpathExpression = xpathExpression;
			this.optional = optional;
			this.qName = qName;
		}

		/**
		 * Returns the qualified name indicating the type of the expression
		 * value such as XPathConstants.STRING or XPathConstants.BOOLEAN.
		 *
		 * @return The value's type as a QName.
		 */
		public QName getQName() {
			return qName;
		}

		/**
		 * Returns the value of the expression. The type is defined by QName
		 * returned by {@link #getQName() getQName()}.
		 *
		 * @return The Object containing the value.
		 */
		public Object getValue() {
			// The runtime type follows getQName, for example a String for XPathConstants.STRING or
			// a Boolean for XPathConstants.BOOLEAN, so callers must cast to match.
			return value;
		}

		/**
		 * Returns the XPath expression associated with the value.
		 *
		 * @return The XPath assciated with the field.
		 */
		public String getXpathExpression() {
			return xpathExpression;
		}

		/**
		 * Whether the field is optional or not.
		 *
		 * @return true if the field is optional, false otherwise.
		 */
		public boolean isOptional() {
			return optional;
		}

		/**
		 * Sets the value of the expression's result.
		 *
		 * @param value
		 *            The value to set.
		 */
		public void setValue(final Object value) {
			this.value = value;
		}

	}

	/**
	 * Instructs the implementing service to parse a request XML document
	 *
	 * @param requestAsXml
	 *            The XML to parse as a String.
	 *
	 * @param extractionPoints
	 *            Extraction points to use in order to extract the value.
	 *
	 * @param csiRequest
	 *            The CSIRequest to fill / update.
	 *
	 * @throws IOException
	 *             If errors occur during the parsing.
	 */
	void parseCSIRequest(final String requestAsXml,
			List<CSIRequestInfo> extractionPoints, ICsiRequest csiRequest)
			throws IOException;

}
