// Engine stand-in: which history entries count for the most used contacts: entry type bits, how
// many contacts, and how far back (hours).
package com.dortatra.wcl;

/**
 * Engine stand-in: which history entries count for the most used contacts: entry type bits, how
 * many contacts, and how far back (hours).
 */
public class HistoryMostUsedContactsFilter {

    private long mTypes;
    private long mCount;
    private long mValidPeriod;

    public void setTypes(long types) {
        mTypes = types;
    }

    public long getTypes() {
        return mTypes;
    }

    public void setCount(long count) {
        mCount = count;
    }

    public long getCount() {
        return mCount;
    }

    public void setValidPeriod(long hours) {
        mValidPeriod = hours;
    }

    public long getValidPeriod() {
        return mValidPeriod;
    }
}
