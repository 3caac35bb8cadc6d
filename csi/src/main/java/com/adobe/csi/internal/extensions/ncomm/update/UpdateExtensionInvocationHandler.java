/*
 * Handles an update-extensions request by reading the update URL and last ETag from the request
 * XML, asking the bound SMS update service for updates, and writing the result back as XML.
 * deserializeRequest fills an UpdateExtensionsRequest, doHandle turns it into an
 * UpdateExtensionsResponse, and serializeResponse renders that response; doHandleTechnicalError
 * builds an error response from an exception. The service is held in a single field that bind and
 * unbind set and clear.
 */
package com.adobe.csi.internal.extensions.ncomm.update;

import com.adobe.csi.extensions.ISmsUpdateService;
import com.adobe.csi.extensions.ISmsUpdateService.SmsUpdateResult;
import com.adobe.csi.internal.extensions.ncomm.update.UpdateExtensionsResponse.StatusCode;
import com.adobe.csi.ncomm.AbstractExtensionInvocationHandler;
import com.adobe.csi.ncomm.ICsiRequest;
import com.adobe.csi.ncomm.ICsiRequestParser;
import com.adobe.csi.ncomm.ICsiRequestParser.CSIRequestInfo;
import com.adobe.csi.ncomm.ICsiResponse;
import com.adobe.csi.ncomm.ICsiResponseBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateExtensionInvocationHandler extends AbstractExtensionInvocationHandler {

    /**
     * Null until bindSmsUpdateService runs and again after unbind; doHandle reads it on every
     * request.
     */
    private ISmsUpdateService smsUpdateService;

//---------------------------------------------------------------------- Getters & Setters
    
    protected void bindSmsUpdateService(final ISmsUpdateService smsUpdateService) {
        this.smsUpdateService = smsUpdateService;
    }
    
//---------------------------------------------------------------------- Superclass Methods

    @Override
    protected UpdateExtensionsRequest deserializeRequest(final String request) throws IOException {
        // create object representing the request
        final UpdateExtensionsRequest updateExtensionsRequest = new UpdateExtensionsRequest();
        
        // parse the request and set values in the request object
        final ICsiRequestParser csiRequestParser = getCSIRequestParser();
        final List<CSIRequestInfo> csiRequestInfos = new ArrayList<CSIRequestInfo>(1);
        // The order of these two entries matters, because the values are read back below by index:
        // 0 is the URL and 1 is the ETag.
        csiRequestInfos.add(new CSIRequestInfo(XPATH_URL, false));
        csiRequestInfos.add(new CSIRequestInfo(XPATH_ETAG, true));
        csiRequestParser.parseCSIRequest(request, csiRequestInfos, updateExtensionsRequest);
        // copy the parsed values to the request
        Object value = csiRequestInfos.get(0).getValue();
        // Only a String result is copied, so a missing or non-text node leaves the URL null.
        if (value instanceof String) {
            updateExtensionsRequest.setUrl((String) value);
        }
        value = csiRequestInfos.get(1).getValue();
        if (value instanceof String) {
            updateExtensionsRequest.setETag((String) value);
        }
        
        // return request object
        return updateExtensionsRequest;
    }
    
    protected ICsiResponse doHandle(final ICsiRequest csiRequest) {
        // create response object
        final UpdateExtensionsResponse updateExtensionsResponse = new UpdateExtensionsResponse();
        final UpdateExtensionsRequest updateExtensionsRequest = (UpdateExtensionsRequest) csiRequest;
        
        // call SMS update service to check for updates
        final String updateUrlString = updateExtensionsRequest.getUrl();
        final String lastETag = updateExtensionsRequest.getETag();
        try {
            // A null or malformed URL string throws MalformedURLException here, which the catch
            // below turns into an error response.
            final URL updateUrl = new URL(updateUrlString);
            final SmsUpdateResult checkForUpdatesResult =
                                            smsUpdateService.checkForUpdates(updateUrl, lastETag);
            // Status is set only after checkForUpdates returns, so a throwing call never leaves ok
            // in place.
            updateExtensionsResponse.setStatus(StatusCode.ok);
            // No result means the ETag is unchanged, so the last one stays current.
            updateExtensionsResponse.setETag(checkForUpdatesResult != null ? checkForUpdatesResult.getETag() : lastETag);
        } catch (Exception e) {
            // In this branch the ETag is never set, so it stays null; an unbound service ends up
            // here too, through a NullPointerException.
            updateExtensionsResponse.setStatus(StatusCode.error);
            updateExtensionsResponse.setMessage(e.getMessage());
        }
        
        // return response object
        return updateExtensionsResponse;
    }
    
    /**
     * Builds the same error shape as doHandle's catch branch: error status and the exception's
     * message, with no ETag.
     */
    protected ICsiResponse doHandleTechnicalError(final Exception e) {
        final UpdateExtensionsResponse updateExtensionsResponse = new UpdateExtensionsResponse();
        updateExtensionsResponse.setStatus(StatusCode.error);
        updateExtensionsResponse.setMessage(e.getMessage());
        return updateExtensionsResponse;
    }
    
    /**
     * Writes one updateExtensionsResponse element with an optional status attribute, an optional
     * message child and an etag child. For example, status ok, no message and ETag abc give
     * status="ok" on the root with only an etag child.
     */
    protected String serializeResponse(final ICsiResponse csiResponse) throws IOException {
        final UpdateExtensionsResponse updateExtensionsResponse = (UpdateExtensionsResponse) csiResponse;
        final ICsiResponseBuilder csiResponseBuilder = getCSIResponseBuilder();
        csiResponseBuilder.start(csiResponse);
        
        // add status attribute if response object has status
        final Map<String, String> attributes = new HashMap<String, String>();
        final StatusCode status = updateExtensionsResponse.getStatus();
        if (status != null) {
            // The enum's default toString yields the constant name, so the attribute reads ok or
            // error.
            attributes.put(XML_ATTRIBUTE_STATUS, status.toString());
        }
        csiResponseBuilder.startElement(XML_ELEMENT_UPDATE_EXTENSIONS_RESPONSE, attributes);
        
        // add message element if response object has message
        final String message = updateExtensionsResponse.getMessage();
        if (message != null) {
            csiResponseBuilder.startElement(XML_ELEMENT_MESSAGE, null);
            csiResponseBuilder.characters(message);
            csiResponseBuilder.endElement(XML_ELEMENT_MESSAGE);
        }
        // always add etag element
        csiResponseBuilder.startElement(XML_ELEMENT_ETAG, null);
        csiResponseBuilder.characters(updateExtensionsResponse.getETag());
        csiResponseBuilder.endElement(XML_ELEMENT_ETAG);
        
        // Children are closed before the root, and finish runs before getResult so the builder's
        // output is complete.
        csiResponseBuilder.endElement(XML_ELEMENT_UPDATE_EXTENSIONS_RESPONSE);
        csiResponseBuilder.finish();
        return csiResponseBuilder.getResult();
    }

//---------------------------------------------------------------------- Implementation Helpers
    
    protected void unbindSmsUpdateService(final ISmsUpdateService smsUpdateService) {
        // The argument is ignored; the field is simply cleared, so requests handled afterwards get
        // an error response.
        this.smsUpdateService = null;
    }
    
//---------------------------------------------------------------------- Static Final Variables
    
    private static final String XPATH_URL = "//updateExtensionsRequest/url/text()";
    /**
     * The request uses the element name ETag, while the response writes etag in lowercase.
     */
    private static final String XPATH_ETAG = "//updateExtensionsRequest/ETag/text()";
    
    private static final String XML_ELEMENT_UPDATE_EXTENSIONS_RESPONSE = "updateExtensionsResponse";
    private static final String XML_ELEMENT_MESSAGE = "message";
    private static final String XML_ELEMENT_ETAG = "etag";
    private static final String XML_ATTRIBUTE_STATUS = "status";
}
