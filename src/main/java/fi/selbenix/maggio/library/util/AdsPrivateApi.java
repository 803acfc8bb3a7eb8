/*
 * Calls AdManager's declared invalidate method on the given instance through reflection, after
 * making it accessible. Any failure, such as the method being absent or throwing, is logged and
 * not rethrown.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.ads.AdManager;
import fi.selbenix.richiekit.Log;

import java.lang.reflect.Method;

public class AdsPrivateApi {

    static Method getInvalidateMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("invalidate");
    }

    /**
     * Invalidates AdManager instance.
     */
    public static void invalidate(AdManager instance) {
        try {
            Method m = getInvalidateMethod();

            m.setAccessible(true);
            m.invoke(instance);
        } catch (Exception e) {
            Log.error(e);
        }
    }

}
