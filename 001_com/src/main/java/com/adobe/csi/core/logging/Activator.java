package com.adobe.csi.core.logging;

import com.adobe.csi.core.preferences.IPreferences;
import com.adobe.csi.core.preferences.IPreferencesChangeListener;
import com.adobe.csi.core.preferences.IPreferencesService;
import com.adobe.csi.core.preferences.PreferencesException;

import java.io.File;
import java.net.URL;

import org.apache.log4j.FileAppender;
import org.apache.log4j.xml.DOMConfigurator;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * Bundle activator that configures log4j and keeps the log level in sync with
 * the preferences.
 */
public class Activator implements BundleActivator,
		IPreferencesChangeListener {

	private static final String FILE_APPENDER_NAME = "AdobeCSIDefaultAppender";
	private IPreferencesService preferencesService;
	
	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
	    // An explicit config path in this property takes precedence over the install area default.
	    String log4jLoc = System.getProperty("com.adobe.log.config");
	     
	    if (log4jLoc == null) {
		    // The install area is a URL, so the path is resolved through URL and File; if the
		    // property is unset this yields "null/..." and new URL throws.
		    log4jLoc = System.getProperty("osgi.install.area") + "/configuration/log4j.xml";
			URL url = new URL(log4jLoc);
			File file = new File(url.getFile());
			log4jLoc = file.getAbsolutePath();
		}
	    
		// Also watches the file, so edits to the log4j config are picked up while running.
		DOMConfigurator.configureAndWatch(log4jLoc);
	}

	/* (non-Javadoc)
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
	}

	/* (non-Javadoc)
	 * @see com.adobe.csi.core.preferences.IPreferencesChangeListener#changed(com.adobe.csi.core.preferences.IPreferences)
	 */
	@Override
	public void changed(IPreferences preferences) {
		String level = preferences.getString("log_level");
		org.apache.log4j.Level aLevel = getLevel(level);
		org.apache.log4j.Logger.getLogger("com.adobe").setLevel(aLevel);
	}

	/**
	 * Matching ignores case; any other value, including null, enables ALL.
	 */
	private org.apache.log4j.Level getLevel(String level) {
		if ("info".equalsIgnoreCase(level)) {
			return org.apache.log4j.Level.INFO;
		} else if ("warn".equalsIgnoreCase(level)) {
			return org.apache.log4j.Level.WARN;
		} else if ("debug".equalsIgnoreCase(level)) {
			return org.apache.log4j.Level.DEBUG;
		} else if ("error".equalsIgnoreCase(level)) {
			return org.apache.log4j.Level.ERROR;
		} else {
			return org.apache.log4j.Level.ALL;
		}
	}
	
	protected void activate( ComponentContext context )
	{
		// Without a preferences service the log location is not published and level changes are
		// not tracked.
		if (this.preferencesService != null) {
			String logLocation = "";
			// The cast fails if an appender with this name exists but is not a FileAppender.
			FileAppender fileAppender = (FileAppender) org.apache.log4j.Logger.getRootLogger().getAppender(FILE_APPENDER_NAME);
			if (fileAppender != null) {
				logLocation = fileAppender.getFile();
			}
			
			try {
				IPreferences preferences = this.preferencesService.getPreferences();
				preferences.setValue("log_location", logLocation);
				this.preferencesService.savePreferences(preferences);
				// Applies the stored level right away, since the listener below only sees later
				// changes.
				changed(this.preferencesService.getPreferences());
			} catch ( PreferencesException e ) {
				// ignored
			}
			this.preferencesService.addPreferencesChangeListener("log_level", this);
		}
	}
	
	protected void setPreferencesService( IPreferencesService service )
	{
		// Keeps the first service bound and ignores later ones.
		if (this.preferencesService == null) {
			this.preferencesService = service;
		}
	}
	
	protected void unsetPreferencesService( IPreferencesService service )
	{
		// Clears only when the service being unbound is the one held.
		if (this.preferencesService == service) {
			this.preferencesService = null;
		}
	}
}
