/*
 * register installs a factory that creates MD5 providers. Each transform hashes one buffer into a
 * 16-byte digest.
 */
package crypto2;

import com.connection.auth2.CryptoProvider;

/**
 * MD5 digest provider.
 */
public class Md5Digester extends CryptoProvider {

  public static void register() {
    CryptoProvider.setFactory(new CryptoProviderFactory() {
      @Override
      public CryptoProvider create() {
        return new Md5Digester();
      }
    });
  }

  public DigestWrapper digest = new DigestWrapper("MD5", 16);

  @Override
  public byte[] transform(byte[] buffer) {
    digest.update(buffer);
    // finish resets the digest, so consecutive transforms on one instance do not affect each
    // other.
    return digest.finish();
  }
}
