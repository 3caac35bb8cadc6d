package com.adobe.csi.pipes;

import java.io.Closeable;
import java.io.IOException;

/**
 * Listens on one name and yields a connected IPipe per accepted client; closing it does not close
 * pipes it has already returned.
 */
public interface IPipeServer extends Closeable {
    /** Accepts an incoming connection and returns the connected pipe. */
    IPipe accept() throws IOException;

    /** Returns the name this server listens on. */
    String getName();
}
