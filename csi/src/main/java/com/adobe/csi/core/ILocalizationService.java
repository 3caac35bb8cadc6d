/*
 * Declares lookups that turn a message ID into display text, each taking a class loader to resolve
 * resources. The overloads differ only in whether the locale is omitted or given as a Locale or a
 * string, and in whether format parameters follow.
 */
package com.adobe.csi.core;

import java.util.Locale;

/**
 * An interface to handle localized information
 */
public interface ILocalizationService {

    public abstract String getLocalizedMessage(ClassLoader classLoader,
            String messageId);

    public abstract String getLocalizedMessage(ClassLoader classLoader,
            String messageId, String locale);

    public abstract String getLocalizedMessage(ClassLoader classLoader,
            String messageId, Locale locale);

    public abstract String getLocalizedMessage(ClassLoader classLoader,
            String messageId, Object... parameters);

    public String getLocalizedMessage(ClassLoader classLoader, String messageId, String locale,
            Object... parameters);

    public String getLocalizedMessage(ClassLoader classLoader, String messageId, Locale locale,
            Object... parameters);

}
