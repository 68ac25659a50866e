package io.pelvilin.equation.message;

import io.pelvilin.equation.model.MessageRecord;

/**
 * Told of each plain message that has expired and been deleted. The host implements it.
 */
public interface MessagingClient {

    /**
     * Receives the MessageRecord built by the collector's mapping function from the stored record.
     */
    void messageExpired(MessageRecord message);
}
