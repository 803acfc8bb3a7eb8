package fi.selbenix.richiekit;

/**
 * Holder for an object that can be changed from inside an anonymous class or lambda; not
 * synchronized.
 */
public class Mutable<T> {

    private T mObject;

    /**
     * Null is accepted, and getObject returns it until setObject replaces it.
     */
    public Mutable(T object) {
        mObject = object;
    }

    public void setObject(T object) {
        mObject = object;
    }

    public T getObject() {
        return mObject;
    }
}
