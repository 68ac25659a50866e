package io.pelvilin.clientdata.message;

/**
 * Whether a stored record is a plain message (NONE) or a story.
 */
public enum StoryType {
    /**
     * The collector test expects STORY records to reach StoryService and NONE records to reach
     * MessagingClient.
     */
    NONE,
    STORY
}
