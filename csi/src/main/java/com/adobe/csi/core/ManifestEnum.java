/*
 * Maps manifest format constants to integer versions. getManifestEnum finds the constant by its
 * number, so 5 gives V_1_4 and any other number gives null.
 */
package com.adobe.csi.core;

public enum ManifestEnum {

	V_1_4(5);

	public static ManifestEnum getManifestEnum(int version) {
		ManifestEnum manifestEnum = null;
		for (ManifestEnum manifest : ManifestEnum.values()) {
			if (manifest.getVersion() == version) {
				manifestEnum = manifest;
				break;
			}
		}
		return manifestEnum;
	}

	private int version;

	private ManifestEnum(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

}
