/*
 * Derives a challenge token from a key, a timestamp and a random value by running two
 * CipherProvider stages in a chain, and keeps the result in a final field. The constructor calls
 * the static buildToken and only logs an exception, which leaves token null, so callers of
 * getToken must handle null.
 */
package com.connection.auth2;

import app.logging.EncryptedPayload;
import app.logging.LogBridge;

public class AuthChallengeBuilder {
	public final EncryptedPayload token;

	public AuthChallengeBuilder(EncryptedPayload fivePeriodKey, long timestamp, long random) {
		EncryptedPayload token = null;

		try {
			token = buildToken(fivePeriodKey, timestamp, random);
		} catch (Exception ex) {
			LogBridge.logException(ex);
		}

		this.token = token;
	}

	public static EncryptedPayload buildToken(EncryptedPayload fivePeriodKey, long timestamp, long random) {
		CipherProvider cipherProvider = CipherProvider.getInstance();
		EncryptedPayload timeRand = EncryptedPayload.ofLong(timestamp);
		EncryptedPayload rand = EncryptedPayload.ofLong(random);
		// Leading zero bytes are stripped from each long before it is fed in, and the first stage
		// takes the timestamp and then the random value, so changing the order of these updates
		// changes the token.
		cipherProvider.updateBytes(TokenCodingUtil.stripLeadingZeros(timeRand.toBytes()));
		cipherProvider.updateBytes(TokenCodingUtil.stripLeadingZeros(rand.toBytes()));
		EncryptedPayload data1 = new EncryptedPayload(1, cipherProvider.getKey());
		// A second provider takes the first stage's key followed by the key argument, so the
		// output depends on both stages.
		CipherProvider cipherProvider2 = CipherProvider.getInstance();
		cipherProvider2.updateBytes(TokenCodingUtil.stripLeadingZeros(data1.toBytes()));
		cipherProvider2.updateBytes(TokenCodingUtil.stripLeadingZeros(fivePeriodKey.toBytes()));
		return new EncryptedPayload(1, cipherProvider2.getKey());
	}

	public EncryptedPayload getToken() {
		return this.token;
	}
}
