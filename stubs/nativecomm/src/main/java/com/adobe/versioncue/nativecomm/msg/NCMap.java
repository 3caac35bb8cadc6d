package com.adobe.versioncue.nativecomm.msg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the missing NComm library: the typed parameters or results of a request (strings,
 * ints and byte arrays).
 */
public class NCMap {

	final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	/** @return the string under the key, or null */
	public String getString(String key) {
		Object value = values.get(key);
		return value instanceof String ? (String) value : null;
	}

	/** @return the int under the key, or 0 */
	public int getInt(String key) {
		Object value = values.get(key);
		return value instanceof Integer ? (Integer) value : 0;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Iterable<String> keys() {
		return values.keySet();
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public void put(String key, int value) {
		values.put(key, value);
	}

	/** @param value may be null */
	public void put(String key, byte[] value) {
		values.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder("{");
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			buffer.append(buffer.length() > 1 ? ", " : "").append(entry.getKey()).append('=')
					.append(value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
		}
		return buffer.append('}').toString();
	}
}
