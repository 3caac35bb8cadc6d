/*
 * Declares a named byte channel whose timeout can be read and set, plus stream views over the same
 * pipe.
 */
package com.adobe.drive.pipes;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ByteChannel;

public interface IPipe extends ByteChannel {
		
	String getName();

	int getTimeout();

	void setTimeout(int ms);
	
	InputStream getInputStream();
	
	OutputStream getOutputStream();
}
