package com.calmetra.wmc.calls.cb;

/**
 * Conference waiting event listener
 */
public interface IConferenceWaitingEvent {
}
