/*
 * Handles an extension update request by parsing the request text into a request object, turning
 * its URL string into a URL and asking the manifest controller service to check that location for
 * extension updates. It then serializes an ok or error response. Both services are set and cleared
 * through the bind and unbind methods, so both must be bound before handle is called.
 */
package com.adobe.csi.internal.extension.ncomm;

import com.adobe.csi.extension.IManifestControllerService;
import com.adobe.csi.ncomm.IExtensionInvocationHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

public class UpdateInvocationHandler implements IExtensionInvocationHandler
{
	private IManifestControllerService manifestControllerService;
	private SAXParserFactory saxParserFactory;

	public String handle(String extensionId, String request) throws Exception
	{
		UpdateExtensionsRequest updateExtensionsRequest = null;
		UpdateExtensionsResponse updateExtensionsResponse = new UpdateExtensionsResponse();

		try
		{
			updateExtensionsRequest = deserializeRequest(request);

			String urlString = updateExtensionsRequest.getUrl();

			// A malformed URL throws MalformedURLException, a subclass of IOException, so it ends
			// up as an error status like a parse failure. Other exceptions propagate out of
			// handle.
			URL url = new URL(urlString);

			manifestControllerService.checkForExtensionUpdates(url, true);
			
			updateExtensionsResponse.setStatus(StatusCode.ok);
		}
		catch (IOException e)
		{
			updateExtensionsResponse.setStatus(StatusCode.error);	
			updateExtensionsResponse.setMessage(e.getMessage());
		}

		String result = null;

		try
		{
			result = serialize(updateExtensionsResponse);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	protected void bindManifestControllerService(IManifestControllerService manifestControllerService)
	{
		this.manifestControllerService = manifestControllerService;
	}

	protected void bindSaxParserFactory(SAXParserFactory saxParserFactory)
	{
		this.saxParserFactory = saxParserFactory;
	}

	/**
	 * The field is cleared whatever service is passed in.
	 */
	protected void unbindManifestControllerService(IManifestControllerService manifestControllerService)
	{
		this.manifestControllerService = null;
	}

	protected void unbindSaxParserFactory(SAXParserFactory saxParserFactory)
	{
		this.saxParserFactory = null;
	}

	private UpdateExtensionsRequest deserializeRequest(String request) throws IOException
	{
		UpdateExtensionsRequestParser updateExtensionsRequestParser = new UpdateExtensionsRequestParser(saxParserFactory);
		// The request is encoded as UTF-8 bytes so the SAX-based parser can read it as a stream.
		return updateExtensionsRequestParser.parse(new ByteArrayInputStream(request.getBytes("UTF-8")));
	}

	private String serialize(UpdateExtensionsResponse updateExtensionsResponse) throws IOException
	{
		UpdateExtensionsResponseBuilder builder = new UpdateExtensionsResponseBuilder();
		return builder.build(updateExtensionsResponse);
	}
}
