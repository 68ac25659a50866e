/*
 * Checks which records the store reports as expired and which as next to expire, mixing overdue,
 * later, unstarted and untimed records.
 */
package io.pelvilin.clientdata.message;

import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessageDataTest {

    @Test
    void onlyStartedTimedRecordsExpireAndTheFirstDueIsNext() {
        MessageData data = new MessageData();
        assertNull(data.getNextExpiring());
        long now = System.currentTimeMillis();
        // now − 20,000 + 10 × 1000 = now − 10,000, so "overdue" is past due. "later" ends at now +
        // 40,000.
        MessageDbRecord overdue = new MessageDbRecord(new MessageKey("overdue"), "a", StoryType.NONE, now - 20_000, 10);
        MessageDbRecord later = new MessageDbRecord(new MessageKey("later"), "b", StoryType.NONE, now - 20_000, 60);
        data.save(later);
        data.save(overdue);
        // expireStarted 0 here, and expiresIn 0 below, both fail isTimed, so neither record is
        // ever reported.
        data.save(new MessageDbRecord(new MessageKey("unread"), "c", StoryType.NONE, 0, 10));
        data.save(new MessageDbRecord(new MessageKey("untimed"), "d", StoryType.NONE, now - 20_000, 0));
        assertEquals(List.of(overdue.key()), data.getExpired());
        assertEquals(overdue, data.getNextExpiring());
        // Once "overdue" is removed, "later" is the only timed record left.
        data.deleteByKey(overdue.key());
        assertEquals(later, data.getNextExpiring());
    }
}
