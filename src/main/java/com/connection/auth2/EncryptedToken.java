/*
 * Pairs token bytes with the EncryptionType they were produced under. The one-argument constructor
 * and createNative default to NATIVE_API, and createFallback marks FALLBACK. The array is stored
 * as given rather than copied, so later writes by the caller show through getData.
 */
package com.connection.auth2;

import java.util.Arrays;

public class EncryptedToken {
	public final byte[] data;
	public final EncryptionType encryption;

	public EncryptedToken(byte[] data) {
		this(data, EncryptionType.NATIVE_API);
	}

	public EncryptedToken(byte[] data, EncryptionType encryption) {
		this.data = data;
		this.encryption = encryption;
	}

	public static EncryptedToken create(byte[] data, EncryptionType encryption) {
		return new EncryptedToken(data, encryption);
	}
	
	public static EncryptedToken createFallback(byte[] data) {
		return new EncryptedToken(data, EncryptionType.FALLBACK);
	}
	
	public static EncryptedToken createNative(byte[] data) {
		return new EncryptedToken(data);
	}

	public byte[] getData() {
		return this.data;
	}
	
	/**
	 * isFallback and isNativeApi compare by identity, so with a null encryption both return false.
	 */
	public boolean isFallback() {
		return encryption == EncryptionType.FALLBACK;
	}
	
	public boolean isNativeApi() {
		return encryption == EncryptionType.NATIVE_API;
	}
	
	public EncryptionType getEncryption() {
		return encryption;
	}

	@Override
	public String toString() {
		return this.encryption + ":" + Arrays.toString(this.data);
	}
}
