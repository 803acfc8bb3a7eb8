/*
 * Holds one boolean that callers can read and replace after construction, with no synchronization.
 */
package fi.selbenix.richiekit;

public class MutableBoolean {

    private boolean mValue;

    public MutableBoolean(boolean value) {
        mValue = value;
    }

    public void setValue(boolean value) {
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }
}
