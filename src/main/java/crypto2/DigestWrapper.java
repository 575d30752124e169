/*
 * Wraps a JDK MessageDigest: update feeds bytes, and finish writes the result into a new array of
 * digestLength bytes. MessageDigest.digest resets the digest after each finish. Checked exceptions
 * are rethrown unchecked.
 */
package crypto2;

import java.security.MessageDigest;

/**
 * MessageDigest wrapper producing digests of a fixed length.
 */
public class DigestWrapper {

  public final MessageDigest digest;
  public final int digestLength;

  public DigestWrapper(String name, int digestLength) {
    try {
      this.digestLength = digestLength;
      digest = MessageDigest.getInstance(name);
    } catch (Throwable t) {
      // NoSuchAlgorithmException from getInstance propagates unchanged, although the constructor
      // does not declare it.
      throw rethrow(t);
    }
  }

  public byte[] finish() {
    try {
      byte[] key = new byte[digestLength];
      // digestLength must be at least the algorithm's output length, or a DigestException is
      // rethrown.
      digest.digest(key, 0, digestLength);
      return key;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  public void update(byte[] buffer) {
    digest.update(buffer, 0, buffer.length);
  }

  // Rethrows checked exceptions without declaring them.
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // Through erasure the cast does nothing, so t is thrown as is; the return type lets callers
    // write throw.
    throw (T) t;
  }
}
