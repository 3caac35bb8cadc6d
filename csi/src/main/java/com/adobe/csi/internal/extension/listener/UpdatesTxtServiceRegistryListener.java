/*
 * Keeps a readable history of the user manifest: each manifestChanged call appends a timestamped
 * table to logs/updates.txt under the working directory. OSGi binds the manifest persistence and
 * service registry services, then calls activate, which fixes the target File. writeUpdatesFile
 * loads the current manifest through the persistence service and formats its etag, ttl and bundle
 * rows. The file is opened for appending, so every change adds a new block after the earlier ones.
 * IOExceptions are logged at ERROR and not rethrown, so a failed write does not reach the caller
 * of manifestChanged.
 */
package com.adobe.csi.internal.extension.listener;

import com.adobe.csi.core.IManifestPersistenceService;
import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.IServiceRegistryListener;
import com.adobe.csi.core.logging.Level;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.core.model.ExtensionBundle;
import com.adobe.csi.core.model.UserManifest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Formatter;
import java.util.Set;

import org.osgi.service.component.ComponentContext;

public class UpdatesTxtServiceRegistryListener implements IServiceRegistryListener
{
  /**
   * Resolved once when the class loads, so a later change to the user.dir property does not move
   * the file.
   */
  private static final String LOCATION = System.getProperty( "user.dir" ) + "/logs/updates.txt";
  private static final Logger LOGGER = Logger.getLogger( UpdatesTxtServiceRegistryListener.class );
  
  private IManifestPersistenceService manifestPersistenceService;
  private IServiceRegistry serviceRegistry;
  /**
   * Set in activate and null until then, so writeUpdatesFile depends on activate having run first.
   */
  private File updatesFile;

  /*
   * (non-Javadoc)
   * @see com.adobe.csi.core.IServiceRegistryListener#manifestChanged()
   */

  @Override
  public void manifestChanged()
  {
    // Runs on the caller's thread, so the notifying code waits until the whole block is written.
    this.writeUpdatesFile();
  }

  
  /*
   * OSGI activate.
   * 
   * INTERNAL METHOD.
   */
  
  protected void activate( ComponentContext context ) throws Exception
  {
    if( LOGGER.isLogging( Level.INFO ) )
    {
      LOGGER.info( "Activating IServiceRegistryListener: " + FallbackFileServiceRegistryListener.class );
    }
    
    // Only builds the path; the file and its logs directory are created on the first write.
    this.updatesFile = new File( LOCATION );
  }

  
  /*
   * OSGI bind.
   * 
   * INTERNAL METHOD.
   */
  
  protected void bindManifestPersistenceService( IManifestPersistenceService manifestPersistenceService )
  {
    this.manifestPersistenceService = manifestPersistenceService;
  }


  /*
   * OSGI bind.
   * 
   * INTERNAL METHOD.
   */
  
  protected void bindServiceRegistry( IServiceRegistry serviceRegistry )
  {
    this.serviceRegistry = serviceRegistry;
  }
  
  
  /*
   * OSGI deactivate.
   * 
   * INTERNAL METHOD.
   */
  
  protected void deactivate( ComponentContext context )
  {
    if( LOGGER.isLogging( Level.INFO ) )
    {
      LOGGER.info( "Deactivating IServiceRegistryListener: " + FallbackFileServiceRegistryListener.class );
    }
  }
  
  
  /*
   * OSGI unbind.
   * 
   * INTERNAL METHOD.
   */
  
  protected void unbindManifestPersistenceService( IManifestPersistenceService manifestPersistenceService )
  {
    // The argument is ignored; after this, writeUpdatesFile has no service to load the manifest
    // from until another one is bound.
    this.manifestPersistenceService = null;
  }


  /*
   * OSGI unbind.
   * 
   * INTERNAL METHOD.
   */
  
  protected void unbindServiceRegistry( IServiceRegistry serviceRegistry )
  {
    this.serviceRegistry = null;
  }
  
