/*
 * Supplies AesHmacCrypt as the cipher for CryptoBase. encrypt normalizes the text before
 * encrypting it, and decrypt passes the data straight to AesHmacCrypt. The cryptoPhrase only goes
 * to the superclass constructor and is not used by these two methods.
 */
package atws.shared.persistent;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.logging.StringUtils;

import utils.AesHmacCrypt;

public abstract class EncryptedStorage extends CryptoBase {

	public EncryptedStorage(String cryptoPhrase) {
		super(cryptoPhrase);
	}

	@Override
	public String decrypt(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return AesHmacCrypt.decrypt(data);
	}

	@Override
	public String encrypt(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		return AesHmacCrypt.encrypt(StringUtils.normalize(data));
	}
}
