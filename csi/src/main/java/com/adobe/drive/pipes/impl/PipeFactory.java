/*
 * Single factory that loads the native support library and turns each native create call into a
 * wrapped handle: a Pipe for a client connection, a PipeServer for a listener. The overloads
 * without buffer sizes delegate with 0 for both sizes, and message pipes have no sized overload at
 * all.
 */
package com.adobe.drive.pipes.impl;

import com.adobe.drive.pipes.IPipe;
import com.adobe.drive.pipes.IPipeFactory;
import com.adobe.drive.pipes.IPipeServer;

import java.io.IOException;

public final class PipeFactory implements IPipeFactory {

    public static final PipeFactory INSTANCE = new PipeFactory();

    private PipeFactory() {
        // Runs once while INSTANCE is initialized; Pipe and PipeServer are built here and by
        // PipeServer.accept, so the library is loaded before their native methods run.
        System.loadLibrary("PipeSupport");
    }

    public IPipe createMessagePipe(String name) throws IOException {
        // If the native create throws IOException, no wrapper is built; otherwise the new Pipe
        // owns the handle, and PipeBase releases it on finalization.
        return new Pipe(doCreateMessagePipe(name));
    }

    public IPipe createStreamPipe(String name) throws IOException {
        return createStreamPipe(name, 0, 0);
    }

    public IPipe createStreamPipe(String name, int sendBufferSize, int recvBufferSize) throws IOException {
        return new Pipe(doCreateStreamPipe(name, sendBufferSize, recvBufferSize));
    }

    public IPipeServer createMessageServer(String name) throws IOException {
        return createMessageServer(name, 0, 0);
    }

    public IPipeServer createMessageServer(String name, int sendBufferSize, int recvBufferSize) throws IOException {
        return new PipeServer(doCreateMessageServer(name, sendBufferSize, recvBufferSize));
    }

    public IPipeServer createStreamServer(String name) throws IOException {
        return createStreamServer(name, 0, 0);
    }

    public IPipeServer createStreamServer(String name, int sendBufferSize, int recvBufferSize) throws IOException {
        return new PipeServer(doCreateStreamServer(name, sendBufferSize, recvBufferSize));
    }

    private native long doCreateMessagePipe(String name) throws IOException;

    private native long doCreateStreamPipe(String name, int sendBufferSize, int recvBufferSize) throws IOException;

    private native long doCreateMessageServer(String name, int sendBufferSize, int recvBufferSize) throws IOException;

    private native long doCreateStreamServer(String name, int sendBufferSize, int recvBufferSize) throws IOException;

}
