/*
 * Holds a native handle for its subclasses and releases it on finalization, apart from any close
 * call.
 */
package com.adobe.csi.pipes.impl;

abstract class PipeBase {
    private final long ref;

    protected PipeBase(long ref) {
        this.ref = ref;
    }

    @Override
    protected void finalize() throws Throwable {
        release(ref);
        super.finalize();
    }

    protected final long get() {
        return ref;
    }

    private native void release(long ref);
}
