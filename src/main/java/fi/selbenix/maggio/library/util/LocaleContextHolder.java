/*
 * Holds the one process-wide LocaleContext. configure must be called once, before any
 * getLocaleContext call, since getLocaleContext throws IllegalStateException until then.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;

import java.util.Locale;

public enum LocaleContextHolder {
    // Use enum for singleton effect
    INSTANCE;

    private LocaleContext mLocaleContext;

    /**
     * Get (singleton) instance for locale context.
     *
     * @return singleton locale context
     */
    public final LocaleContext getLocaleContext() {
        if (mLocaleContext == null) {
            throw new IllegalStateException("Instance has not been configured.");
        }

        return mLocaleContext;
    }

    public final void configure(final Context context, final Locale locale) {
        // A second configure throws instead of replacing, so the locale chosen first stays for the
        // life of the process.
        if (mLocaleContext != null) {
            throw new IllegalStateException("This class has already been configured");
        }

        mLocaleContext = new LocaleContext(context, locale);
    }

}
