package com.adobe.csi.internal.extension.ncomm;

/**
 * Status of the request and, on error, its message.
 */
public class UpdateExtensionsResponse
{
  /**
   * Either ok or error, set before the response is serialized.
   */
  private StatusCode status;

  /**
   * Set only on error; stays null for ok.
   */
  private String message;

  public String getMessage()
  {
    return message;
  }

  public StatusCode getStatus()
  {
    return status;
  }

  public void setMessage( String message )
  {
    this.message = message;
  }

  public void setStatus( StatusCode status )
  {
    this.status = status;
  }
}
