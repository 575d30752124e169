/*
 * Supplies a single key alias string through its one method.
 */
package app.keystore;

public interface AliasProvider {
    String alias();
}
