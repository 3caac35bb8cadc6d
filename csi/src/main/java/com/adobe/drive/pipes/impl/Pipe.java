/*
 * Wraps a native pipe handle as a byte channel plus an input stream and an output stream. Each
 * I/O, timeout, name and close call passes the handle kept by PipeBase to a native method. The
 * channel methods keep ByteBuffer positions in step with the bytes moved, while the streams use
 * array-based native calls. An atomic flag records closing, and the channel read and write check
 * it first.
 */
package com.adobe.drive.pipes.impl;

import com.adobe.drive.pipes.IPipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Pipe extends PipeBase implements IPipe {
	/**
	 * Starts true and only close clears it; being atomic, a close on one thread is seen by channel
	 * calls on another.
	 */
	private final AtomicBoolean isOpen = new AtomicBoolean(true);
	/**
	 * Built once during construction, so repeated getter calls return the same stream objects,
	 * both bound to this pipe's handle.
	 */
	private final InputStream in = makeInputStream();
	private final OutputStream out = makeOutputStream();
	
	Pipe(long ref) {
		super(ref);
	}

	public String getName() {
		return getName(get());
	}
	
	public int read(ByteBuffer dst) throws IOException {
		checkIsOpen();
		final int offset = dst.position();
		final int length = dst.remaining();
		
		final int read = doRead(get(), dst, offset, length);
		
		// Advances the buffer by the count the native read reports, e.g. position 10 with 4 bytes
		// read leaves position 14; the limit is unchanged.
		dst.position(offset + read);
		
		return read;
	}
	
	public int write(ByteBuffer src) throws IOException {
		checkIsOpen();
		final int offset = src.position();
		final int length = src.remaining();
		
		final int written = doWrite(get(), src, offset, length);
		
		// A partial write leaves the unsent bytes between the new position and the limit, ready to
		// be passed in again.
		src.position(offset + written);
		
		return written;
	}
	
	public int getTimeout() {
		return doGetTimeout(get());
	}
	
	public void setTimeout(int ms) {
		doSetTimeout(get(), ms);
	}
	
	public void close() throws IOException {
		doClose(get());
		// The flag is cleared only after doClose returns, so if the native close throws, isOpen
		// still reports true.
		isOpen.set(false);
	}

	public boolean isOpen() {
		return isOpen.get();
	}
	
	public InputStream getInputStream() {
		return in;
	}
	
	public OutputStream getOutputStream() {
		return out;
	}
	
	private void checkIsOpen() throws ClosedChannelException {
		if (!isOpen.get()) {
			throw new ClosedChannelException();
		}
	}
	
	private InputStream makeInputStream() {
		return new InputStream() {
			@Override 
			public int read() throws IOException {
				byte[] b = new byte[1];
				int i = read(b, 0, 1);
				// A count below one maps to -1 for end of stream; the mask turns byte 0xFF into
				// 255 rather than -1, keeping data in 0..255.
				return i < 1 ? -1: b[0] & 0xFF;
			}
			
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return doReadB(get(), b, off, len);
			}
			
		    @Override
		    public void close() throws IOException {
		    	// Closing either stream closes the pipe itself and clears its open flag.
		    	Pipe.this.close();
		    }
		};

	}
	
	private OutputStream makeOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// Only the low eight bits of b are sent, as the OutputStream contract allows.
				write(new byte[] { (byte)b }, 0, 1);
			}
			
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				doWriteB(get(), b, off, len);
			}
			
			@Override
			public void flush() throws IOException {
				doFlush(get());
			}
			
		    @Override
		    public void close() throws IOException {
		    	Pipe.this.close();
		    }
		};
	}
	
	
	private native String getName(long ref);
	private native int doRead(long ref, ByteBuffer dst, int offset, int length) throws IOException;
	private native int doWrite(long ref, ByteBuffer src, int offset, int length) throws IOException;
	private native int doReadB(long ref, byte [] b, int off, int len) throws IOException;
	private native void doWriteB(long ref, byte [] b, int off, int len) throws IOException;
	private native void doFlush(long ref) throws IOException;
	private native void doClose(long ref) throws IOException;
	private native int doGetTimeout(long ref);
	private native void doSetTimeout(long ref, int ms);
	
}
