package io.pelvilin.clientdata.message;

/**
 * A message as the store keeps it.
 *
 * @param expireStarted epoch millis at which the disappearing timer started, 0 while it has not
 * @param expiresIn the timer in seconds, 0 for no timer
 */
public record MessageDbRecord(MessageKey key, String body, StoryType storyType,
                              long expireStarted, long expiresIn) {
}
