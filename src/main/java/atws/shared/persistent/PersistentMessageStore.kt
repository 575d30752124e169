package atws.shared.persistent

import atws.shared.app.BaseTwsPlatform
import storage.AvailabilityRecord
import app.logging.StringUtils

class PersistentMessageStore(private val persistenceStorage: PersistentKeyValueStore) {
    /**
     * Both maps share keys; a message has an expiry only if it also has an entry in
     * messageTimeLimits.
     */
    private val messages: AvailabilityRecord = MessageMap()
    /**
     * Values are epoch milliseconds kept as decimal strings, so a non-numeric value makes toLong
     * throw.
     */
    private val messageTimeLimits: AvailabilityRecord = TimeLimitMap()

    /**
     * Retrieve a comma-delimited list of message keys (keys of messages stored in this store)
     * Before returning the list, this call will execute purgeExpired() to remove any lingering, expired
     * messages.
     *
     * @return  A comma-delimited list of keys.
     */
    fun getMessageKeys(): String {
        purgeExpired()
        return messages.keys.joinToString(",")
    }

    /**
     * Retrieve a message by key, if it is available
     *
     * @param id Key for which to retrieve a message
     * @return The message for the provided key, or null if one does not exist
     */
    fun getMessage(id: String): String? = if (isExpired(id)) {
        null
    } else {
        // The isExpired check runs first so a stale message is removed and saved rather than
        // returned.
        messages[id] as String?
    }

    /**
     * Has side effects: an expired key is removed from both maps and the store is saved. A missing
     * or zero time limit never expires.
     */
    fun isExpired(k: String?): Boolean {
        val keyTs = messageTimeLimits[k] as String?
        val ts = keyTs?.toLong()

        if (ts != null && ts > 0 && ts < System.currentTimeMillis()) {
            removeMessage(k)
            return true
        }

        return false
    }

    /**
     * Load message data and timestamp limits from the provided persistence store.
     */
    fun load() {
        var persistentData = persistenceStorage.getString("messages")

        if (StringUtils.isNotEmpty(persistentData)) {
            messages.deserialize(persistentData)
        }

        persistentData = persistenceStorage.getString("messages_time_limit")

        if (StringUtils.isNotEmpty(persistentData)) {
            messageTimeLimits.deserialize(persistentData)
        }

        // Runs after both maps are decoded so expired entries from storage are dropped and the
        // trimmed state is written back.
        purgeExpired()
        initNewUserDefaults()
    }

    /**
     * Initialization of new user defaults goes here. Should be called after data has been loaded
     */
    fun initNewUserDefaults() {
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            /**
             * Set the US stocks in shares message for the new user.
             */
            messages["US_STOCKS_IN_SHARES"] = ""
            // Saved at once so the new-user default persists even if nothing else writes.
            save()
        }
    }

    /**
     * Remove any message/timestamp tuples that have expired.
     */
    private fun purgeExpired() {
        var shouldSave = false

        // Entries are removed through the iterator so the map can change during the scan.
        val timeLimitIterator = messageTimeLimits.entries.iterator()

        while (timeLimitIterator.hasNext()) {
            val entry = timeLimitIterator.next() as Map.Entry<String, String>
            val ts = entry.value.toLong()

            if (ts < System.currentTimeMillis()) {
                timeLimitIterator.remove()
                // Keeps messages in step with the removed time limit.
                messages.remove(entry.key)

                shouldSave = true
            }
        }

        // Storage is written only when something was actually removed.
        if (shouldSave) {
            save()
        }
    }

    /**
     * Remove a message, along with its timestamp, from the store
     * @param keyToRemove The key of the message to remove; also the key for the timestamp to remove
     */
    fun removeMessage(keyToRemove: String?) {
        messages.remove(keyToRemove)
        messageTimeLimits.remove(keyToRemove)

        save()
    }

    /**
     * Remove all messages and timestamps from the store.
     */
    fun clearAll() {
        messages.clear()
        messageTimeLimits.clear()

        save()
    }



    /**
     * Store a message and set a timestamp for it.  If the timestamp is 0, no timestamp will be set.
     *
     * @param id message key to store
     * @param message message to store
     * @param tsToSave expiry timestamp to store.
     */
    fun putMessage(id: String, message: String?, tsToSave: Long?) {
        messages.put(id, message)

        // A null or non-positive tsToSave leaves any earlier time limit for this id untouched.
        if (tsToSave != null && tsToSave > 0) {
            if (shortTimeLimit) {
                // Replaces the caller's expiry with now plus 180000 ms, e.g. now 1,000,000 gives
                // 1,180,000.
                messageTimeLimits.put(
                    id,
                    (System.currentTimeMillis() + 180000).toString()
                )
            } else {
                messageTimeLimits.put(id, tsToSave.toString())
            }
        }

        save()
    }

    /**
     * Writes both maps in full on every change; these keys must match the ones read in load.
     */
    private fun save() {
        val messageMapStr = messages.serialize()
        val timeLimitMapStr = messageTimeLimits.serialize()

        persistenceStorage.putString("messages", messageMapStr)
        persistenceStorage.putString("messages_time_limit", timeLimitMapStr)
    }

    private class MessageMap : AvailabilityRecord() {
        override fun getFormat(): AvailabilityRecord.Format = STRING_MAP_FORMAT
    }

    private class TimeLimitMap : AvailabilityRecord() {
        override fun getFormat(): AvailabilityRecord.Format = STRING_MAP_FORMAT
    }

    companion object {
        /**
         * Shared by every instance, so setting it changes expiry for all stores.
         */
        var shortTimeLimit = false
    }
}
