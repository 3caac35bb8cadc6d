/*
 * Declares a named listener whose accept call returns a connected pipe.
 */
package com.adobe.drive.pipes;

import java.io.Closeable;
import java.io.IOException;

public interface IPipeServer extends Closeable {
	IPipe accept() throws IOException;

	String getName();
}
