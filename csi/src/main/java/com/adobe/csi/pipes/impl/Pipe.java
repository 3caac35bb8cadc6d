/*
 * Wraps a native pipe handle as a byte channel with stream views, passing the handle from PipeBase
 * to a native method in every operation. The ByteBuffer read and write check the open flag first
 * and move the buffer position by the byte count the native call returns. Closing the pipe or
 * either stream runs the same native close and then clears the open flag.
 */
package com.adobe.csi.pipes.impl;

import com.adobe.csi.pipes.IPipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Pipe extends PipeBase implements IPipe {
    /**
     * Starts true and is cleared only after the native close returns, so a close that throws
     * leaves the pipe reported as open.
     */
    private final AtomicBoolean isOpen = new AtomicBoolean(true);
    /**
     * Built once per pipe during construction, so getInputStream and getOutputStream return the
     * same objects on every call.
     */
    private final InputStream  in  = makeInputStream();
    private final OutputStream out = makeOutputStream();

    Pipe(long ref) {
        super(ref);
    }

    @Override
    public String getName() {
        return getName(get());
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        checkIsOpen();
        // Example: position 10 and limit 50 give offset 10 and length 40; if the native call reads
        // 15 bytes, the position becomes 25.
        final int offset = dst.position();
        final int length = dst.remaining();
        final int read = doRead(get(), dst, offset, length);
        dst.position(offset + read);
        return read;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        checkIsOpen();
        final int offset = src.position();
        final int length = src.remaining();
        final int written = doWrite(get(), src, offset, length);
        src.position(offset + written);
        return written;
    }

    @Override
    public int getTimeout() {
        return doGetTimeout(get());
    }

    @Override
    public void setTimeout(int timeout) {
        doSetTimeout(get(), timeout);
    }

    @Override
    public void close() throws IOException {
        doClose(get());
        isOpen.set(false);
    }

    @Override
    public boolean isOpen() {
        return isOpen.get();
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    @Override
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
                // A count below one, including zero, is reported as end of stream; the mask turns
                // a byte such as -1 into 255.
                return (i < 1) ? -1 : (b[0] & 0xFF);
            }
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return doReadB(get(), b, off, len);
            }
            @Override
            public void close() throws IOException {
                // Closing the stream closes the whole pipe.
                Pipe.this.close();
            }
        };
    }

    private OutputStream makeOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Only the low 8 bits are sent, so 0x1FF writes 0xFF.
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

    /**
     * Each native method takes the handle from get() as its first argument.
     */
    private native String getName(long ref);
    private native int doRead(long ref, ByteBuffer dst, int offset, int length) throws IOException;
    private native int doWrite(long ref, ByteBuffer src, int offset, int length) throws IOException;
    private native int doReadB(long ref, byte[] b, int off, int len) throws IOException;
    private native void doWriteB(long ref, byte[] b, int off, int len) throws IOException;
    private native void doFlush(long ref) throws IOException;
    private native void doClose(long ref) throws IOException;
    private native int doGetTimeout(long ref);
    private native void doSetTimeout(long ref, int timeout);
}
