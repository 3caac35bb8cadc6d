package com.adobe.versioncue.nativecomm.msg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the missing NComm library: the stand-in's own wire format. Each message is a frame
 * of its length and its bytes. A request holds the call name and the parameter map; a response a
 * status byte, then the result map (0) or the failure's code and message (1). A map is its size,
 * then per entry the key, a type byte (S string, I int, B bytes, N null) and the value; a string is
 * its UTF-8 length and bytes.
 */
public final class Wire {

	private Wire() {
	}

	public static void writeRequest(DataOutputStream out, String call, NCMap params) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream frame = new DataOutputStream(bytes);
		writeString(frame, call);
		writeMap(frame, params);
		writeFrame(out, bytes);
	}

	/** @param failure code and message, or null for the results */
	public static void writeResponse(DataOutputStream out, String[] failure, NCMap results) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream frame = new DataOutputStream(bytes);
		frame.writeByte(failure == null ? 0 : 1);
		if (failure == null) {
			writeMap(frame, results);
		} else {
			writeString(frame, failure[0]);
			writeString(frame, failure[1]);
		}
		writeFrame(out, bytes);
	}

	/** @throws java.io.EOFException when the peer closed the connection */
	public static DataInputStream readFrame(DataInputStream in) throws IOException {
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		return new DataInputStream(new ByteArrayInputStream(frame));
	}

	public static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static NCMap readMap(DataInputStream in) throws IOException {
		NCMap map = new NCMap();
		for (int i = in.readInt(); i > 0; i--) {
			String key = readString(in);
			byte type = in.readByte();
			if (type == 'S') {
				map.put(key, readString(in));
			} else if (type == 'I') {
				map.put(key, in.readInt());
			} else if (type == 'B') {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				map.put(key, bytes);
			} else {
				map.put(key, (byte[]) null);
			}
		}
		return map;
	}

	private static void writeMap(DataOutputStream out, NCMap map) throws IOException {
		out.writeInt(map.values.size());
		for (Map.Entry<String, Object> entry : map.values.entrySet()) {
			writeString(out, entry.getKey());
			Object value = entry.getValue();
			if (value instanceof String) {
				out.writeByte('S');
				writeString(out, (String) value);
			} else if (value instanceof Integer) {
				out.writeByte('I');
				out.writeInt((Integer) value);
			} else if (value instanceof byte[]) {
				out.writeByte('B');
				out.writeInt(((byte[]) value).length);
				out.write((byte[]) value);
			} else {
				out.writeByte('N');
			}
		}
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static void writeFrame(DataOutputStream out, ByteArrayOutputStream frame) throws IOException {
		out.writeInt(frame.size());
		frame.writeTo(out);
		out.flush();
	}
}
