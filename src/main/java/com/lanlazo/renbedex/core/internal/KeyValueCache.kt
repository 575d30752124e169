/*
 * Holds a process-wide string-keyed store guarded by one lock; put overwrites an existing key, and
 * snapshot returns a separate copy that callers read without the lock.
 */
package com.lanlazo.renbedex.core.internal

/**
 * A thread-safe Key/Value Cache.
 */
internal object KeyValueCache {
    private val lock: Any = Object()
    private val entries= mutableMapOf<String, Any>()

    fun put(key: String, value: Any) = synchronized(lock) { entries[key] = value }

    fun snapshot(): Map<String, Any> = synchronized(lock) { entries.toMap() }

    fun clear() = synchronized(lock) { entries.clear() }
}
