// Engine stand-in: the base of Java objects backed by an engine object.
package com.dortatra.wcl.jni;

/**
 * Engine stand-in: the base of Java objects backed by an engine object. The subclass creates the
 * engine object in jniCtor (its handle is kept here) and releases it in jniDtor.
 */
public abstract class Native {

    private final long mPointer;

    protected Native() {
        mPointer = jniCtor();
    }

    protected Native(long pointer) {
        mPointer = pointer;
    }

    /** The handle of the engine object behind this one. */
    public long getPointer() {
        return mPointer;
    }

    protected abstract long jniCtor();

    protected abstract void jniDtor(long pointer);

    /** Releases the engine object. */
    public void release() {
        jniDtor(mPointer);
    }
}
