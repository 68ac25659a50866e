/*
 * Seeds an in-memory message store with four records, runs a collector over it for four seconds,
 * then prints which seeded keys are still stored. The callbacks print each expired plain message
 * and each deleted story.
 */
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.equation.MessageCollector;
import io.pelvilin.equation.model.MessageRecord;

import java.util.List;

/**
 * Plays the host: saves a few records, runs the collector for a few seconds and prints what happens.
 * Run: mvn -q compile && java -cp target/classes example/ExpiryExample.java
 */
public class ExpiryExample {

    public static void main(String[] args) throws Exception {
        long now = System.currentTimeMillis();
        MessageData data = new MessageData();
        // The first two started 60,000 ms ago with 30-second timers, so both are 30 seconds
        // overdue. "read-now" ends at now + 2 × 1000 ms, inside the four-second sleep. "unread"
        // has expireStarted 0, so the store never counts it as expiring.
        List<MessageDbRecord> records = List.of(
                new MessageDbRecord(new MessageKey("overdue"), "see you", StoryType.NONE, now - 60_000, 30),
                new MessageDbRecord(new MessageKey("story"), "holiday photo", StoryType.STORY, now - 60_000, 30),
                new MessageDbRecord(new MessageKey("read-now"), "short lived", StoryType.NONE, now, 2),
                new MessageDbRecord(new MessageKey("unread"), "not read yet", StoryType.NONE, 0, 2));
        records.forEach(data::save);

        MessageCollector collector = new MessageCollector(
                message -> System.out.println("client: expired " + message),
                data,
                story -> System.out.println("story service: deleted contents of " + story.key()),
                r -> new MessageRecord(r.key(), r.body()));
        collector.start();
        // A second start on the running collector is caught here, and the run carries on.
        try {
            collector.start();
        } catch (IllegalStateException ex) {
            System.out.println("second start refused: " + ex.getMessage());
        }
        Thread.sleep(4000);
        // get() blocks until the shutdown future completes, so isStopped is read after the
        // collector has finished.
        collector.shutdown().get();
        System.out.println("stopped: " + collector.isStopped());
        // Walks the seeded list rather than the store, so each original key is looked up and only
        // survivors print.
        for (MessageDbRecord r : records) {
            if (data.findByKey(r.key()) != null) {
                System.out.println("left: " + r.key());
            }
        }
    }
}
