/*
 * Declares how pipes are obtained by name: client pipes and listening servers, each in message or
 * stream mode. The overloads that take sizes let the caller choose the send and receive buffer
 * sizes.
 */
package com.adobe.drive.pipes;

import java.io.IOException;

public interface IPipeFactory {

    IPipe createMessagePipe(String name) throws IOException;

    IPipe createStreamPipe(String name) throws IOException;

    IPipe createStreamPipe(String name, int sendBufferSize, int recvBufferSize) throws IOException;

    IPipeServer createMessageServer(String name) throws IOException;

    IPipeServer createMessageServer(String name, int sendBufferSize, int recvBufferSize) throws IOException;

    IPipeServer createStreamServer(String name) throws IOException;

    IPipeServer createStreamServer(String name, int sendBufferSize, int recvBufferSize) throws IOException;
}
