/*
 * Set of bit flags in a long, with every access under one lock; addIfAbsent and removeFlags test
 * and update in a single hold, so no thread acts in between.
 */
package app.logging;

public abstract class FlagSet {
    public long bits;

    public final Object lock;

    public FlagSet() {
        lock = new Object();
    }

    public void clear() {
        synchronized (lock) {
            bits = 0;
        }
    }

    public boolean isEmpty() {
        synchronized (lock) {
            return bits == 0;
        }
    }

    public boolean hasAll(long flags) {
        synchronized (lock) {
            return (bits & flags) == flags;
        }
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Returns false only when all flags were already set; a partial overlap adds the missing ones.
     */
    public boolean addIfAbsent(long flags) {
        synchronized (lock) {
            boolean allPresent = hasAll(flags);
            if (!allPresent) addFlags(flags);
            return !allPresent;
        }
    }

    public void addFlags(long flags) {
        synchronized (lock) {
            bits = bits | flags;
        }
    }

    /**
     * All or nothing: with bits 0b101, removing 0b011 returns false and changes nothing.
     */
    public boolean removeFlags(long flags) {
        synchronized (lock) {
            boolean allPresent = hasAll(flags);
            if (allPresent) {
                bits = bits & ~flags;
            }
            return allPresent;
        }
    }
}
