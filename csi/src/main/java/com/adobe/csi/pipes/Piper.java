/*
 * Gives callers the one shared factory for creating native pipes and servers.
 */
package com.adobe.csi.pipes;

import com.adobe.csi.pipes.impl.PipeFactory;

public final class Piper {
    public static IPipeFactory getFactory() {
        return PipeFactory.INSTANCE;
    }
}
