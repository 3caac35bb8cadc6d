/*
 * Creates pipes and pipe servers by asking the native library for a handle and wrapping it in a
 * Pipe or PipeServer. The native library is loaded once, when the shared instance is built, before
 * any native method can run. Overloads without buffer sizes pass 0 for both.
 */
package com.adobe.csi.pipes.impl;

import com.adobe.csi.pipes.IPipe;
import com.adobe.csi.pipes.IPipeFactory;
import com.adobe.csi.pipes.IPipeServer;

import java.io.IOException;

public final class PipeFactory implements IPipeFactory {
    public static final PipeFactory INSTANCE = new PipeFactory();

    private PipeFactory() {
        // Running this in the private constructor called by INSTANCE's initializer loads the
        // library before any factory method is used; a missing library makes class initialization
        // fail.
        System.loadLibrary("PipeSupport");
    }

    @Override
    public IPipe createMessagePipe(String name) throws IOException {
        return new Pipe(doCreateMessagePipe(name));
    }

    @Override
    public IPipe createStreamPipe(String name) throws IOException {
        // Passes 0 for both sizes, which the interface documents as the default buffer sizes.
        return createStreamPipe(name, 0, 0);
    }

    @Override
    public IPipe createStreamPipe(String name, int sendBufferSize, int recvBufferSize) throws IOException {
        return new Pipe(doCreateStreamPipe(name, sendBufferSize, recvBufferSize));
    }

    @Override
    public IPipeServer createMessageServer(String name) throws IOException {
        return createMessageServer(name, 0, 0);
    }

    @Override
    public IPipeServer createMessageServer(String name, int sendBufferSize, int recvBufferSize) throws IOException {
        return new PipeServer(doCreateMessageServer(name, sendBufferSize, recvBufferSize));
    }

    @Override
    public IPipeServer createStreamServer(String name) throws IOException {
        return createStreamServer(name, 0, 0);
    }

    @Override
    public IPipeServer createStreamServer(String name, int sendBufferSize, int recvBufferSize) throws IOException {
        return new PipeServer(doCreateStreamServer(name, sendBufferSize, recvBufferSize));
    }

    private native long doCreateMessagePipe(String name) throws IOException;
    private native long doCreateStreamPipe(String name, int sendBufferSize, int recvBufferSize) throws IOException;
    private native long doCreateMessageServer(String name, int sendBufferSize, int recvBufferSize) throws IOException;
    private native long doCreateStreamServer(String name, int sendBufferSize, int recvBufferSize) throws IOException;
}
