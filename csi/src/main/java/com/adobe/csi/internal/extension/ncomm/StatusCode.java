/*
 * The constant names are written as they stand into the XML status attribute, for example
 * status="error".
 */
package com.adobe.csi.internal.extension.ncomm;

public enum StatusCode
{
  error, ok;
}
