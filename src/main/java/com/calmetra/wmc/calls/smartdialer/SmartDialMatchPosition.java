package com.calmetra.wmc.calls.smartdialer;

/**
 * A range of characters (start inclusive, end exclusive) that matched a smart dial query.
 */
public class SmartDialMatchPosition {

    public int start;
    public int end;

    public SmartDialMatchPosition(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
