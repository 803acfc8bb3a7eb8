/*
 * Calls Maggio's declared static invalidateInstance method through reflection, after making it
 * accessible; the null receiver suits a static call. Any failure is logged and not rethrown.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.richiekit.Log;

import java.lang.reflect.Method;

public class MaggioPrivateApi {

    public static void invalidateInstance() {
        try {
            Method m = getInvalidateInstanceMethod();

            m.setAccessible(true);
            m.invoke(null);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    static Method getInvalidateInstanceMethod() throws Exception {
        return Maggio.class.getDeclaredMethod("invalidateInstance");
    }

}
