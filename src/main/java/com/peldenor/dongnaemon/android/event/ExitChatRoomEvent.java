/*
 * Event object naming the topic of a chat room being left; the constructor stores the name through
 * setTopicName.
 */
package com.peldenor.dongnaemon.android.event;

public class ExitChatRoomEvent {
    private String topicName;

    public ExitChatRoomEvent(String topic_name) {
        this.setTopicName(topic_name);
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }
}
