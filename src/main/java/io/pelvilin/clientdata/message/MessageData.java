package io.pelvilin.clientdata.message;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The message store: keeps its records in memory and may be used from several threads at once.
 */
public class MessageData {

    /**
     * A ConcurrentHashMap lets saves and deletes run while another thread streams over the values.
     */
    private final Map<MessageKey, MessageDbRecord> records = new ConcurrentHashMap<>();

    /**
     * Saving a key that is already present replaces its record.
     */
    public void save(MessageDbRecord record) {
        records.put(record.key(), record);
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return records.get(key);
    }

    public void deleteByKey(MessageKey key) {
        records.remove(key);
    }

    /**
     * The keys of the records whose timer has started and run out.
     */
    public List<MessageKey> getExpired() {
        // Reading the clock once compares every record against the same instant; a record expiring
        // exactly now counts as expired.
        long now = System.currentTimeMillis();
        return records.values().stream()
                .filter(r -> isTimed(r) && expiresAt(r) <= now)
                .map(MessageDbRecord::key)
                .toList();
    }

    /**
     * The started, timed record that expires first, an overdue one included; null when there is none.
     */
    public MessageDbRecord getNextExpiring() {
        return records.values().stream()
                .filter(MessageData::isTimed)
                .min(Comparator.comparingLong(MessageData::expiresAt))
                .orElse(null);
    }

    private static boolean isTimed(MessageDbRecord record) {
        // Both must be positive: expireStarted 0 means the timer has not started, and expiresIn 0
        // means there is no timer.
        return record.expireStarted() > 0 && record.expiresIn() > 0;
    }

    private static long expiresAt(MessageDbRecord record) {
        // expireStarted is in millis and expiresIn in seconds, e.g. 5 000 + 10 × 1000 = 15 000.
        return record.expireStarted() + record.expiresIn() * 1000L;
    }
}
