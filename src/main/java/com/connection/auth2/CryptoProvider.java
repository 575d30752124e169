/*
 * Process-wide factory holder for byte transformers: setFactory must run before getInstance, which
 * asks the factory for a provider on every call.
 */
package com.connection.auth2;

public abstract class CryptoProvider {
	public interface CryptoProviderFactory {
		CryptoProvider create();
	}

	public static CryptoProviderFactory factory;

	public static CryptoProvider getInstance() {
		return factory.create();
	}

	public static void setFactory(CryptoProviderFactory cryptoProviderFactory) {
		factory = cryptoProviderFactory;
	}

	public abstract byte[] transform(byte[] data);
}
