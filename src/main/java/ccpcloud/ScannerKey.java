package ccpcloud;

/**
 * What identifies a scanner stored in the cloud: its id and the hash of its stored content.
 */
public interface ScannerKey {
    String getId();

    String getHash();
}
