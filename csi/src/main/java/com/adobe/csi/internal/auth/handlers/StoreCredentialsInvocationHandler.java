/*
 * Handles a store-credentials request by parsing an XML request with XPath into a
 * StoreCredentialsRequest, passing it to the bound authentication service, and writing the result
 * back as a storeCredentialsResponse element. The root element carries a status attribute and,
 * optionally, a message child. Failures become an ERROR response holding the exception's message.
 * The service reference is set and cleared by the bind and unbind methods, and doHandle calls it
 * directly, so it must be bound first.
 */
package com.adobe.csi.internal.auth.handlers;

import com.adobe.csi.auth.AuthenticationToken;
import com.adobe.csi.auth.IAuthenticationService;
import com.adobe.csi.auth.StatusCode;
import com.adobe.csi.auth.StoreCredentialsRequest;
import com.adobe.csi.auth.StoreCredentialsResponse;
import com.adobe.csi.ncomm.AbstractExtensionInvocationHandler;
import com.adobe.csi.ncomm.ICsiRequest;
import com.adobe.csi.ncomm.ICsiRequestParser;
import com.adobe.csi.ncomm.ICsiRequestParser.CSIRequestInfo;
import com.adobe.csi.ncomm.ICsiResponse;
import com.adobe.csi.ncomm.ICsiResponseBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StoreCredentialsInvocationHandler
    extends AbstractExtensionInvocationHandler
{

  /**
   * Selects every attribute of the cookie element, so this path is read as a node set rather than
   * a single string.
   */
  private static final String XPATH_AUTHTOKEN = "//storeCredentialsRequest/authtoken/cookie/@*";
  private static final String XPATH_PASSWORD = "//storeCredentialsRequest/credentials/password/text()";
  private static final String XPATH_STORE = "//storeCredentialsRequest/credentials/store/text()";
  private static final String XPATH_UID = "//storeCredentialsRequest/credentials/uid/text()";

  private static final String XML_ELEMENT_STORE_CREDENTIALS_RESPONSE = "storeCredentialsResponse";
  private static final String XML_ELEMENT_MESSAGE = "message";
  private static final String XML_ATTRIBUTE_STATUS = "status";

  private IAuthenticationService authenticationService;

  protected StoreCredentialsRequest deserializeRequest(String request)
      throws IOException
  {
    StoreCredentialsRequest storeCredentialsRequest = new StoreCredentialsRequest();

    ICsiRequestParser csiRequestParser = this.getCSIRequestParser();
    // Results are read back below by position 0 to 3. Adding or reordering an entry means updating
    // those get calls.
    List<CSIRequestInfo> csiRequestInfos = new ArrayList<>(4);
    csiRequestInfos.add(new CSIRequestInfo(XPATH_AUTHTOKEN, true, XPathConstants.NODESET));
    csiRequestInfos.add(new CSIRequestInfo(XPATH_PASSWORD, true));
    csiRequestInfos.add(new CSIRequestInfo(XPATH_STORE, true));
    csiRequestInfos.add(new CSIRequestInfo(XPATH_UID, true));
    csiRequestParser.parseCSIRequest(request, csiRequestInfos, storeCredentialsRequest);

    // handle authentication token
    Object nodes = csiRequestInfos.get(0).getValue();
    // A cookie token is built only when the parser returned a NodeList. Each attribute becomes one
    // token attribute, so cookie attributes a="1" and b="2" give two entries. An empty list still
    // sets a token that has no attributes.
    if (nodes instanceof NodeList) {
      AuthenticationToken authenticationToken = AuthenticationToken.createCookie();
      NodeList nodeList = (NodeList) nodes;
      for (int i=0; i<nodeList.getLength(); i++) {
        Node node = nodeList.item(i);
        String nodeName = node.getNodeName();
        String nodeValue = node.getNodeValue();
        authenticationToken.addAttribute(nodeName, nodeValue);
      }
      storeCredentialsRequest.setAuthenticationToken(authenticationToken);
    }

    // handle password
    Object password = csiRequestInfos.get(1).getValue();
    // A value that didn't come back as a String leaves its field unset; this check repeats for the
    // store flag and the user id.
    if (password instanceof String) {
      storeCredentialsRequest.setPassword((String) password);
    }

    // handle store flag
    Object store = csiRequestInfos.get(2).getValue();
    if (store instanceof String) {
      // Boolean.valueOf gives true only for "true" in any letter case. Other text, such as "yes"
      // or "1", sets false.
      storeCredentialsRequest.setStore(Boolean.valueOf((String) store));
    }

    // handle user id
    Object userId = csiRequestInfos.get(3).getValue();
    if (userId instanceof String) {
      storeCredentialsRequest.setUserId((String) userId);
    }

    return storeCredentialsRequest;
  }

  protected ICsiResponse doHandle(ICsiRequest csiRequest)
  {
    StoreCredentialsRequest storeCredentialsRequest = (StoreCredentialsRequest) csiRequest;

    StoreCredentialsResponse storeCredentialsResponse = this.authenticationService
        .storeCredentials(storeCredentialsRequest);

    // Overwrites whatever status the service put on its response, so a normal return always
    // reports OK.
    storeCredentialsResponse.setStatus(StatusCode.OK);

    return storeCredentialsResponse;
  }

  protected ICsiResponse doHandleTechnicalError(Exception e)
  {
    // A fresh response is used because no service result exists when an error occurred. A null
    // exception message makes the serializer omit the message element.
    StoreCredentialsResponse storeCredentialsResponse = new StoreCredentialsResponse();
    storeCredentialsResponse.setStatus(StatusCode.ERROR);
    storeCredentialsResponse.setMessage(e.getMessage());
    return storeCredentialsResponse;
  }

  protected String serializeResponse(ICsiResponse csiResponse)
      throws IOException
  {
    StoreCredentialsResponse storeCredentialsResponse = (StoreCredentialsResponse) csiResponse;

    ICsiResponseBuilder csiResponseBuilder = getCSIResponseBuilder();

    csiResponseBuilder.start(csiResponse);

    Map<String, String> attributes = new HashMap<>();

    StatusCode status = storeCredentialsResponse.getStatus();
    // Without a status, the root element is written with no attributes.
    if (status != null) {
      attributes.put(XML_ATTRIBUTE_STATUS, status.getStatus());
    }

    csiResponseBuilder.startElement(XML_ELEMENT_STORE_CREDENTIALS_RESPONSE, attributes);

    String message = storeCredentialsResponse.getMessage();
    if (message != null) {
      csiResponseBuilder.startElement(XML_ELEMENT_MESSAGE, null);
      csiResponseBuilder.characters(message);
      csiResponseBuilder.endElement(XML_ELEMENT_MESSAGE);
    }

    csiResponseBuilder.endElement(XML_ELEMENT_STORE_CREDENTIALS_RESPONSE);
    csiResponseBuilder.finish();

    return csiResponseBuilder.getResult();
  }

  protected void bindAuthenticationService(IAuthenticationService authenticationService)
  {
    this.authenticationService = authenticationService;
  }

  protected void unbindAuthenticationService(IAuthenticationService authenticationService)
  {
    // Clears the reference whichever instance is passed in, so a later doHandle has no service
    // until bind runs again.
    this.authenticationService = null;
  }

}
