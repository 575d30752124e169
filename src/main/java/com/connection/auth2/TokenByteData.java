/*
 * Token bytes tagged with a STORAGE or PC_READY marker. The constructor copies the input array, so
 * later writes by the caller do not reach it, but getData returns the internal array itself.
 */
package com.connection.auth2;

public class TokenByteData {
	/**
	 * A shared instance with null data, for which isEmpty returns true and toString prints
	 * len:null.
	 */
	public static TokenByteData EMPTY = new TokenByteData(null, ENCRYPTION.STORAGE);
	public final byte[] data;
	public final ENCRYPTION encryption;

	public TokenByteData(byte[] data, ENCRYPTION encryption) {
		this.encryption = encryption;
		if(data != null) {
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, this.data.length);
		} else {
			this.data = null;
		}

	}

	public byte[] getData() {
		return this.data;
	}

	public boolean isEmpty() {
		return this.data == null || this.data.length == 0;
	}

	public ENCRYPTION getEncryption() {
		return this.encryption;
	}

	@Override
	public String toString() {
		return "ByteData: len:" + (this.data == null ? "null" : this.data.length) + " enc:" + this.encryption;
	}

	public static enum ENCRYPTION {
		STORAGE,
		PC_READY;
	}
}
