/*
 * Resolves message IDs against the resource bundle named "messages", found through the caller's
 * class loader, then fills placeholders with MessageFormat. Every overload funnels into the
 * variant that takes a Locale and parameters. The JVM default locale is used when no locale is
 * given or a string locale is not recognized. Any failure returns the message ID itself.
 */
package com.adobe.csi.internal.core;

import com.adobe.csi.core.ILocalizationService;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The Service that handles all translations regarding messages/strings.
 */
public class LocalizationService implements ILocalizationService {

	@Override
	/**
     * @see com.adobe.csi.core.ILocalizationService#getLocalizedMessage(java.lang.ClassLoader, java.lang.String)
     */
    public String getLocalizedMessage(ClassLoader classLoader, String messageId) {
        return getLocalizedMessage(classLoader, messageId, Locale.getDefault(), (Object[]) null);
    }

	@Override
	/**
     * @see com.adobe.csi.core.ILocalizationService#getLocalizedMessage(java.lang.ClassLoader, java.lang.String, java.util.Locale)
     */
    public String getLocalizedMessage(ClassLoader classLoader, String messageId, Locale locale) {
        return getLocalizedMessage(classLoader, messageId, locale, (Object[]) null);
    }

	@Override
	/**
     * @see com.adobe.csi.core.ILocalizationService#getLocalizedMessage(java.lang.ClassLoader, java.lang.String, java.util.Locale, java.lang.Object[])
     */
    public String getLocalizedMessage(ClassLoader classLoader, String messageId, Locale locale,
            Object... parameters) {
        // Any failure, such as a missing bundle, a missing key, an invalid pattern or a null
        // locale, yields the raw messageId. A non-null messageId therefore always gives a non-null
        // result.
        String localizedMessage = null;
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle("messages", locale,
                    classLoader);
            localizedMessage = resourceBundle.getString(messageId);
            // With null parameters the placeholders stay as written, such as "{0}". Single quotes
            // act as escapes, so "can't" loses its apostrophe unless the quote is doubled.
            localizedMessage = MessageFormat.format(localizedMessage, parameters);
        } catch (Exception e) {
            localizedMessage = messageId;
        }
        return localizedMessage;
    }

	@Override
	/**
     * @see com.adobe.csi.core.ILocalizationService#getLocalizedMessage(java.lang.ClassLoader, java.lang.String, java.lang.Object[])
     */
    public String getLocalizedMessage(ClassLoader classLoader, String messageId,
            Object... parameters) {
        return getLocalizedMessage(classLoader, messageId, Locale.getDefault(), parameters);
    }

	@Override
	/**
     * @see com.adobe.csi.core.ILocalizationService#getLocalizedMessage(java.lang.ClassLoader, java.lang.String, java.lang.String)
     */
    public String getLocalizedMessage(ClassLoader classLoader, String messageId, String locale) {
        return getLocalizedMessage(classLoader, messageId, getLocale(locale), (Object[]) null);
    }

	@Override
    public String getLocalizedMessage(ClassLoader classLoader, String messageId, String locale,
            Object... parameters) {
        return getLocalizedMessage(classLoader, messageId, getLocale(locale), parameters);
    }

    private Locale getLocale(String localeStr) {
        Locale locale = null;
        // Only the exact form of two lowercase letters, an underscore and two uppercase letters is
        // parsed: "de_DE" becomes language de and country DE. "de", "de-DE", "de_de" and null fall
        // back to the default locale.
        if (localeStr != null && localeStr.matches("[a-z]{2}_[A-Z]{2}")) {
            locale = new Locale(localeStr.substring(0, 2), localeStr.substring(3, 5));
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

}
