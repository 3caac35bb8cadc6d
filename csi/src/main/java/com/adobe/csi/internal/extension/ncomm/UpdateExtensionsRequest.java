package com.adobe.csi.internal.extension.ncomm;

/**
 * Names the update manifest to check.
 */
public class UpdateExtensionsRequest
{
  /**
   * Passed to new URL by the handler; a null or malformed value yields an error response.
   */
  private String url;

  public String getUrl()
  {
    return url;
  }

  public void setUrl( String url )
  {
    this.url = url;
  }
}
