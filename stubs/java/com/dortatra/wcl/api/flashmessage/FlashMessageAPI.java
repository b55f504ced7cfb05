package com.dortatra.wcl.api.flashmessage;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.stub.Engine;

/**
 * Engine stand-in: flash messages (class 0 messages shown at once and not stored). They come only
 * from the network side (com.dortatra.wcl.stub.Network); subscribers get them on the main Looper.
 */
public class FlashMessageAPI {

    public interface EventMessageAddedCallback {
        void onEventMessageAdded(ChatMessage chatMessage);
    }

    private static final Engine.Listeners<EventMessageAddedCallback> sAdded = new Engine.Listeners<>();

    static {
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sAdded.clear();
            }
        });
    }

    public static void subscribeEventMessageAdded(EventMessageAddedCallback cb) {
        sAdded.add(cb);
    }

    public static void unsubscribeEventMessageAdded(EventMessageAddedCallback cb) {
        sAdded.remove(cb);
    }

    /** The network side delivers a flash message (it is not kept in the history). */
    public static void deliver(final ChatMessage message) {
        sAdded.fire(new Engine.Event<EventMessageAddedCallback>() {
            @Override
            public void on(EventMessageAddedCallback listener) {
                listener.onEventMessageAdded(message);
            }
        });
    }
}
