/*
 * Carries no data; an instance only shows that a well-formed clean-up request was parsed.
 */
package com.adobe.csi.internal.extension.ncomm;

public class CleanUpExtensionsRequest
{

}
