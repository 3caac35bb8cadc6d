package com.adobe.csi.internal.ncomm;

import com.adobe.csi.ncomm.ICsiRequest;
import com.adobe.csi.ncomm.ICsiRequestParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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

/**
 * The CsiRequestParser can be utilized for XMPS or Ncomm specific requests. It
 * uses xpath for querying of a request.<br>
 * Furthermore the CsiRequestParser supports gathering of locale and uid on each
 * request and stores this information in the given ICsiRequest.<br>
 */
public class CsiRequestParser implements ICsiRequestParser {

  /**
   * Xpath expression to query locale information of a request
   */
  private static final String localeExpression = "//*/@meta_locale";

  /**
   * Xpath expression to query uid information of a request
   */
  private static final String uidExpression = "//*/@meta_uid";
  /**
   * Caching of compiled xpathExpressions
   */
  private final Map<String, XPathExpression> xpathExpressionMap;

  /**
   * Xpath to parse and query request information
   */
  private final XPath xpath;

  /**
   * An DocumentBuilderFactory which is used to build an DocumentBuilder for
   * each request.
   */
  private final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
      .newInstance();

  /**
   * Basic caontructor of the class. Sets up namespace aware parsing, creates
   * the xpath engine and precompiles the common needed expressions.
   */
  public CsiRequestParser() {

    // Namespace awareness is needed so that XPath attribute and element names resolve against the
    // parsed DOM the way the compiled expressions expect.
    documentBuilderFactory.setNamespaceAware(true);

    // requests must not load external entities or DTDs
    documentBuilderFactory.setXIncludeAware(false);
    // A parser that rejects one of these features throws here; the error is only printed and
    // construction continues with the remaining features unset.
    try {
      documentBuilderFactory.setFeature(
          "http://xml.org/sax/features/external-general-entities", false);
      documentBuilderFactory.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
      documentBuilderFactory.setFeature(
          "http://apache.org/xml/features/nonvalidating/load-external-dtd",
          false);
    } catch (final ParserConfigurationException e) {
      e.printStackTrace();
    }

    xpath = XPathFactory.newInstance().newXPath();

    // The map is a plain HashMap that parseCSIRequest also fills at run time, so one instance must
    // not parse on several threads at once.
    xpathExpressionMap = new HashMap<String, XPathExpression>();
    try {
      final XPathExpression xpathExpression = xpath.compile(localeExpression);
      xpathExpressionMap.put(localeExpression, xpathExpression);
    } catch (final XPathExpressionException e) {
      e.printStackTrace();
    }
    try {
      final XPathExpression xpathExpression = xpath.compile(uidExpression);
      xpathExpressionMap.put(uidExpression, xpathExpression);
    } catch (final XPathExpressionException e) {
      e.printStackTrace();
    }

  }

  /**
   * Parses a csi request, evaluates the given request infos and sets locale
   * and uid of the request on the given ICsiRequest.
   * 
   * @param xml
   *          string of the request
   * @param csiRequestInfos
   *          queries to evaluate; their values are set on them
   * @param csiRequest
   *          receives locale and uid of the request
   * @throws IOException
   *           CsiRequestParser was not able to parse the xml request. Maybe the
   *           xml misses mandatory elements, was syntactical wrong or specific
   *           values are wrong.
   */
  public void parseCSIRequest(final String xml,
      final List<CSIRequestInfo> csiRequestInfos, final ICsiRequest csiRequest)
      throws IOException {

    // The caller's list is copied so the appended locale and uid queries never leak into it.
    final List<CSIRequestInfo> extendedCsiRequestInfos = new LinkedList<CSIRequestInfo>();
    extendedCsiRequestInfos.addAll(csiRequestInfos);

    // add locale
    final CSIRequestInfo localeRequestInfo = new CSIRequestInfo(localeExpression,
        true);
    // Locale and uid are always optional; a request without them still parses, and the ICsiRequest
    // setters are then not called.
    extendedCsiRequestInfos.add(localeRequestInfo);
    // add uid
    final CSIRequestInfo uidRequestInfo = new CSIRequestInfo(uidExpression, true);
    extendedCsiRequestInfos.add(uidRequestInfo);

    // Any failure here, including a missing mandatory attribute, surfaces as an IOException, so
    // nothing after this line runs on a bad request.
    parseCSIRequest(xml, extendedCsiRequestInfos);

    // parse and set general attributes from above
    Object value = localeRequestInfo.getValue();
    // The value stays null when the attribute is absent, and the instanceof check skips the setter
    // in that case.
    if (value instanceof String) {
      csiRequest.setLocale((String) value);
    }
    value = uidRequestInfo.getValue();
    if (value instanceof String) {
      csiRequest.setUID((String) value);
    }

  }

  /**
   * Parses a csi request string utilizing the list of given requests.
   * 
   * @param xml
   *          string of the request
   * @param csiRequestInfos
   *          queries to evaluate; their values are set on them
   */
  private void parseCSIRequest(final String xml,
      final List<CSIRequestInfo> csiRequestInfos) throws IOException {
    try {
      final DocumentBuilder documentBuilder = documentBuilderFactory
          .newDocumentBuilder();
      // The string is encoded as UTF-8 before parsing; an XML declaration naming another encoding
      // would then misread non-ASCII text.
      final Document document = documentBuilder
          .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
      for (final CSIRequestInfo requestInfo : csiRequestInfos) {
        final String xpathExpr = requestInfo.getXpathExpression();
        final QName qName = requestInfo.getQName();
        final boolean optional = requestInfo.isOptional();

        // Expressions are compiled once per distinct string and reused for later requests, e.g.
        // the locale and uid ones compiled in the constructor.
        XPathExpression xpathExpression = xpathExpressionMap.get(xpathExpr);
        if (xpathExpression == null) {
          xpathExpression = xpath.compile(xpathExpr);
          xpathExpressionMap.put(xpathExpr, xpathExpression);
        }

        Object value;
        // The first evaluation as NODE only tests presence; an absent node is null, which is fatal
        // unless the query is optional.
        value = xpathExpression.evaluate(document, XPathConstants.NODE);
        if (value == null) {
          if (optional) {
            // is optional
          } else {
            throw new IOException("The mandatory attribute '" + xpathExpr
                + "' was not found on request");
          }
        }

        // nodes are found
        if (value != null) {
          // get node information
          value = xpathExpression.evaluate(value, qName);
        }
        // Optional queries that found nothing get null, overwriting any value left from an earlier
        // parse.
        requestInfo.setValue(value);
      }
    } catch (final Exception e) {

      // Only the message is kept, so the cause and stack trace of parser or XPath errors are lost.
      throw new IOException(e.getMessage());
    }
  }

}
