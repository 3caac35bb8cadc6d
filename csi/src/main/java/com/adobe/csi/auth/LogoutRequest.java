/*
 * Logout request with no fields of its own; the extension id is inherited from the base request.
 */
package com.adobe.csi.auth;

import com.adobe.csi.ncomm.AbstractCsiRequest;

public class LogoutRequest extends AbstractCsiRequest {
}
