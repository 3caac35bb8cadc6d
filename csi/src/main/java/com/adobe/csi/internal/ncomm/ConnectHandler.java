/*
 * Answers a native-communication connect request by returning the service registry's manifest XML
 * as UTF-8 bytes when the client asks for a supported manifest version. handle reads the integer
 * "version" parameter and maps it through ManifestEnum. Only for V_1_4 does it call getManifest,
 * which finds the registry through the component context stored by activate. deactivate clears
 * that context, so requests are expected only while the component is active.
 */
package com.adobe.csi.internal.ncomm;

import com.adobe.csi.core.IServiceRegistry;
import com.adobe.csi.core.ManifestEnum;
import com.adobe.csi.core.ServiceRegistryException;
import com.adobe.csi.core.logging.Logger;
import com.adobe.csi.ncomm.IRequestHandler;
import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.host.IRequest;
import com.adobe.versioncue.nativecomm.msg.NCMap;

import java.io.UnsupportedEncodingException;

import org.osgi.service.component.ComponentContext;

public class ConnectHandler implements IRequestHandler
{

    private static final Logger LOGGER = Logger.getLogger(ConnectHandler.class);

    private static final String SERVICE_REGISTRY = "SERVICE_REGISTRY";

    private static final String NC_MAP_KEY_VERSION = "version";
    private static final String NC_MAP_KEY_MANIFEST = "manifest";

    private ComponentContext context;

    public void handle(IRequest req) throws NativeCommException
    {
        NCMap params = req.params();
        NCMap results = req.results();
        int manifestVersion = params.getInt(NC_MAP_KEY_VERSION);
        ManifestEnum manifestEnum = ManifestEnum.getManifestEnum(manifestVersion);
        // Any version other than V_1_4, including one ManifestEnum cannot map, leaves the results
        // map without a "manifest" entry and is only logged.
        if (manifestEnum != null && manifestEnum == ManifestEnum.V_1_4)
        {
            byte[] manifest = getManifest(manifestEnum);
            results.put(NC_MAP_KEY_MANIFEST, manifest);
        }
        else
        {
            LOGGER.error("Unknown/Unsupported manifest-version: " + manifestVersion);
        }
    }


    protected void activate(ComponentContext context)
            throws Exception
    {

        this.context = context;
    }

    protected void deactivate(ComponentContext context)
    {
        this.context = null;
    }

    private byte[] getManifest(ManifestEnum manifestEnum)
    {
        String manifest = null;
        // Looked up on every call rather than cached, so each request uses whatever registry is
        // currently bound under this name.
        IServiceRegistry serviceRegistry = (IServiceRegistry) context.locateService(SERVICE_REGISTRY);
        try
        {
            manifest = serviceRegistry.getManifestXML();
        }
        catch (ServiceRegistryException e1)
        {
            LOGGER.error("Error while getting the manifest", e1);
            // A failure in either step yields null rather than an exception.
            return null;
        }
        try
        {
            return manifest.getBytes("utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            LOGGER.error("Error while getting the manifest", e);
        }
        return null;
    }
}
