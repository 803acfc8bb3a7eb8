/*
 * Wraps a Context so that string and resource lookups use a given Locale instead of the device's.
 * On API 17 and later it builds a configuration context that overrides only the locale. Otherwise,
 * or with a null locale, lookups go to the original context unchanged.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import fi.selbenix.richiekit.Log;

import java.util.Locale;

/**
 * Provides a context with fixed Locale.
 *
 */
public class LocaleContext {
    private final Context mContext;

    public LocaleContext(final Context context, final Locale locale) {
        if (locale == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.");

            mContext = context;
        } else {
            // The fresh Configuration carries only the locale, so createConfigurationContext
            // applies it over the context's current configuration and keeps its other settings.
            final Configuration configuration = new Configuration();
            configuration.setLocale(locale);

            mContext = context.createConfigurationContext(configuration);
        }
    }

    public String getString(final int resourceId) {
        return mContext.getString(resourceId);
    }

    public String getString(final int resourceId, final Object... arguments) {
        return mContext.getString(resourceId, arguments);
    }

    public Resources getResources() {
        return mContext.getResources();
    }

}
