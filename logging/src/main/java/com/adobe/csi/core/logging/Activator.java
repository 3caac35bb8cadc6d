package com.adobe.csi.core.logging;

import com.adobe.csi.core.preferences.IPreferences;
import com.adobe.csi.core.preferences.IPreferencesChangeListener;
import com.adobe.csi.core.preferences.IPreferencesService;
import com.adobe.csi.core.preferences.PreferencesException;

import java.io.File;
import java.net.URL;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.osgi.service.debug.DebugOptions;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The activator class controls the logging plugin life cycle.
 */
public class Activator implements BundleActivator, IPreferencesChangeListener {

	/** If the file appender name changes, remember to update it here as well. */
	private static final String FILE_APPENDER_NAME = "AdobeCSIDefaultAppender";

	// The preferences service
	private IPreferencesService preferencesService;
	
	// Whether or not tracing is enabled
	private boolean tracingEnabled;

	// Whether the watchdog is running; log4j gives no way to end it, so a restart reuses it
	private static boolean watching;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		// The system property com.adobe.log.config takes precedence; the install-area default is
		// built only when it is absent.
		String log4jLoc = System.getProperty("com.adobe.log.config");
		if (log4jLoc == null) {
			// osgi.install.area is a URL string, so it is parsed as a URL and its path turned into
			// a local file path before log4j reads it.
			log4jLoc = System.getProperty("osgi.install.area") + "/configuration/log4j.xml";
			URL url = new URL(log4jLoc);
			File f = new File(url.getFile());
			log4jLoc = f.getAbsolutePath();
		}
		// configureAndWatch keeps polling the file, so edits to the XML are picked up without
		// restarting the bundle.
		if (!watching) {
			DOMConfigurator.configureAndWatch(log4jLoc);
			watching = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.adobe.csi.core.preferences.IPreferencesChangeListener#changed(com.adobe.csi.core.preferences.IPreferences)
	 */
	@Override
	public void changed(IPreferences preferences) {
		Logger logger = Logger.getLogger("com.adobe");
		// When tracing is enabled, the log_level preference is ignored and the com.adobe logger is
		// forced to TRACE.
		if (!tracingEnabled) {
			logger.setLevel(getLevel(preferences.getString("log_level")));
		} else {
			logger.setLevel(Level.TRACE);
		}
	}

	private Level getLevel(String level) {
		if ("info".equalsIgnoreCase(level)) {
			return Level.INFO;
		} else if ("warn".equalsIgnoreCase(level)) {
			return Level.WARN;
		} else if ("debug".equalsIgnoreCase(level)) {
			return Level.DEBUG;
		} else if ("error".equalsIgnoreCase(level)) {
			return Level.ERROR;
		} else {
			// Unknown or missing level names log everything.
			return Level.ALL;
		}
	}


	/**
	 * Activates the service: stores the log file location in the preferences,
	 * applies the current log level and registers itself as the
	 * IPreferencesChangeListener for log_level changes.
	 * 
	 * @param context the component context
	 */
	protected void activate(ComponentContext context) {
		// Without a preferences service nothing is stored and no listener is registered, so the
		// level stays as the XML file set it.
		if(preferencesService != null) {
			// Stays empty when the root logger has no appender with FILE_APPENDER_NAME, so
			// log_location is cleared rather than left stale.
			String logLocation = "";
			FileAppender fileAppender = (FileAppender) Logger.getRootLogger().getAppender(FILE_APPENDER_NAME);
			if(fileAppender != null) {
				logLocation = fileAppender.getFile();
			}
			try {
				IPreferences preferences = preferencesService.getPreferences();
				preferences.setValue("log_location", logLocation);
				preferencesService.savePreferences(preferences);
				// Applies the current level once at activation, since the listener only fires on
				// later changes.
				changed(preferencesService.getPreferences());
			} catch (PreferencesException e) {
				Logger.getLogger(Activator.class).error("Log preferences could not be read or saved", e);
			}
			// Registered even if saving failed, so later log_level changes still take effect.
			preferencesService.addPreferencesChangeListener("log_level", this);

		}
	}

	/**
	 * Sets the preference service if none is set yet.
	 * 
	 * @param service - An instance of the preferences service
	 */
	protected void setPreferencesService(IPreferencesService service) {
		// Only the first bound service is kept; later bindings are ignored until it is unset.
		if (preferencesService == null) {
			preferencesService = service;
		}
	}

	/**
	 * Unsets the preference service if it is the one currently set.
	 * 
	 * @param service - An instance of the preferences service
	 */
	protected void unsetPreferencesService(IPreferencesService service) {
		if (preferencesService == service) {
			preferencesService = null;
		}
	}
	
	/**
	 * Reads from the debug options whether tracing is enabled.
	 * 
	 * @param debugOptions
	 */
	protected void setDebugOptions(DebugOptions debugOptions) {
		tracingEnabled = debugOptions.getBooleanOption("com.adobe.csi.core.logging/trace", false);
	}
	
}
