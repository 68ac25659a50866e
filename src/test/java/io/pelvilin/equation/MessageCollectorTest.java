/*
 * Drives a collector over a real in-memory store and records what it hands to the client and story
 * callbacks. Each test starts the collector, polls until the expected effect appears, and asserts
 * it. The AfterEach hook then shuts the collector down, so no worker outlives a test.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.equation.model.MessageRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MessageCollectorTest {

    private final MessageData data = new MessageData();
    /**
     * These are copy-on-write lists because the callbacks add from the collector's worker while
     * the test thread reads.
     */
    private final List<MessageRecord> expired = new CopyOnWriteArrayList<>();
    private final List<MessageDbRecord> stories = new CopyOnWriteArrayList<>();
    /**
     * The last argument maps a stored record to the client model, keeping only key and body, which
     * is what the assertions compare against.
     */
    private final MessageCollector collector = new MessageCollector(expired::add, data, stories::add,
            r -> new MessageRecord(r.key(), r.body()));

    @AfterEach
    void shutDown() throws Exception {
        // The shutdown wait is bounded, so a collector that never stops fails the test instead of
        // hanging the run.
        collector.shutdown().get(15, TimeUnit.SECONDS);
    }

    private static MessageDbRecord record(String id, StoryType type, long expireStarted, long expiresIn) {
        return new MessageDbRecord(new MessageKey(id), "body " + id, type, expireStarted, expiresIn);
    }

    /**
     * Polls every 20 ms for up to five seconds, then asserts once more, so a condition that never
     * holds fails as an assertion.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void startRunsTheWorkerAndASecondStartIsRefusedAtOnce() {
        var first = collector.asyncStart();
        // The second call comes before the first future is joined, so the refusal must not wait
        // for the first start to finish.
        IllegalStateException ex = assertThrows(IllegalStateException.class, collector::asyncStart);
        assertEquals("MessageCollector already started", ex.getMessage());
        first.join();
        assertTrue(collector.isRunning());
    }

    @Test
    void passDeletesExpiredRecordsAndHandsThemOn() throws Exception {
        long now = System.currentTimeMillis();
        // Started 60 s ago with a 10 s timer, this record is 50 s overdue. "later" ends an hour
        // from now, and "unread" never started.
        data.save(record("message", StoryType.NONE, now - 60_000, 10));
        data.save(record("story", StoryType.STORY, now - 60_000, 10));
        data.save(record("later", StoryType.NONE, now, 3600));
        data.save(record("unread", StoryType.NONE, 0, 10));
        collector.start();
        // The plain message goes only to the client and the story only to the story service, one
        // each.
        await(() -> expired.size() == 1 && stories.size() == 1);
        assertEquals(new MessageRecord(new MessageKey("message"), "body message"), expired.get(0));
        assertEquals(new MessageKey("story"), stories.get(0).key());
        assertNull(data.findByKey(new MessageKey("message")));
        assertNull(data.findByKey(new MessageKey("story")));
        assertNotNull(data.findByKey(new MessageKey("later")));
        assertNotNull(data.findByKey(new MessageKey("unread")));
    }

    @Test
    void workerWakesForTheNextExpiryWithoutATrigger() throws Exception {
        // The one-second timer falls due inside the five-second await, with no trigger call.
        data.save(record("soon", StoryType.NONE, System.currentTimeMillis(), 1));
        collector.start();
        await(() -> data.findByKey(new MessageKey("soon")) == null);
        assertEquals(1, expired.size());
    }

    @Test
    void triggerWakesTheWorkerAtOnce() throws Exception {
        collector.start();
        // let the first pass find nothing and settle into its 30 second wait
        Thread.sleep(300);
        data.save(record("overdue", StoryType.NONE, System.currentTimeMillis() - 60_000, 10));
        // The five-second await is shorter than the wait noted above, so only this trigger can get
        // the record collected in time.
        collector.trigger();
        await(() -> expired.size() == 1);
    }

    @Test
    void shutdownCompletesOnceTheWorkerHasStopped() throws Exception {
        collector.start();
        collector.shutdown().get(5, TimeUnit.SECONDS);
        // Both flags are checked, because stopped and not running are reported separately.
        assertTrue(collector.isStopped());
        assertFalse(collector.isRunning());

        // shut down right after asyncStart, before the worker thread has begun
        MessageCollector early = new MessageCollector(expired::add, data, stories::add, null);
        early.asyncStart();
        // The bounded get makes a shutdown that waits on a worker that never began fail here
        // rather than hang.
        early.shutdown().get(5, TimeUnit.SECONDS);
        assertTrue(early.isStopped());
    }
}
