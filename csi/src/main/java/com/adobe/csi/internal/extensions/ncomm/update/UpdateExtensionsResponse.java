/*
 * Carries the outcome of one update check: a status, an optional error message, and the ETag to
 * send back. All fields start null and are set only by the handler.
 */
package com.adobe.csi.internal.extensions.ncomm.update;

import com.adobe.csi.ncomm.AbstractCsiResponse;

public class UpdateExtensionsResponse extends AbstractCsiResponse {

    /**
     * serializeResponse writes the constant names unchanged as the status attribute.
     */
    public enum StatusCode {
        ok,
        error
    }

    public String getETag() {
        return eTag;
    }

    public String getMessage() {
        return message;
    }

    public StatusCode getStatus() {
        return status;
    }
    
    public void setETag(final String eTag) {
        this.eTag = eTag;
    }
    
    public void setMessage(final String message) {
        this.message = message;
    }

    public void setStatus(final StatusCode status) {
        this.status = status;
    }
    
    private StatusCode status;
    private String message;
    private String eTag;
}