  private void writeUpdatesFile()
  {
    if( LOGGER.isLogging( Level.DEBUG ) )
    {
      LOGGER.debug( "Writing updates.txt: " + this.updatesFile );
    }
    
    BufferedWriter bufferedWriter = null;
    FileWriter fileWriter = null;
    
    try
    {
      // On first use this creates any missing parent directories and then the empty file; later
      // calls skip both steps.
      if( !this.updatesFile.isFile() )
      {
        this.updatesFile.getParentFile().mkdirs();
        this.updatesFile.createNewFile();
      }
      
      UserManifest userManifest = this.manifestPersistenceService.loadUserManifest();
      
      Set<ExtensionBundle> extensionBundles = null;
      String etag = null;
      long ttl = 0;
      
      // A null manifest still produces a block, with no bundle rows, a fixed etag string and a ttl
      // of 24 * 60 * 60 = 86400.
      if( userManifest != null )
      {
        extensionBundles = userManifest.getExtensionBundles();
        etag = userManifest.getEtag();
        ttl = userManifest.getTtl();
      }
      else
      {
        extensionBundles = Collections.emptySet();
        etag = "QUxMX1lPVVJfQkFTRV9BUkVfQkVMT05HX1RPX1VT";
        ttl = 24 * 60 * 60;
      }
      
      StringBuilder buffer = new StringBuilder();
      Formatter formatter = new Formatter( buffer );
      
      // %tc prints the current time as a full date and time in the default locale; %n writes the
      // platform line separator.
      formatter.format( "Updated: %tc %n", System.currentTimeMillis() );
      formatter.format( "ETAG   : %s %n", etag );
      formatter.format( "TTL    : %s %n", String.valueOf( ttl ) );
      // The dash rules have no format specifiers, so Formatter ignores the extra empty-string
      // argument.
      formatter.format( "---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------%n", "" );
      // Columns are left-aligned and space-padded to 25, 35, 150 and 150 characters; longer values
      // are not cut, so a long URL pushes the closing bar out of line.
      formatter.format( "| %1$-25s" + 
                        "| %2$-35s" +
                        "| %3$-150s" +
                        "| %4$-150s" +
                        "|%n", "Id", "Version", "Directory", "URL" );
      formatter.format( "|-------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------|%n", "" );
      
      // Rows follow the iteration order of whatever Set the manifest returns, so their order is
      // not sorted here.
      for( ExtensionBundle extensionBundle : extensionBundles )
      {
        formatter.format(
            "| %1$-25s| %2$-35s| %3$-150s| %4$-150s|%n",
            extensionBundle.getExtensionBundleId(),
            extensionBundle.getVersion(),
            extensionBundle.getLocalUri(),
            extensionBundle.getRemoteUri()
        );
      }
      
      // The closing rule and two blank lines separate this block from the next one appended.
      formatter.format( "---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------%n%n%n", "" );
      
      // The true flag opens in append mode, so the file grows with each manifest change and is
      // never truncated here.
      fileWriter = new FileWriter( this.updatesFile, true );
      bufferedWriter = new BufferedWriter( fileWriter );
      
      bufferedWriter.write( buffer.toString() );
      bufferedWriter.flush();
    }
    catch( IOException ex )
    {
      // Only IOException is caught; a runtime exception from the manifest service propagates to
      // the caller of manifestChanged.
      if( LOGGER.isLogging( Level.ERROR ) )
      {
        LOGGER.error( "Error while writing updates.txt: " + ex.getMessage(), ex );
      }
    }
    finally
    {
      // Each close has its own try, so a failure closing one writer still lets the other close.
      if( fileWriter != null )
      {
        try
        {
          fileWriter.close();
        }
        catch( IOException ex )
        {
          // SWALLOW.
        }
      }
      
      if( bufferedWriter != null )
      {
        try
        {
          bufferedWriter.close();
        }
        catch( IOException ex )
        {
          // SWALLOW.
        }
      }
    }
  }
}
