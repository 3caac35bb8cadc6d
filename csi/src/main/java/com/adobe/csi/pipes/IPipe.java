package com.adobe.csi.pipes;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ByteChannel;

/**
 * A ByteChannel over a named pipe; it adds a name, an I/O timeout and blocking stream views over
 * the same connection.
 */
public interface IPipe extends ByteChannel {
    /**
     * Returns the name of this pipe.
     *
     * @return the pipe name.
     */
    String getName();

    /**
     * Returns the I/O timeout. This value is used when waiting for read or write operations to complete.
     *
     * @return the timeout.
     */
    int getTimeout();

    /**
     * Sets the I/O timeout for this pipe to the given value.
     *
     * @param msecs new timeout
     */
    void setTimeout(int msecs);

    /**
     * Returns an input stream to read from this pipe.
     *
     * @return an input stream instance.
     */
    InputStream getInputStream();

    /**
     * Returns an output stream to write to this pipe.
     *
     * @return an output stream instance.
     */
    OutputStream getOutputStream();
}
