// Engine stand-in: events the engine raises towards the platform layer by key (e.g.
package com.dortatra.wcl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Engine stand-in: events the engine raises towards the platform layer by key
 * (e.g. "/wcl/app/android/permission/allowed").
 */
public class AppEventsHandler {

    /** Receives the engine's events. */
    public interface IEventTrigger {
        void onEventTriggered(String eventKey, String eventParams);
    }

    private static final CopyOnWriteArrayList<IEventTrigger> sTriggers = new CopyOnWriteArrayList<>();

    public static void subscribe(IEventTrigger trigger) {
        sTriggers.addIfAbsent(trigger);
    }

    public static void unsubscribe(IEventTrigger trigger) {
        sTriggers.remove(trigger);
    }

    /** Raises an event to every subscriber. */
    public static void trigger(String eventKey, String eventParams) {
        for (IEventTrigger trigger : sTriggers) {
            trigger.onEventTriggered(eventKey, eventParams);
        }
    }
}
