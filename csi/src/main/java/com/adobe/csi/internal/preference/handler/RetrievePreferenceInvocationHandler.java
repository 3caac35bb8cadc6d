/*
 * Handles a retrieve-preference call. deserializeRequest reads the key attribute from the XML
 * request, and doHandle looks up the stored value and its type string through the bound
 * IPreferenceService for the request's extension id. serializeResponse then emits a
 * retrievePreferencesResponse element whose key, status, type and value attributes appear only
 * when set, plus an optional message child. The preferenceService field is set by
 * bindPreferenceService and cleared by unbindPreferenceService, so doHandle needs a bind first.
 * Failure takes two shapes: a service exception yields a localized message, while a missing value
 * yields a fixed English one.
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
import com.adobe.csi.preference.RetrievePreferenceRequest;
import com.adobe.csi.preference.RetrievePreferenceResponse;
import com.adobe.csi.preference.StatusCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for the {@code retrievePreferences} operation.
 */
public class RetrievePreferenceInvocationHandler extends
                                                AbstractExtensionInvocationHandler
{
    /**
     * Single XPath read by deserializeRequest; its value is taken back from index 0 of the list.
     */
    private static final String XPATH_KEY = "//retrievePreferencesRequest/@key";

    private static final String XML_ELEMENT_RETRIEVE_PREFERENCES_RESULT =
                                                                            "retrievePreferencesResponse";

    private static final String XML_ATTRIBUTE_KEY = "key";

    private static final String XML_ATTRIBUTE_TYPE = "type";

    private static final String XML_ATTRIBUTE_VALUE = "value";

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
    protected RetrievePreferenceRequest deserializeRequest(String serializedRequest)
            throws IOException
    {
        RetrievePreferenceRequest retrievePreferenceRequest = new RetrievePreferenceRequest();
        // Set the key to retrieve
        ICsiRequestParser requestParser = getCSIRequestParser();
        // The parser writes each result into the matching CSIRequestInfo, so list position is how
        // the key is found after parsing.
        List<ICsiRequestParser.CSIRequestInfo> xPathList = new ArrayList<ICsiRequestParser.CSIRequestInfo>(1);
        xPathList.add(new ICsiRequestParser.CSIRequestInfo(XPATH_KEY, false));
        requestParser.parseCSIRequest(serializedRequest, xPathList, retrievePreferenceRequest);
        Object key = xPathList.get(0).getValue();
        // A non-String result, or no result, leaves the key unset on the request.
        if (key instanceof String)
        {
            retrievePreferenceRequest.setKey((String) key);
        }
        return retrievePreferenceRequest;
    }

    protected ICsiResponse doHandle(ICsiRequest request)
    {
        RetrievePreferenceResponse response = new RetrievePreferenceResponse();
        RetrievePreferenceRequest retrievePreferenceRequest = (RetrievePreferenceRequest) request;
        try
        {
            // Blank keys are refused after trimming, so a key of "\t" becomes "" and is rejected;
            // the exception is caught below and turned into an error response.
            if ("".equals(retrievePreferenceRequest.getKey().trim()))
            {
                throw new PreferenceServiceException("Empty key value not permitted");
            }
            // A null value is treated as a missed lookup and handled in the else branch, and the
            // type is fetched only when a value exists.
            String value =
                           preferenceService.retrievePreference(retrievePreferenceRequest.getExtensionId(),
                                                                retrievePreferenceRequest.getKey());
            if (value != null)
            {
                String type =
                              preferenceService.retrievePreferenceType(retrievePreferenceRequest.getExtensionId(),
                                                                       retrievePreferenceRequest.getKey());
                PreferenceType prefType = null;
                // The stored type string is compared with each PreferenceType's toString ignoring
                // case, so a type differing only in letter case still matches. If nothing matches,
                // prefType stays null.
                for (PreferenceType t : PreferenceType.values())
                {
                    if (t.toString().equalsIgnoreCase(type))
                    {
                        prefType = t;
                        break;
                    }
                }
                // Status ok is set even when prefType is null, so a caller can receive a value
                // with no type attribute.
                response.setKey(retrievePreferenceRequest.getKey());
                response.setType(prefType);
                response.setValue(value);
                response.setStatus(StatusCode.ok);
            }
            else
            {
                // The key is still echoed so the caller can tell which lookup missed; unlike the
                // catch block, this message is fixed English text and is not localized.
                response.setKey(retrievePreferenceRequest.getKey());
                response.setStatus(StatusCode.error);
                response.setMessage("Failed to retrieve preferences.");
            }
        }
        catch (PreferenceServiceException e)
        {
            if (retrievePreferenceRequest != null)
            {
                response.setKey(retrievePreferenceRequest.getKey());
            }
            response.setStatus(StatusCode.error);
            // Only a localized fixed text for the request's locale reaches the client; the
            // exception's message is not used.
            response.setMessage(getLocalizationService().getLocalizedMessage(getClass().getClassLoader(),
                                                                             "com.adobe.csi.preference.retrievePreference.failed",
                                                                             request.getLocale()));
        }

        return response;
    }

    /**
     * Builds an error response from the exception's message alone, with no key, type or value, so
     * only status and message are serialized.
     */
    protected ICsiResponse doHandleTechnicalError(Exception e)
    {
        RetrievePreferenceResponse response = new RetrievePreferenceResponse();
        response.setStatus(StatusCode.error);
        response.setMessage(e.getMessage());
        return response;
    }

    protected String serializeResponse(ICsiResponse response)
            throws IOException
    {
        RetrievePreferenceResponse retrievePreferenceResponse = (RetrievePreferenceResponse) response;

        ICsiResponseBuilder responseBuilder = getCSIResponseBuilder();
        responseBuilder.start(response);
        // Each field is added only when non-null, so an error response has no type or value
        // attribute.
        Map<String, String> attributes = new HashMap<String, String>();
        String key = retrievePreferenceResponse.getKey();
        if (key != null)
        {
            attributes.put(XML_ATTRIBUTE_KEY, key);
        }

        StatusCode statusCode = retrievePreferenceResponse.getStatus();
        if (statusCode != null)
        {
            attributes.put(XML_ATTRIBUTE_STATUS, statusCode.toString());
        }

        PreferenceType type = retrievePreferenceResponse.getType();
        if (type != null)
        {
            attributes.put(XML_ATTRIBUTE_TYPE, type.toString());
        }

        // On success the whole result is carried as attributes of a single element; no child
        // elements are written.
        String value = retrievePreferenceResponse.getValue();
        if (value != null)
        {
            attributes.put(XML_ATTRIBUTE_VALUE, value);
        }

        responseBuilder.startElement(XML_ELEMENT_RETRIEVE_PREFERENCES_RESULT, attributes);

        // The message is written as a child element's text and appears only on the error paths.
        String message = retrievePreferenceResponse.getMessage();
        if (message != null)
        {
            responseBuilder.startElement(XML_ELEMENT_MESSAGE, null);
            responseBuilder.characters(message);
            responseBuilder.endElement(XML_ELEMENT_MESSAGE);
        }
        responseBuilder.endElement(XML_ELEMENT_RETRIEVE_PREFERENCES_RESULT);

        responseBuilder.finish();
        return responseBuilder.getResult();
    }

    protected void unbindPreferenceService(IPreferenceService preferenceService)
    {
        // Clears the field whatever instance is passed in.
        this.preferenceService = null;
    }
}
