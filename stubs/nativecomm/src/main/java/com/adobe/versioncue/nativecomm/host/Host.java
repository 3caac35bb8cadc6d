package com.adobe.versioncue.nativecomm.host;

import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.Wire;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the missing NComm library: one thread per connection reads requests, has the
 * delegate execute them and writes back their results or failure.
 */
class Host implements INCommHost {

	private final IHostDelegate delegate;
	private final Set<Closeable> connections = ConcurrentHashMap.newKeySet();
	private volatile boolean disposed;

	Host(IHostDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void addConnection(final InputStream in, final OutputStream out) throws NativeCommException {
		if (disposed) {
			throw new NativeCommException("The host is disposed");
		}
		connections.add(in);
		Thread thread = new Thread(() -> serve(in, out), delegate.identifier() + " client");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public int activeClients() {
		return connections.size();
	}

	@Override
	public void dispose() {
		disposed = true;
		for (Closeable connection : connections) {
			try {
				connection.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	private void serve(InputStream in, OutputStream out) {
		IClient client = new IClient() {
		};
		delegate.clientConnected(this, client);
		try (DataInputStream input = new DataInputStream(in); DataOutputStream output = new DataOutputStream(out)) {
			while (true) {
				DataInputStream frame = Wire.readFrame(input);
				Request request = new Request(Wire.readString(frame), Wire.readMap(frame));
				try {
					delegate.execute(this, request);
				} catch (NativeCommException | RuntimeException e) {
					request.fail("ncomm.error", String.valueOf(e.getMessage()));
				}
				Wire.writeResponse(output, request.failure, request.results);
			}
		} catch (IOException e) {
			delegate.ncommError(this, e);
		} finally {
			connections.remove(in);
			delegate.clientDisconnected(this, client);
		}
	}

	private static class Request implements IRequest {

		private final String call;
		private final NCMap params;
		private final NCMap results = new NCMap();
		private String[] failure;

		Request(String call, NCMap params) {
			this.call = call;
			this.params = params;
		}

		@Override
		public String call() {
			return call;
		}

		@Override
		public NCMap params() {
			return params;
		}

		@Override
		public NCMap results() {
			return results;
		}

		@Override
		public void fail(String code, String message) {
			failure = new String[] { code, message };
		}
	}
}
