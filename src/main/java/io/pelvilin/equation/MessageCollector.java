package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageCollector {

    private final Thread runThread;

    enum Status {
        NEW,
        RUNNING,
        STOPPED
    }

    private static final Logger LOG = Logger.getLogger(MessageCollector.class.getName());

    private final MessagingClient client;

    private final StoryService storyService;

    // we need this to construct a message model - but not to load them
    private final Function<MessageDbRecord, MessageRecord> messageFromDb;
    private final MessageData messageData;
    
    private volatile CountDownLatch triggerLatch = new CountDownLatch(1);
    private CountDownLatch startLatch = new CountDownLatch(1);
    private CountDownLatch stopLatch = new CountDownLatch(1);
    private volatile boolean go = false;
    private final AtomicBoolean started = new AtomicBoolean();

    /**
     * Written from the worker thread and read by other threads in isRunning and isStopped.
     */
    private volatile Status status = Status.NEW;

    public MessageCollector(MessagingClient client,
                            MessageData messageData,
                            StoryService storyService,
                            Function<MessageDbRecord, MessageRecord> messageFromDb) {
        this.client = client;
        this.messageFromDb = messageFromDb;
        this.messageData = messageData;
        this.storyService = storyService;
        runThread = createRunThread();
    }

    public void trigger() {
        triggerLatch.countDown();
    }

    public void start() {
        try {
            asyncStart().get();
        } catch (InterruptedException | ExecutionException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalStateException("Could not start messageCollector");
        }
    }

    public CompletableFuture<Void> asyncStart() {
        // Set by the first call, so a second one is refused at once, even before the worker runs.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("MessageCollector already started");
        }
        // Set here, not by the worker, so a shutdown() before the worker runs is not undone.
        go = true;
        return CompletableFuture.runAsync(() -> {
            runThread.start();
            try {
                startLatch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                LOG.log(Level.SEVERE, null, ex);
                throw new IllegalStateException(ex);
            }
        });
    }

    public CompletableFuture shutdown() {
        // Cleared before the trigger so the woken loop exits instead of running another pass.
        go = false;
        return CompletableFuture.runAsync(() -> {
            LOG.info("triggering a countdown");
            triggerLatch.countDown();
            try {
                // Completes after the worker marks itself STOPPED, or after 10 seconds, whichever
                // comes first.
                stopLatch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
                LOG.log(Level.SEVERE, null, ex);
                throw new IllegalStateException(ex);
            }
        });
    }

    public final boolean isRunning() {
        return Status.RUNNING == status;
    }

    public final boolean isStopped() {
        return Status.STOPPED == status;
    }

    private Thread createRunThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Set by the worker itself, then the start latch is released so asyncStart's
                // waiter sees RUNNING.
                setStatus(Status.RUNNING);
                startLatch.countDown();
                while (go) {
                    // A fresh latch each pass, made before the expired lookup, so a trigger()
                    // arriving during this pass's cleanup wakes the following wait rather than
                    // being lost. A trigger before this line only hits the spent latch.
                    triggerLatch = new CountDownLatch(1);
                    try {
                        List<MessageKey> messageKeys = messageData.getExpired();
                        LOG.info("Need to remove " + messageKeys.size() + " items");

                        for (MessageKey messageKey : messageKeys) {
                            // we can get this first because we're only checking if expiring is done, the DB object
                            // stays intact
                            MessageDbRecord dbRecord = messageData.findByKey(messageKey);
                            // first delete
                            messageData.deleteByKey(messageKey);
                            // Story records have their contents removed through the story service.
                            // Only plain messages are reported to the client as expired.
                            if (dbRecord.storyType() != StoryType.NONE) {
                                storyService.deleteStoryContents(dbRecord);
                            } else {
                                client.messageExpired(messageFromDb.apply(dbRecord));
                            }
                        }
                        LOG.info("Removed " + messageKeys.size() + " items");    
                        
                        // wait at most 30 seconds, or until the next expiration if that comes sooner
                        long timeoutInMillis = 30*1000L;
                        // we've done cleanup, so we must get the next one ...
                        MessageDbRecord nextExpiring = messageData.getNextExpiring();
                        if (nextExpiring != null) {
                            LOG.info("expstarted = " + nextExpiring.expireStarted() + ", expin = " + nextExpiring.expiresIn());
                            // Remaining lifetime in ms: expireStarted is epoch millis and
                            // expiresIn is seconds. Example: started 1,000,000, expiresIn 60, now
                            // 1,030,000 gives 1,000,000 + 60,000 - 1,030,000 = 30,000 ms. It can
                            // come out negative for an overdue record.
                            timeoutInMillis = nextExpiring.expireStarted() + (nextExpiring.expiresIn() * 1000L) - System.currentTimeMillis();
                            LOG.info("hence tl = " + timeoutInMillis);
                            // Clamped to zero so an overdue record makes the wait return at once
                            // and the next pass removes it, and capped at the 30 second default.
                            timeoutInMillis = Math.min(30*1000L, Math.max(0L, timeoutInMillis));
                        }
                        LOG.info("Ready to wait at most " + timeoutInMillis);
                        // True means trigger() or shutdown() counted the latch down; false means
                        // the timeout passed, or a shutdown() came before this pass's latch and
                        // nothing is waited for. Either way the loop re-checks go.
                        boolean triggered = go && triggerLatch.await(timeoutInMillis, TimeUnit.MILLISECONDS);
                        if (triggered) {
                            LOG.info("Interrupted while waiting for next expiration cycle");
                        } else {
                            LOG.info("Waited for next expiration cycle");
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        try {
                            Thread.sleep(10000);
                        } catch (Throwable t2) {
                            t2.printStackTrace();
                            go = false;
                        }
                    }
                } // while
                // STOPPED is set before the stop latch opens, so shutdown's waiter sees the final
                // status.
                setStatus(Status.STOPPED);
                stopLatch.countDown();
                LOG.info("Done running " + this + ", status = " + status);
            } // run
        }; // thread
        thread.setName("MessageCollector");
        return thread;
    }

    private void setStatus(Status s) {
        LOG.info("Changing status from " + status + " to " + s + " for " + this);
        this.status = s;
    }

}
