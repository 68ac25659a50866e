package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;

/**
 * The message model that the client is handed.
 */
public record MessageRecord(MessageKey key, String body) {
}
