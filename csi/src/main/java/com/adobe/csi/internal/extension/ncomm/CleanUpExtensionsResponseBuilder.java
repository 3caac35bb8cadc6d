/*
 * Serializes a clean-up response into an XML string: a cleanUpExtensionsResponse root with an
 * optional status attribute and an optional message child. build sends SAX events into an identity
 * TransformerHandler that writes to a StringWriter, with UTF-8 declared and indentation turned on.
 * SAX and configuration errors become IOException with the original message.
 */
package com.adobe.csi.internal.extension.ncomm;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class CleanUpExtensionsResponseBuilder
{
  private static final String XML_ATTRIBUTE_STATUS = "status";
  private static final String XML_ELEMENT_CLEAN_UP_EXTENSIONS_RESULT = "cleanUpExtensionsResponse";
  private static final String XML_ELEMENT_MESSAGE = "message";

  public String build( final CleanUpExtensionsResponse cleanUpExtensionsResponse ) throws IOException
  {
    StringWriter stringWriter = new StringWriter();

    // If the platform factory is not a SAXTransformerFactory, this cast throws ClassCastException,
    // which is not caught here.
    SAXTransformerFactory saxTransformerFactory = (SAXTransformerFactory) TransformerFactory
        .newInstance();

    try
    {
      TransformerHandler transformerHandler = saxTransformerFactory.newTransformerHandler();

      Transformer serializer = transformerHandler.getTransformer();

      // ENCODING only sets the encoding named in the XML declaration; the StringWriter holds
      // characters, so nothing is encoded to bytes here.
      serializer.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
      serializer.setOutputProperty( OutputKeys.INDENT, "yes" );

      transformerHandler.setResult( new StreamResult( stringWriter ) );

      transformerHandler.startDocument();

      AttributesImpl attributes = new AttributesImpl();

      StatusCode status = cleanUpExtensionsResponse.getStatus();
      // A null status leaves the attribute out entirely; StatusCode.ok is written as status="ok".
      if( status != null )
      {
        attributes.addAttribute( "", "", XML_ATTRIBUTE_STATUS, null, status.toString() );
      }

      transformerHandler.startElement( "", "", XML_ELEMENT_CLEAN_UP_EXTENSIONS_RESULT, attributes );

      String message = cleanUpExtensionsResponse.getMessage();
      // The message is passed as character data, so the serializer escapes characters such as &
      // and <.
      if( message != null )
      {
        transformerHandler.startElement( "", "", XML_ELEMENT_MESSAGE, new AttributesImpl() );
        transformerHandler.characters( message.toCharArray(), 0, message.length() );
        transformerHandler.endElement( "", "", XML_ELEMENT_MESSAGE );
      }

      transformerHandler.endElement( "", "", XML_ELEMENT_CLEAN_UP_EXTENSIONS_RESULT );

      transformerHandler.endDocument();
    }
    catch( SAXException e )
    {
      throw new IOException( e.getMessage() );
    }
    catch( TransformerConfigurationException e )
    {
      throw new IOException( e.getMessage() );
    }

    // Holds the complete document only after endDocument has finished the serialization.
    return stringWriter.toString();
  }
}
