package com.adobe.csi.utils;

/**
 * UnicodeStringFormatException signals that a Unicode string given to
 * a corresponding Unicode utility function did not meet the requirements
 * demanded for the utility function to succeed.
 */
public class UnicodeStringFormatException extends RuntimeException
{
    private static final long serialVersionUID = -3524013766688137519L;

    /**
     * Constructs a UnicodeStringFormatException with the given detail
     * message.
     * <p>
     * The detail message is meant to describe the problem or exception 
     * condition in a human readable form.  The message should not be
     * parsed to extract values.
     * @param message
     *      The detail message for this UnicodeStringFormatException which
     *      describes the cause of the problem.
     */   
    public UnicodeStringFormatException(String message) 
    {
        super(message);
    }
}
