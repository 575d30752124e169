/*
 * Byte helpers for token encoding: left-padding with groups of zero bytes, removing leading zero
 * bytes, and encodeToken, which extracts session bytes from a server value keyed by the stripped
 * challenge bytes.
 */
package com.connection.auth2;

import app.logging.EncryptedPayload;
import java.security.SecureRandom;
import java.util.Random;

public abstract class TokenCodingUtil {
	public static final Random random = new SecureRandom();

	public static EncryptedPayload encodeToken(byte[] serverPublic, EncryptedPayload challenge) {
		return new EncryptedPayload(1, SessionCoding.extractSessionBytes(serverPublic, stripLeadingZeros(challenge.toBytes())));
	}

	public static byte[] prependFourZeros(byte[] bytes) {
		return prependZeros(bytes, 1);
	}

	public static byte[] prependZeros(byte[] bytes, int zeros) {
		// zeros counts 4-byte groups, so prependZeros(b, 2) on 3 bytes gives 11 bytes with the
		// input at the end, and prependFourZeros adds one group.
		byte[] res = new byte[bytes.length + zeros * 4];
		System.arraycopy(bytes, 0, res, res.length - bytes.length, bytes.length);
		return res;
	}

	public static byte[] stripLeadingZeros(byte[] bytes) {
		// Arrays shorter than 2 bytes, or with a nonzero first byte, are returned as they are
		// without a copy. Otherwise {0,0,5} yields {5}, and an all-zero array yields an empty one.
		if(bytes.length >= 2) {
			if(bytes[0] != 0) {
				return bytes;
			} else {
				int i = 1;

				for(int byteCount = bytes.length; i < byteCount && bytes[i] == 0; ++i) {
					;
				}

				byte[] output = new byte[bytes.length - i];
				System.arraycopy(bytes, i, output, 0, output.length);
				return output;
			}
		} else {
			return bytes;
		}
	}
}
