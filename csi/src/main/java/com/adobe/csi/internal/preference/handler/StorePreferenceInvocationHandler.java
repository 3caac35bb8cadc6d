/*
 * Handles a store-preference call. deserializeRequest reads the key, type and value attributes
 * from the XML request, converting the type text to a PreferenceType while parsing. doHandle
 * refuses a blank key and passes extension id, key, value and type to the bound
 * IPreferenceService. serializeResponse writes a storePreferencesResponse element with key and
 * status attributes and an optional message child. The preferenceService field is set by
 * bindPreferenceService and cleared by unbindPreferenceService, so doHandle needs a bind first; a
 * PreferenceServiceException becomes an error response with a localized message.
 */
package com.adobe.csi.internal.preference.handler;

import com.adobe.csi.ncomm.AbstractExtensionInvocationHandler;
import com.adobe.csi.ncomm.ICsiRequest;
import com.adobe.csi.ncomm.ICsiRequestParser;
import com.adobe.csi.ncomm.ICsiResponse;
import com.adobe.csi.ncomm.ICsiResponseBuilder;
import com.adobe.csi.preference.IPreferenceService;
import com.adobe.csi.preference.PreferenceServiceException;
import com.adobe.csi.preference.PreferenceType;
import com.adobe.csi.preference.StatusCode;
import com.adobe.csi.preference.StorePreferenceRequest;
import com.adobe.csi.preference.StorePreferenceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for the {@code storePreferences} operation.
 */
public class StorePreferenceInvocationHandler extends
                                                AbstractExtensionInvocationHandler
{
    /**
     * These three XPaths are added to the parser list in this order, and their results are read
     * back at indices 0, 1 and 2.
     */
    private static final String XPATH_KEY = "//storePreferencesRequest/@key";

    private static final String XPATH_TYPE = "//storePreferencesRequest/@type";

    private static final String XPATH_VALUE = "//storePreferencesRequest/@value";

    private static final String XML_ELEMENT_STORE_PREFERENCES_RESULT =
                                                                       "storePreferencesResponse";

    private static final String XML_ATTRIBUTE_KEY = "key";

    private static final String XML_ATTRIBUTE_STATUS = "status";

    private static final String XML_ELEMENT_MESSAGE = "message";

    private IPreferenceService preferenceService;

    protected void bindPreferenceService(IPreferenceService preferenceService)
    {
        this.preferenceService = preferenceService;
    }

    /**
     * @see com.adobe.csi.ncomm.AbstractExtensionInvocationHandler#deserializeRequest(java.lang.String)
     */
    @Override
    protected StorePreferenceRequest deserializeRequest(String serializedRequest)
            throws IOException
    {
        StorePreferenceRequest storePreferenceRequest = new StorePreferenceRequest();
        // Set the key, type and value to store
        ICsiRequestParser requestParser = getCSIRequestParser();
        // Reordering the adds below would shift which index holds key, type or value, breaking the
        // reads that follow.
        List<ICsiRequestParser.CSIRequestInfo> xPathList = new ArrayList<ICsiRequestParser.CSIRequestInfo>(3);
        xPathList.add(new ICsiRequestParser.CSIRequestInfo(XPATH_KEY, false));
        xPathList.add(new ICsiRequestParser.CSIRequestInfo(XPATH_TYPE, false));
        xPathList.add(new ICsiRequestParser.CSIRequestInfo(XPATH_VALUE, false));
        requestParser.parseCSIRequest(serializedRequest, xPathList, storePreferenceRequest);
        Object key = xPathList.get(0).getValue();
        // Each attribute is copied only when it came back as a String; a missing one leaves that
        // field unset on the request.
        if (key instanceof String)
        {
            storePreferenceRequest.setKey((String) key);
        }

        Object type = xPathList.get(1).getValue();
        if (type instanceof String)
        {
            // The type text is converted here, so the raw string is not kept on the request and
            // the service receives the enum.
            storePreferenceRequest.setType(PreferenceType.toPreferenceType((String) type));
        }

        Object value = xPathList.get(2).getValue();
        if (value instanceof String)
        {
            storePreferenceRequest.setValue((String) value);
        }
        return storePreferenceRequest;
    }

    protected ICsiResponse doHandle(ICsiRequest request)
    {
        StorePreferenceResponse response = new StorePreferenceResponse();
        StorePreferenceRequest storePreferenceRequest = (StorePreferenceRequest) request;
        try
        {
            // Only the key is checked for blank; type and value go to the service as they are,
            // including unset ones.
            if ("".equals(storePreferenceRequest.getKey().trim()))
            {
                throw new PreferenceServiceException("Empty key value not permitted");
            }
            preferenceService.storePreference(storePreferenceRequest.getExtensionId(),
                                              storePreferenceRequest.getKey(),
                                              storePreferenceRequest.getValue(),
                                              storePreferenceRequest.getType());
            // Only the key and ok status are returned on success; the stored value and type are
            // not echoed back.
            response.setKey(storePreferenceRequest.getKey());
            response.setStatus(StatusCode.ok);
        }
        catch (PreferenceServiceException e)
        {
            if (storePreferenceRequest != null)
            {
                response.setKey(storePreferenceRequest.getKey());
            }
            response.setStatus(StatusCode.error);
            // The client receives fixed text localized for the request's locale rather than the
            // exception's message.
            response.setMessage(getLocalizationService().getLocalizedMessage(getClass()
                                                                                     .getClassLoader(),
                                                                             "com.adobe.csi.preference.storePreference.failed",
                                                                             request.getLocale()));
        }

        return response;
    }

    /**
     * Builds an error response from the exception's message alone; with no key set, only status
     * and message are serialized.
     */
    protected ICsiResponse doHandleTechnicalError(Exception e)
    {
        StorePreferenceResponse response = new StorePreferenceResponse();
        response.setStatus(StatusCode.error);
        response.setMessage(e.getMessage());
        return response;
    }

    protected String serializeResponse(ICsiResponse response)
            throws IOException
    {
        StorePreferenceResponse storePreferenceResponse = (StorePreferenceResponse) response;

        ICsiResponseBuilder responseBuilder = getCSIResponseBuilder();
        responseBuilder.start(response);
        // Null fields are skipped, so a response without a key carries only the status attribute.
        Map<String, String> attributes = new HashMap<String, String>();
        String key = storePreferenceResponse.getKey();
        if (key != null)
        {
            attributes.put(XML_ATTRIBUTE_KEY, key);
        }

        StatusCode statusCode = storePreferenceResponse.getStatus();
        if (statusCode != null)
        {
            attributes.put(XML_ATTRIBUTE_STATUS, statusCode.toString());
        }
        responseBuilder.startElement(XML_ELEMENT_STORE_PREFERENCES_RESULT, attributes);

        // The message becomes a child element's text and is set only on the error paths.
        String message = storePreferenceResponse.getMessage();
        if (message != null)
        {
            responseBuilder.startElement(XML_ELEMENT_MESSAGE, null);
            responseBuilder.characters(message);
            responseBuilder.endElement(XML_ELEMENT_MESSAGE);
        }
        responseBuilder.endElement(XML_ELEMENT_STORE_PREFERENCES_RESULT);

        responseBuilder.finish();
        return responseBuilder.getResult();
    }

    protected void unbindPreferenceService(IPreferenceService preferenceService)
    {
        // Clears the field whatever instance is passed in.
        this.preferenceService = null;
    }
}
