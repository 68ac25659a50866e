package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageDbRecord;

/**
 * Removes the contents of an expired story record. The host implements it.
 */
public interface StoryService {

    /**
     * Receives the stored record itself, not the mapped MessageRecord.
     */
    void deleteStoryContents(MessageDbRecord record);
}
