/*
 * Holds the update URL and last ETag parsed from the request; each stays null unless the parser
 * returned a String for it.
 */
package com.adobe.csi.internal.extensions.ncomm.update;

import com.adobe.csi.ncomm.AbstractCsiRequest;

public class UpdateExtensionsRequest extends AbstractCsiRequest {
    
    public String getETag() {
        return eTag;
    }

    public String getUrl() {
        return url;
    }

    public void setETag(String etag) {
        this.eTag = etag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    private String url;
    private String eTag;
}
