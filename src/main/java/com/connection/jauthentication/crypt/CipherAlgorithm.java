package com.connection.jauthentication.crypt;

import app.logging.Logger;
import app.logging.StringUtils;

import com.connection.connect.ConnectionInfo;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The Diffie-Hellman side of the secure connection. The group is the 1024-bit MODP group of
 * RFC 2409 (generator 2), known to both sides. This side picks a private exponent x; the key
 * exchange request sends the generator and its public value g^x mod p. The server answers the
 * secure connection start with its own public value (hex, as StringUtils.bytesToString writes it,
 * ended by ';'). Both sides then take the shared secret s = (g^y)^x mod p, written as 128
 * big-endian bytes, and expand it into the key material as SHA-256(s || 0) || SHA-256(s || 1) ||
 * ...: the layout AesMessageCipher reads (client encrypt key, server encrypt key, client IV,
 * server IV, client MAC key, server MAC key).
 */
public class CipherAlgorithm implements DhParams {

    /** RFC 2409, 6.2: the second Oakley group. */
    private static final BigInteger GROUP_PRIME = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
            + "FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger GENERATOR = BigInteger.valueOf(2);
    private static final int VALUE_LENGTH = 128;
    /** Two AES keys, two IVs and two MAC keys. */
    private static final int KEY_MATERIAL_LENGTH = 4 * 16 + 2 * 20;

    public final Logger logger;
    public final String host;
    private final BigInteger privateValue;
    private final BigInteger publicValue;
    private byte[] keyMaterial;

    public CipherAlgorithm(ConnectionInfo info, Logger logger) {
        this.logger = logger;
        this.host = info != null ? info.getHost() : null;
        SecureRandom random = new SecureRandom();
        BigInteger x;
        do {
            x = new BigInteger(256, random);
        } while (x.signum() == 0);
        privateValue = x;
        publicValue = GENERATOR.modPow(privateValue, GROUP_PRIME);
    }

    /** The generator of the group. */
    @Override
    public BigInteger getGenerator() {
        return GENERATOR;
    }

    /** The 1024-bit number the key exchange sends: this side's public value g^x mod p. */
    @Override
    public BigInteger getPrime() {
        return publicValue;
    }

    /**
     * Reads the server's public value from the secure connection start and derives the key
     * material. FAILED when the value is missing or outside 2..p-2.
     */
    @Override
    public AuthResult verify(String msgDataForTesting) {
        String text = msgDataForTesting != null ? msgDataForTesting.trim() : "";
        int end = text.indexOf(';');
        byte[] bytes = StringUtils.decode(end >= 0 ? text.substring(0, end) : text);
        if (bytes == null || bytes.length == 0) {
            logger.error("CipherAlgorithm: no server value from " + host);
            return AuthResult.FAILED;
        }
        BigInteger serverValue = new BigInteger(1, bytes);
        BigInteger upper = GROUP_PRIME.subtract(BigInteger.ONE);
        if (serverValue.compareTo(BigInteger.ONE) <= 0 || serverValue.compareTo(upper) >= 0) {
            logger.error("CipherAlgorithm: server value out of range from " + host);
            return AuthResult.FAILED;
        }
        byte[] secret = StringUtils.fitToLength(serverValue.modPow(privateValue, GROUP_PRIME).toByteArray(), VALUE_LENGTH);
        try {
            keyMaterial = expand(secret);
        } catch (Exception e) {
            logger.error("CipherAlgorithm: key derivation failed: " + e);
            return AuthResult.FAILED;
        }
        return AuthResult.SUCCESS;
    }

    /** True once verify has derived the key material. */
    public boolean isInited() {
        return keyMaterial != null;
    }

    public byte[] getKeyMaterial() {
        return keyMaterial;
    }

    private static byte[] expand(byte[] secret) throws Exception {
        byte[] out = new byte[KEY_MATERIAL_LENGTH];
        int filled = 0;
        for (int counter = 0; filled < out.length; counter++) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(secret);
            sha.update((byte) counter);
            byte[] block = sha.digest();
            int n = Math.min(block.length, out.length - filled);
            System.arraycopy(block, 0, out, filled, n);
            filled += n;
        }
        return out;
    }
}
