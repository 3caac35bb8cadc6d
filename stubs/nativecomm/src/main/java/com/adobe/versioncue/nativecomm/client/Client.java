package com.adobe.versioncue.nativecomm.client;

import com.adobe.versioncue.nativecomm.NativeCommException;
import com.adobe.versioncue.nativecomm.msg.NCMap;
import com.adobe.versioncue.nativecomm.msg.Wire;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native program: connects to the service's pipe, a Unix domain socket
 * <code>/tmp/&lt;ncomm.pipeNamePrefix&gt;&lt;user&gt;</code>, and sends requests.
 * 
 * <pre>java -jar nativecomm-stub.jar &lt;call&gt; key=value key=i:intValue ...</pre>
 * 
 * prints each result (byte arrays as UTF-8 text), or the failure and exits with 1.
 */
public class Client implements Closeable {

	private final SocketChannel channel;
	private final DataInputStream in;
	private final DataOutputStream out;

	/** Connects to the pipe of the service of this user. */
	public Client() throws IOException {
		String path = "/tmp/" + System.getProperty("ncomm.pipeNamePrefix", "com.adobe.csi-CS5_5-")
				+ System.getProperty("user.name");
		channel = SocketChannel.open(StandardProtocolFamily.UNIX);
		channel.connect(UnixDomainSocketAddress.of(path));
		in = new DataInputStream(Channels.newInputStream(channel));
		out = new DataOutputStream(Channels.newOutputStream(channel));
	}

	/**
	 * Sends one request and waits for its answer.
	 * 
	 * @return the results
	 * @throws NativeCommException with "code: message" when the request failed
	 */
	public NCMap call(String call, NCMap params) throws IOException, NativeCommException {
		Wire.writeRequest(out, call, params);
		DataInputStream response = Wire.readFrame(in);
		if (response.readByte() != 0) {
			throw new NativeCommException(Wire.readString(response) + ": " + Wire.readString(response));
		}
		return Wire.readMap(response);
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}

	public static void main(String[] args) throws Exception {
		NCMap params = new NCMap();
		for (int i = 1; i < args.length; i++) {
			String key = args[i].substring(0, args[i].indexOf('='));
			String value = args[i].substring(key.length() + 1);
			if (value.startsWith("i:")) {
				params.put(key, Integer.parseInt(value.substring(2)));
			} else {
				params.put(key, value);
			}
		}
		try (Client client = new Client()) {
			NCMap results = client.call(args[0], params);
			for (String key : results.keys()) {
				Object value = results.get(key);
				System.out.println(key + "="
						+ (value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value));
			}
		} catch (NativeCommException e) {
			System.out.println("failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
