/*
 * Holds two values in final public fields and bases equality, hashing and text on the key and
 * value alone.
 */
package utils;

import java.util.Objects;

/**
 * An immutable pair. The parts are also readable as first and second.
 */
public class KeyValuePair<K, V> {
    public final K key;
    public final V value;
    /**
     * first and second are assigned the same references as key and value in the constructor, so
     * the two names always agree.
     */
    public final K first;
    public final V second;

    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
        this.first = key;
        this.second = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public K getFirst() {
        return first;
    }

    public V getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because classes are compared exactly, a subclass instance never equals a plain pair,
        // even when its parts match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        KeyValuePair<?, ?> other = (KeyValuePair<?, ?>) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Null parts are allowed, and the hash uses the same two parts as equals.
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        // For example, a pair ("a", 1) prints as "[a, 1]".
        return "[" + key + ", " + value + "]";
    }
}
