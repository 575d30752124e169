package com.connection.auth2;

import common.RandomBytes;
import lombok.SneakyThrows;

public abstract class SessionCoding {
	public static byte[] padTo(byte[] input, int size) {
		if(input.length >= size) {
			return input;
		} else {
			byte[] result = new byte[size];
			System.arraycopy(input, 0, result, result.length - input.length, input.length);
			return result;
		}
	}

	// first half from the fixed host/client ids, second half from the current time
	public static byte[] buildSessionKey(byte[] secret) {
		byte[] key = new byte[32];
		byte[] part1 = encryptString("gw1.gateway.example" + '\u0000' + "mobileTWS" + new String(secret));
		System.arraycopy(part1, 0, key, 0, 16);
		byte[] part2 = encryptString(System.currentTimeMillis() + new String(secret));
		System.arraycopy(part2, 0, key, 16, 16);
		return key;
	}

	public static byte[] extractSessionBytes(byte[] data, byte[] secret) {
		byte[] encoded = padTo(secret, 8);
		byte[] inputData = new byte[data.length];
		System.arraycopy(data, 0, inputData, 0, data.length);
		byte[] sessionKey = buildSessionKey(encoded);

		for(int i = 63; i >= 0; --i) {
			inputData[i] ^= sessionKey[i & 15];
			if(i > 0) {
				inputData[i] += inputData[i - 1];
			}
		}

		byte[] output = new byte[20];

		int i;
		for(i = output.length - 1; i >= 10; --i) {
			output[i] = inputData[i * 3 + 2];
		}

		while(i >= 0) {
			output[i] = inputData[i * 3 + 1];
			--i;
		}

		return TokenCodingUtil.stripLeadingZeros(output);
	}

	public static byte[] embedSessionBytes(byte[] data, byte[] secret) {
		data = padTo(data, 20);
		byte[] encoded = padTo(secret, 8);
		byte[] input = new byte[64];
		RandomBytes.fill(input);
		byte[] sessionKey = buildSessionKey(encoded);

		int i;
		for(i = 0; i < 10; ++i) {
			input[i * 3 + 1] = data[i];
		}

		for(i = 10; i < 20; ++i) {
			input[i * 3 + 2] = data[i];
		}

		for(i = 0; i < input.length - 1; ++i) {
			if(i > 0) {
				input[i] -= input[i - 1];
			}

			input[i] ^= sessionKey[i & 15];
		}

		return input;
	}

	@SneakyThrows
	public static byte[] encryptString(String source) {
		try {
			byte[] sourceData = source.getBytes();
			CryptoProvider crypto = CryptoProvider.getInstance();
			return crypto.transform(sourceData);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CodingException(ex);
		}
	}

	public static class CodingException extends Exception {
		public CodingException(String message) {
			super(message);
		}

		public CodingException(Throwable cause) {
			super(cause.getMessage());
		}
	}
}
