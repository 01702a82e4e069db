package com.peldenor.dongnaemon.android.service;

import com.peldenor.dongnaemon.android.service.IMessageServiceCallback;

// Binder interface of MessageService: chat topics and messages over its MQTT connection.
interface IMessageService {
    String getTopicName(int senderId, int receiverId);
    String openTopic(String topic, int senderId, int receiverId);
    String closeTopic(String topic);
    String sendMessage(String topic, int senderId, int receiverId, String message);
    String receiveUnreadMessage(String topic);
    boolean registerCallback(IMessageServiceCallback cb);
    boolean unregisterCallback(IMessageServiceCallback cb);
}
