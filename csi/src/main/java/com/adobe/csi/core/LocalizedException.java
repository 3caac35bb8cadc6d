package com.adobe.csi.core;

import com.adobe.csi.internal.core.LocalizationService;

import java.util.Locale;

/**
 * A class to easily build Internationalized Exceptions  
 */
public class LocalizedException extends Exception {

    /**
     * The ILocalizationService instance
     */
    ILocalizationService localizationService = new LocalizationService();

    /**
     * The Argument List
     */
    private final Object[] args;

    /**
     * The ID for the message to be localized
     */
    private final String   messageId;

    /**
     * The Constructor 
     * @param messageId The ID of the message
     */
    public LocalizedException(String messageId) {
        // The cast selects the varargs constructor with a null argument array instead of a
        // one-element array holding null.
        this(messageId, (Object[]) null);
    }

    /**
     * The Constructor
     * @param messageId The Id for the message
     * @param args The arguments
     */
    public LocalizedException(String messageId, Object... args) {
        // Passing null as the cause leaves getCause() returning null.
        this(null, messageId, args);
    }

    /**
     * The Constructor
     * @param cause The exception
     * @param messageId The Id of the message
     */
    public LocalizedException(Throwable cause, String messageId) {
        // The cast keeps the argument array null rather than wrapping a null element.
        this(cause, messageId, (Object[]) null);
    }

    /**
     * The Constructor
     * @param cause The Exception
     * @param messageId The ID for the message
     * @param args The arguments
     */
    public LocalizedException(Throwable cause, String messageId, Object... args) {
        // Only the cause goes to the superclass; the message is built lazily from messageId and
        // args.
        super(cause);
        this.messageId = messageId;
        this.args = args;
    }

    /**
     * @return The localized message
     */
    public String getLocalizedMessage() {
        // Uses the class loader of the concrete subclass, so the "messages" bundle is resolved
        // from that subclass's loader.
        return localizationService.getLocalizedMessage(getClass().getClassLoader(), messageId, args);
    }

    /**
     * @param locale The Locale instance 
     * @return The Localized Message as String
     */
    public String getLocalizedMessage(Locale locale) {
        return localizationService.getLocalizedMessage(getClass().getClassLoader(), messageId,
                locale, args);
    }

    /**
     * @param locale The String presentation of the instance
     * @return The Localized Message
     */
    public String getLocalizedMessage(String locale) {
        return localizationService.getLocalizedMessage(getClass().getClassLoader(), messageId,
                locale, args);
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // getMessage is pinned to US English, so logs and stack traces do not depend on the
        // default locale.
        return getLocalizedMessage(Locale.US);
    }

}
