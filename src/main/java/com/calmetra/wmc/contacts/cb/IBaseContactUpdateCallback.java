package com.calmetra.wmc.contacts.cb;

/**
 * Base type of the contact update callbacks, so one unsubscribe call detaches either kind.
 */
public interface IBaseContactUpdateCallback {
}
