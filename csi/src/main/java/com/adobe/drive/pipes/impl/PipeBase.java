/*
 * Holds the native handle shared by pipes and servers, and passes it to native release when the
 * object is finalized.
 */
package com.adobe.drive.pipes.impl;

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
