package com.peldenor.util.eventbus;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus. Subscribers name their handlers onEventMainThread(SomeEvent), so events
 * posted from any thread are handled on the main thread.
 */
public class MyBus {

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }
}
