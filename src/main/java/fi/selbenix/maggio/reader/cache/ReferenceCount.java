package fi.selbenix.maggio.reader.cache;

import fi.selbenix.richiekit.Assertions;

/**
 * A thread-safe retain count around one object; the creator holds the first reference. Reaching
 * zero frees nothing: a view may still draw the object, so it is left to the garbage collector
 * once nobody refers to it.
 */
public class ReferenceCount<T> {
    private final T mObject;
    /**
     * Starts at 1 for the creator, so a new object needs no retain of its own.
     */
    private int mCount = 1;

    ReferenceCount(T object) {
        mObject = object;
    }

    public T getObject() {
        return mObject;
    }

    public synchronized void retain() {
        mCount++;
    }

    public synchronized void release() {
        mCount--;
        // Releasing more times than the object was retained trips this assertion.
        Assertions.assertTrue(mCount >= 0);
    }
}
