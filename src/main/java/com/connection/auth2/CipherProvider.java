/*
 * Process-wide factory holder for cipher providers: setFactory must run before getInstance, which
 * calls create on every request. A provider encrypts data, exposes a key and takes byte updates.
 */
package com.connection.auth2;

public abstract class CipherProvider {
	public static CipherProviderFactory factory;

	public interface CipherProviderFactory {
		CipherProvider create();
	}

	public abstract byte[] encrypt(byte[] data);

	public abstract byte[] getKey();

	public abstract void updateByte(byte b);

	public abstract void updateBytes(byte[] data);

	/**
	 * Throws NullPointerException if no factory has been set.
	 */
	public static CipherProvider getInstance() {
		return factory.create();
	}

	public static void setFactory(CipherProviderFactory cipherProviderFactory) {
		factory = cipherProviderFactory;
	}
}
