/*
 * Handles a clean-up invocation. It parses the XML request string, asks the bound manifest
 * controller to delete superfluous versions, and answers with an XML response built by
 * CleanUpExtensionsResponseBuilder. OSGi must supply the controller and the SAX parser factory
 * through the bind methods before handle is called. An IOException from parsing or clean-up
 * becomes an error response carrying its message; success gives status ok.
 */
package com.adobe.csi.internal.extension.ncomm;

import com.adobe.csi.extension.IManifestControllerService;
import com.adobe.csi.ncomm.IExtensionInvocationHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.SAXParserFactory;

public class CleanUpInvocationHandler implements IExtensionInvocationHandler
{
  private IManifestControllerService manifestControllerService;
  private SAXParserFactory saxParserFactory;
  
  public String handle( String extensionId, String request ) throws Exception
  {
    CleanUpExtensionsResponse cleanUpExtensionsResponse = new CleanUpExtensionsResponse();

    CleanUpExtensionsRequest cleanUpExtensionsRequest = null;
    
    try
    {
      // Parsing comes first, so a malformed request stops before any version is deleted.
      cleanUpExtensionsRequest = this.deserializeRequest( request );
      
      // Only IOExceptions are turned into an error response; any other exception leaves handle
      // through its throws clause.
      this.manifestControllerService.deleteSuperfluousVersions();
      
      cleanUpExtensionsResponse.setStatus( StatusCode.ok );
    }
    catch( IOException e )
    {
      cleanUpExtensionsResponse.setStatus( StatusCode.error );
      cleanUpExtensionsResponse.setMessage( e.getMessage() );
    }

    // Stays null if serialization fails, in which case handle prints the stack trace and returns
    // null.
    String result = null;
    
    try
    {
      result = this.serialize( cleanUpExtensionsResponse );
    }
    catch( IOException e )
    {
      e.printStackTrace();
    }

    return result;
  }

  
  /*
   * OSGI bind.
   * 
   * INTERNAL METHOD.
   */
  
  protected void bindManifestControllerService(IManifestControllerService manifestControllerService)
  {
    this.manifestControllerService = manifestControllerService;
  }
  
  
  /*
   * OSGI bind.
   * 
   * INTERNAL METHOD.
   */
  
  protected void bindSaxParserFactory(SAXParserFactory saxParserFactory)
  {
    this.saxParserFactory = saxParserFactory;
  }
  
  
  /*
   * OSGI unbind.
   * 
   * INTERNAL METHOD.
   */
  
  protected void unbindManifestControllerService(IManifestControllerService manifestControllerService)
  {
    this.manifestControllerService = null;
  }
  
  
  /*
   * OSGI unbind.
   * 
   * INTERNAL METHOD.
   */
  
  protected void unbindSaxParserFactory(SAXParserFactory saxParserFactory)
  {
    this.saxParserFactory = null;
  }
  
  private CleanUpExtensionsRequest deserializeRequest( final String request ) throws IOException
  {
    CleanUpExtensionsRequestParser cleanUpExtensionsRequestParser = new CleanUpExtensionsRequestParser( this.saxParserFactory );

    // UTF-8 is a charset every Java platform must support, so the encoding lookup itself does not
    // fail.
    return cleanUpExtensionsRequestParser.parse( new ByteArrayInputStream( request.getBytes( "UTF-8" ) ) );
  }

  private String serialize(final CleanUpExtensionsResponse cleanUpExtensionsResponse) throws IOException
  {
    // A new builder is made for each response; it keeps no state between calls.
    CleanUpExtensionsResponseBuilder cleanUpExtensionsResponseBuilder = new CleanUpExtensionsResponseBuilder();

    return cleanUpExtensionsResponseBuilder.build( cleanUpExtensionsResponse );
  }
}
