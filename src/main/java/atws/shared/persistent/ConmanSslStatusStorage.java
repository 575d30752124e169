/*
 * Keeps one SSL status entry per key in a concurrent map and turns them to and from a single text.
 * serialize writes each entry's own text followed by SEPARATOR; deserialize clears the map and
 * rebuilds it from that text. updateStatus replaces the entry for a key with a new timestamped one
 * and logs it.
 */
package atws.shared.persistent;

import atws.shared.app.MiscUrlsProcessor;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.StringSplitter;
import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.StringHelper;

public class ConmanSslStatusStorage implements storage.Persistable, storage.TextDeserializable {
    /**
     * The record delimiter written twice, appended after every entry including the last.
     */
    public static final String SEPARATOR = StringHelper.concat2(storage.AvailabilityRecord.DELIMITER, storage.AvailabilityRecord.DELIMITER);
    /**
     * Key to SslStatusEntry; ConcurrentHashMap gives no fixed iteration order, so the entry order
     * in serialize can vary.
     */
    public final Map entries = new ConcurrentHashMap();

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (SslStatusEntry entry : (Collection<SslStatusEntry>) entries.values()) {
            sb.append(entry.serialize())
                    .append(SEPARATOR);
        }
        return sb.toString();
    }

    public void clear() {
        entries.clear();
    }

    @Override
    public void deserialize(String text) {
        // Cleared first; a later token with the same key overwrites an earlier one.
        entries.clear();
        StringSplitter splitter = new StringSplitter(text, SEPARATOR);
        while (splitter.hasMoreTokens()) {
            SslStatusEntry entry = new SslStatusEntry(splitter.nextToken());
            entries.put(
                entry.getKey(),
                entry
            );
        }
    }

    /**
     * Scans the values, comparing each entry's stored key, instead of looking the key up in the
     * map.
     */
    public SslStatusEntry findByKey(String key) {
        for (SslStatusEntry entry : (Collection<SslStatusEntry>) entries.values()) {
            if (StringUtils.stringsEqual(entry.getKey(), key)) {
                return entry;
            }
        }
        return null;
    }

    public void updateStatus(long ts, String key, MiscUrlsProcessor.SslStatus status) {
        SslStatusEntry entry = new SslStatusEntry(ts, key, status);
        CommonUtils2.logDebug(
            "Conman SSL status updated:" + entry.serialize()
        );
        entries.put(key, entry);
    }

    /**
     * Record slots: 1 holds the key, 2 the status text, 3 the timestamp.
     */
    public static class SslStatusEntry implements storage.Persistable {

        public storage.AvailabilityRecord store;

        public SslStatusEntry(long ts, String key, MiscUrlsProcessor.SslStatus status) {
            store = new storage.AvailabilityRecord();
            store.putString(1, key);
            store.putLong(3, ts);
            store.putString(2, status.toString());
        }

        /**
         * Takes a marker argument it does not read and otherwise matches the text constructor.
         */
        public SslStatusEntry(String text, SslStatusPlaceholder placeholder) {
            this(text);
        }

        public SslStatusEntry(String text) {
            store = new storage.AvailabilityRecord();
            store.deserialize(text);

        }

        public String serialize() {
            return store.serialize();
        }

        public String getKey() {
            return store.getString(1);
        }

        public long getTimestamp() {
            return store.getLong(3);
        }

        /**
         * The status is parsed from its stored text on each call.
         */
        public MiscUrlsProcessor.SslStatus getStatus() {
            return MiscUrlsProcessor.SslStatus.fromString(store.getString(2));
        }
    }
}
