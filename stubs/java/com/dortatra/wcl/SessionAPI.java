// Engine stand-in: the IMS session (registration) of the in-process engine.
package com.dortatra.wcl;

import com.dortatra.wcl.stub.Engine;

/**
 * Engine stand-in: the IMS session (registration) of the in-process engine. The session is
 * registered while the service is enabled; subscribers hear of each change on the main Looper.
 */
public class SessionAPI {

    private static final Engine.Listeners<EventRegistrationCallback> sListeners = new Engine.Listeners<>();

    static {
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sListeners.clear();
            }
        });
    }

    public interface EventRegistrationCallback {
        void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int reasonCode);
    }

    public static Session.SessionState getSessionState() {
        return Engine.get().sessionState;
    }

    /** Registers again, when the service is enabled. */
    public static void registerSession() {
        if (Engine.get().state == ServiceManagerData.State.STATE_ENABLED) {
            setSessionState(Session.SessionState.REG_STATE_REGISTERED);
        }
    }

    public static void unregisterSession() {
        setSessionState(Session.SessionState.REG_STATE_IDLE);
    }

    public static void subscribeRegistrationEvent(EventRegistrationCallback cb) {
        sListeners.add(cb);
    }

    public static void unsubscribeRegistrationEvent(EventRegistrationCallback cb) {
        sListeners.remove(cb);
    }

    /** The engine's registration changed: stores it and tells the subscribers. */
    public static void setSessionState(Session.SessionState state) {
        setSessionState(state, Session.SessionRegistrationError.REG_ERROR_NONE, 0);
    }

    /** The engine's registration changed, or failed with error: stores it and tells the subscribers. */
    public static void setSessionState(final Session.SessionState state, final Session.SessionRegistrationError error,
                                       final int reasonCode) {
        Engine.get().sessionState = state;
        sListeners.fire(new Engine.Event<EventRegistrationCallback>() {
            @Override
            public void on(EventRegistrationCallback listener) {
                listener.onEventRegistration(state, error, reasonCode);
            }
        });
    }
}
