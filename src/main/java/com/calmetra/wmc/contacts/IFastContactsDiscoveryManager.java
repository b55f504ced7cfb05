package com.calmetra.wmc.contacts;

/**
 * <h1>com.calmetra.wmc.contacts</h1>
 * <p>
 * Interface class for the Fast Contacts Discovery Manager.
 * The Fast Contacts Discovery feature relies on RCS polling, a transparent operation done in intervals from
 * RCS servers, in order to discover updated RCS capabilities for a given date. If a user enables RCS on its
 * terminal, then his state will be updated in the network. This operation detects which contacts have
 * recently enabled RCS.
 * </p>
 */
public interface IFastContactsDiscoveryManager {

}
