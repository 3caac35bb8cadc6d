/*
 * Wraps a native server handle; each accept asks the native side for a connected endpoint handle
 * and wraps it in a new Pipe. Close calls the native close, while releasing the handle is left to
 * PipeBase's finalizer.
 */
package com.adobe.csi.pipes.impl;

import com.adobe.csi.pipes.IPipe;
import com.adobe.csi.pipes.IPipeServer;

import java.io.IOException;

public final class PipeServer extends PipeBase implements IPipeServer {
    PipeServer(long ref) {
        super(ref);
    }

    @Override
    public IPipe accept() throws IOException {
        return new Pipe(doAccept(get()));
    }

    @Override
    public String getName() {
        return getName(get());
    }

    @Override
    public void close() throws IOException {
        doClose(get());
    }

    private native static long doAccept(long ref) throws IOException;
    private native static String getName(long ref);
    private native static void doClose(long ref) throws IOException;
}
