/*
 * Stand-in for the trading back end (not the real service): the server side of the optional
 * secure-connect (NS) layer, as the client's com.connection.jauthentication.crypt and
 * fix.session classes run it. The client's key exchange (NS 532) carries its Diffie-Hellman value
 * in the 1024-bit group of RFC 2409 (generator 2); the stand-in answers NS 533 with its own value,
 * both sides take the 128-byte shared secret s and expand it to SHA-256(s || 0) || SHA-256(s || 1)
 * || ...: client key, server key, client IV, server IV (16 bytes each), client MAC key, server MAC
 * key (20 bytes each). Each message is AES-128-CBC with PKCS#7 padding, followed by
 * HMAC-SHA1(MAC key, IV || ciphertext), written as hex; the next message of that direction
 * starts from the last ciphertext block.
 */
package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Secure {

    static final BigInteger P = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
            + "FFFFFFFFFFFFFFFF", 16);
    static final BigInteger G = BigInteger.valueOf(2);

    /** One direction: key, chained IV and MAC key. */
    private static final class Direction {
        final byte[] key;
        final byte[] iv;
        final byte[] mac;

        Direction(byte[] material, int key, int iv, int mac) {
            this.key = Arrays.copyOfRange(material, key, key + 16);
            this.iv = Arrays.copyOfRange(material, iv, iv + 16);
            this.mac = Arrays.copyOfRange(material, mac, mac + 20);
        }
    }

    private final Direction fromClient;
    private final Direction toClient;
    /** The server's public value, as the NS 533 reply carries it. */
    final String serverValueHex;

    private Secure(byte[] material, String serverValueHex) {
        this.fromClient = new Direction(material, 0, 32, 64);
        this.toClient = new Direction(material, 16, 48, 84);
        this.serverValueHex = serverValueHex;
    }

    /**
     * The session of a key exchange body "38;532;padding;version;generator;value;", or null
     * when the client's value is missing or outside 2..p-2.
     */
    static Secure accept(String body, SecureRandom random) {
        String[] parts = body.split(";");
        if (parts.length < 6) {
            return null;
        }
        byte[] value = hex(parts[5]);
        byte[] generator = hex(parts[4]);
        if (value == null || generator == null || !G.equals(new BigInteger(1, generator))) {
            return null;
        }
        BigInteger a = new BigInteger(1, value);
        if (a.compareTo(BigInteger.ONE) <= 0 || a.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
            return null;
        }
        BigInteger y;
        do {
            y = new BigInteger(256, random);
        } while (y.signum() == 0);
        byte[] secret = fit(a.modPow(y, P).toByteArray(), 128);
        byte[] material = new byte[104];
        try {
            for (int counter = 0, filled = 0; filled < material.length; counter++) {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(secret);
                sha.update((byte) counter);
                byte[] block = sha.digest();
                int n = Math.min(block.length, material.length - filled);
                System.arraycopy(block, 0, material, filled, n);
                filled += n;
            }
        } catch (GeneralSecurityException e) {
            return null;
        }
        return new Secure(material, hex(fit(G.modPow(y, P).toByteArray(), 128)));
    }

    /** Decrypts a message of the client; null when its MAC or padding is wrong. */
    synchronized String decrypt(String text) {
        byte[] raw = hex(text);
        if (raw == null || raw.length < 36 || (raw.length - 20) % 16 != 0) {
            return null;
        }
        byte[] body = Arrays.copyOf(raw, raw.length - 20);
        try {
            if (!MessageDigest.isEqual(mac(fromClient, body), Arrays.copyOfRange(raw, raw.length - 20, raw.length))) {
                return null;
            }
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromClient.key, "AES"), new IvParameterSpec(fromClient.iv));
            byte[] plain = c.doFinal(body);
            int pad = plain[plain.length - 1] & 0xFF;
            if (pad < 1 || pad > 16) {
                return null;
            }
            System.arraycopy(body, body.length - 16, fromClient.iv, 0, 16);
            return new String(plain, 0, plain.length - pad, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Encrypts a message to the client. */
    synchronized String encrypt(String text) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        int pad = 16 - plain.length % 16;
        byte[] padded = Arrays.copyOf(plain, plain.length + pad);
        Arrays.fill(padded, plain.length, padded.length, (byte) pad);
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(toClient.key, "AES"), new IvParameterSpec(toClient.iv));
            byte[] body = c.doFinal(padded);
            byte[] mac = mac(toClient, body);
            System.arraycopy(body, body.length - 16, toClient.iv, 0, 16);
            byte[] out = Arrays.copyOf(body, body.length + 20);
            System.arraycopy(mac, 0, out, body.length, 20);
            return hex(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES unavailable", e);
        }
    }

    private static byte[] mac(Direction d, byte[] body) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec(d.mac, "HmacSHA1"));
        m.update(d.iv);
        return m.doFinal(body);
    }

    /** A big-endian number in exactly n bytes. */
    static byte[] fit(byte[] b, int n) {
        byte[] out = new byte[n];
        int k = Math.min(b.length, n);
        System.arraycopy(b, b.length - k, out, n - k, k);
        return out;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
        }
        return sb.toString();
    }

    static byte[] hex(String s) {
        if (s == null || s.isEmpty() || s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }
}
