// Engine stand-in: a history entry carrying a typed payload.
package com.dortatra.wcl;

/**
 * Engine stand-in: a history entry carrying a typed payload.
 */
public class TemplatedEntry<T> extends Entry {

    private T mData;

    public TemplatedEntry() {
    }

    public TemplatedEntry(int type, URI peer, boolean incoming, T data) {
        super(type, peer, incoming);
        mData = data;
    }

    @Override
    public T getData() {
        return mData;
    }

    public void setData(T data) {
        mData = data;
    }
}
