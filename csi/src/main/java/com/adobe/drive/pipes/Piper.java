/*
 * Gives callers the one shared factory without exposing the implementation package.
 */
package com.adobe.drive.pipes;

import com.adobe.drive.pipes.impl.PipeFactory;

public final class Piper {

	public static IPipeFactory getFactory() {
		return PipeFactory.INSTANCE;
    }
}
