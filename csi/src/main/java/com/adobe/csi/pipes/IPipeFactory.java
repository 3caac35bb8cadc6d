package com.adobe.csi.pipes;

import java.io.IOException;

/**
 * Creates client pipes and listening servers by name; message and stream mode are chosen per call,
 * and the overloads without sizes use the default buffer sizes.
 */
public interface IPipeFactory {
    /**
     * Creates a message-mode pipe connected to the given pipe name.
     *
     * @param name the pipe name.
     * @return an IPipe implementation.
     */
    public abstract IPipe createMessagePipe(String name) throws IOException;

    /**
     * Creates a stream-mode pipe connected to the given pipe name, using the default buffer sizes.
     *
     * @param name the pipe name.
     * @return an IPipe implementation.
     */
    public abstract IPipe createStreamPipe(String name) throws IOException;

    /**
     * Same as the method above, but also with regards to buffer sizes.
     *
     * @param name          the pipe name.
     * @param sendBufferSize  send buffer size in bytes.
     * @param recvBufferSize  receive buffer size in bytes.
     * @return an IPipe implementation.
     */
    IPipe createStreamPipe(String name, int sendBufferSize, int recvBufferSize) throws IOException;

    /**
     * Returns a new IPipeServer instance, that will listen to incoming connections on the given pipe name. The
     * returned endpoints are configured in message mode. The default buffer sizes are used.
     *
     * @param name the server pipe name.
     * @return an IPipeServer implementation.
     */
    IPipeServer createMessageServer(String name) throws IOException;

    /**
     * Same as the method above, but also with regards to buffer sizes.
     *
     * @param name          the server pipe name.
     * @param sendBufSize  send buffer size in bytes.
     * @param recvBufSize  receive buffer size in bytes.
     * @return an IPipeServer implementation.
     */
    IPipeServer createMessageServer(String name, int sendBufSize, int recvBufSize) throws IOException;

    /**
     * Returns a new IPipeServer instance, that will listen to incoming connections on the given pipe name. The
     * returned endpoints are configured in stream mode. The default buffer sizes are used.
     *
     * @param name the server pipe name.
     * @return an IPipeServer implementation.
     */
    IPipeServer createStreamServer(String name) throws IOException;

    /**
     * Same as the method above, but also with regards to buffer sizes.
     *
     * @param name          the server pipe name.
     * @param sendBufferSize  send buffer size in bytes.
     * @param recvBufferSize  receive buffer size in bytes.
     * @return an IPipeServer implementation.
     */
    IPipeServer createStreamServer(String name, int sendBufferSize, int recvBufferSize) throws IOException;
}
