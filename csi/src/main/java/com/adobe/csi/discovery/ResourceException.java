package com.adobe.csi.discovery;

/**
 * Exception raised when a resource cannot be accessed.
 */
public class ResourceException extends Exception {

    /**
     * Fixed serialization id, so serialized instances stay compatible while the class shape is
     * unchanged.
     */
    private static final long serialVersionUID = 8089111512461186189L;

    /**
     * The resource error codes.
     */
    public enum ErrorCode {

        /**
         * Raised for URLs that cannot be parsed and for paths that do not map to a single file
         * under the cache root.
         */
        INVALID_RESOURCE,

    }

    /**
     * @param code
     *            the error code
     */
    public ResourceException(ErrorCode code) {
        super();
    }

    /**
     * @param message
     *            the exception message
     * @param code
     *            the error code
     */
    public ResourceException(String message, ErrorCode code) {
        super(message);
    }

    /**
     * @param message
     *            the exception message
     * @param cause
     *            the exception cause
     * @param code
     *            the error code
     */
    public ResourceException(String message, Throwable cause, ErrorCode code) {
        super(message, cause);
    }

    /**
     * @param cause
     *            the exception cause
     * @param code
     *            the error code
     */
    public ResourceException(Throwable cause, ErrorCode code) {
        super(cause);
    }

}
