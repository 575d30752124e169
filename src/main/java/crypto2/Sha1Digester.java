/*
 * SHA-1 provider installed through a CipherProvider factory. Bytes from updateByte and updateBytes
 * accumulate until getKey or encrypt reads the 20-byte digest, which also resets it.
 */
package crypto2;

import com.connection.auth2.CipherProvider;

/**
 * SHA-1 algorithm implementation
 */
public class Sha1Digester extends CipherProvider {

  public static void register() {
    CipherProvider.setFactory(new CipherProviderFactory() {
      @Override
      public CipherProvider create() {
        return new Sha1Digester();
      }
    });
  }

  public final DigestWrapper digest = new DigestWrapper("SHA-1", 20);

  @Override
  public byte[] getKey() {
    return digest.finish();
  }

  @Override
  public byte[] encrypt(byte[] buffer) {
    // The buffer is appended to any bytes already fed through the update methods before the hash
    // is finished.
    digest.update(buffer);
    return digest.finish();
  }

  @Override
  public void updateByte(byte b) {
    digest.update(new byte[] {
      b
    });
  }

  @Override
  public void updateBytes(byte[] buffer) {
    digest.update(buffer);
  }
}
