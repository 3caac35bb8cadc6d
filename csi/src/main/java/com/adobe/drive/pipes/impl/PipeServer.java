/*
 * Listening end of a named pipe: each accept yields a new Pipe around a fresh native handle. close
 * ends the server natively, while the server handle itself is released by PipeBase finalization.
 */
package com.adobe.drive.pipes.impl;

import com.adobe.drive.pipes.IPipe;
import com.adobe.drive.pipes.IPipeServer;

import java.io.IOException;

public final class PipeServer extends PipeBase implements IPipeServer {

	PipeServer(long ref) {
		super(ref);
	}
	
	public IPipe accept() throws IOException {
		return new Pipe(doAccept(get()));
	}
	
	public String getName() {
		return getName(get());
	}
	
	public void close() throws IOException {
		doClose(get());
	}
	
	private static native long doAccept(long ref) throws IOException; 
	private static native String getName(long ref);
	private static native void doClose(long ref) throws IOException;
}
