/*
 * Hashes field values with a class, as 31 times their array hash plus the class hash.
 */
package app.webdata;

import java.util.Arrays;

public abstract class HashHelper {

  public static int combineHash(final Class<?> cls, final Object[] fields) {
    return 31 * Arrays.hashCode(fields) + cls.hashCode();
  }

}
