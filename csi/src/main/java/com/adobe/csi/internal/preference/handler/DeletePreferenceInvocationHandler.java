/*
 * Handles a delete-preference call from start to finish. deserializeRequest pulls the key
 * attribute out of the incoming XML request. doHandle refuses a blank key and asks the bound
 * IPreferenceService to delete that key for the request's extension id. serializeResponse writes
 * the result as a deletePreferencesResponse element with key and status attributes and an optional
 * message child. The preferenceService field is set by bindPreferenceService and cleared by
 * unbindPreferenceService, so doHandle relies on a bind having happened first; a
 * PreferenceServiceException from the service becomes an error response instead of propagating.
 */
package com.adobe.csi.internal.preference.handler;

import com.adobe.csi.ncomm.AbstractExtensionInvocationHandler;
import com.adobe.csi.ncomm.ICsiRequest;
import com.adobe.csi.ncomm.ICsiRequestParser;
import com.adobe.csi.ncomm.ICsiResponse;
import com.adobe.csi.ncomm.ICsiResponseBuilder;
import com.adobe.csi.preference.DeletePreferenceRequest;
import com.adobe.csi.preference.DeletePreferenceResponse;
import com.adobe.csi.preference.IPreferenceService;
import com.adobe.csi.preference.PreferenceServiceException;
import com.adobe.csi.preference.StatusCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for the {@code deletePreferences} operation.
 */
public class DeletePreferenceInvocationHandler extends
                                                AbstractExtensionInvocationHandler
{
    /**
     * XPath for the single value read from the request; its result is read back from index 0 of
     * the list built in deserializeRequest.
     */
    private static final String XPATH_KEY = "//deletePreferencesRequest/@key";

    private static final String XML_ELEMENT_DELETE_PREFERENCES_RESULT =
                                                                        "deletePreferencesResponse";

    private static final String XML_ATTRIBUTE_KEY = "key";

    private static final String XML_ATTRIBUTE_STATUS = "status";

    private static final String XML_ELEMENT_MESSAGE = "message";

    /**
     * Shared by every call to doHandle; it is null before a bind and after an unbind.
     */
    private IPreferenceService preferenceService;

    protected void bindPreferenceService(IPreferenceService preferenceService)
    {
        this.preferenceService = preferenceService;
    }

    /**
     * @see com.adobe.csi.ncomm.AbstractExtensionInvocationHandler#deserializeRequest(java.lang.String)
     */
    @Override
    protected DeletePreferenceRequest deserializeRequest(String serializedRequest)
            throws IOException
    {
        DeletePreferenceRequest deletePreferenceRequest = new DeletePreferenceRequest();
        // Set the key to delete
        ICsiRequestParser requestParser = getCSIRequestParser();
        // The parser fills each CSIRequestInfo with the value found at its XPath, so an entry's
        // position in this list is how its value is found again below.
        List<ICsiRequestParser.CSIRequestInfo> xPathList = new ArrayList<ICsiRequestParser.CSIRequestInfo>(1);
        xPathList.add(new ICsiRequestParser.CSIRequestInfo(XPATH_KEY, false));
        requestParser.parseCSIRequest(serializedRequest, xPathList, deletePreferenceRequest);
        Object key = xPathList.get(0).getValue();
        // Only a String result is accepted; any other result, including none, leaves the key unset
        // on the request.
        if (key instanceof String)
        {
            deletePreferenceRequest.setKey((String) key);
        }
        return deletePreferenceRequest;
    }

    protected ICsiResponse doHandle(ICsiRequest request)
    {
        DeletePreferenceResponse response = new DeletePreferenceResponse();
        DeletePreferenceRequest deletePreferenceRequest = (DeletePreferenceRequest) request;
        try
        {
            // The key is trimmed before the check, so a key of "  " counts as empty and is
            // refused. The exception is caught just below, giving an error response that still
            // echoes the untrimmed key "  ".
            if ("".equals(deletePreferenceRequest.getKey().trim()))
            {
                throw new PreferenceServiceException("Empty key value not permitted");
            }
            preferenceService.deletePreference(deletePreferenceRequest.getExtensionId(),
                                               deletePreferenceRequest.getKey());
            // The key and ok status are set only after the delete returned without throwing.
            response.setKey(deletePreferenceRequest.getKey());
            response.setStatus(StatusCode.ok);
        }
        catch (PreferenceServiceException e)
        {
            if (deletePreferenceRequest != null)
            {
                response.setKey(deletePreferenceRequest.getKey());
            }
            response.setStatus(StatusCode.error);
            // The client receives fixed text localized for the request's locale, not the
            // exception's own message.
            response.setMessage(getLocalizationService().getLocalizedMessage(getClass()
                                                                                     .getClassLoader(),
                                                                             "com.adobe.csi.preference.deletePreference.failed",
                                                                             request.getLocale()));
        }

        return response;
    }

    /**
     * Builds an error response from the given exception's message alone; no key is set, so the
     * serialized element carries only a status attribute and the message.
     */
    protected ICsiResponse doHandleTechnicalError(Exception e)
    {
        DeletePreferenceResponse response = new DeletePreferenceResponse();
        response.setStatus(StatusCode.error);
        response.setMessage(e.getMessage());
        return response;
    }

    protected String serializeResponse(ICsiResponse response)
            throws IOException
    {
        DeletePreferenceResponse deletePreferenceResponse = (DeletePreferenceResponse) response;

        ICsiResponseBuilder responseBuilder = getCSIResponseBuilder();
        responseBuilder.start(response);
        // Null fields are left out of the map, so an absent key or status yields no attribute
        // rather than an empty one.
        Map<String, String> attributes = new HashMap<String, String>();
        String key = deletePreferenceResponse.getKey();
        if (key != null)
        {
            attributes.put(XML_ATTRIBUTE_KEY, key);
        }

        StatusCode statusCode = deletePreferenceResponse.getStatus();
        if (statusCode != null)
        {
            attributes.put(XML_ATTRIBUTE_STATUS, statusCode.toString());
        }
        responseBuilder.startElement(XML_ELEMENT_DELETE_PREFERENCES_RESULT, attributes);

        // The message becomes a child element with text content, not an attribute; it is set only
        // on the error paths.
        String message = deletePreferenceResponse.getMessage();
        if (message != null)
        {
            responseBuilder.startElement(XML_ELEMENT_MESSAGE, null);
            responseBuilder.characters(message);
            responseBuilder.endElement(XML_ELEMENT_MESSAGE);
        }
        responseBuilder.endElement(XML_ELEMENT_DELETE_PREFERENCES_RESULT);

        responseBuilder.finish();
        return responseBuilder.getResult();
    }

    protected void unbindPreferenceService(IPreferenceService preferenceService)
    {
        // Clears the field whatever instance is passed in.
        this.preferenceService = null;
    }
}
