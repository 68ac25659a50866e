package io.pelvilin.clientdata.message;

/**
 * Identifies a stored message.
 */
public record MessageKey(String id) {
}
