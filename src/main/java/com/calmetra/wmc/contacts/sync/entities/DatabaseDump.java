/*
 * Plain container whose four public collections are created empty in the constructor, so readers
 * can use them without null checks.
 */
package com.calmetra.wmc.contacts.sync.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * The Database Dump object
 */
public class DatabaseDump {

    // @formatter:off
    public RawContactList rcsRawContacts;
    public RawContactList phoneRawContacts;
    public AggregationExceptionList aggExceptions;
    public Map<Long, Long> phoneContactIds;
    // @formatter:on

    /**
     * Constructor
     */
    public DatabaseDump() {
        // Initialize the database dump objects
        rcsRawContacts = new RawContactList();
        phoneRawContacts = new RawContactList();
        // AggregationExceptionList records each pair in both directions, so every pair put into it
        // is found from either id.
        aggExceptions = new AggregationExceptionList();
        phoneContactIds = new HashMap<Long, Long>();
    }

}
