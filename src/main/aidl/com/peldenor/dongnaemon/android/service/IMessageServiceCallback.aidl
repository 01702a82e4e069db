package com.peldenor.dongnaemon.android.service;

// Called by MessageService for each message that arrives on a topic.
interface IMessageServiceCallback {
    void onMessageReceived(String topic, String message);
}
