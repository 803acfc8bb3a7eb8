package fi.selbenix.maggio.library.io;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import fi.selbenix.richiekit.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction to contain writing information from distribution service to {@link android.content.SharedPreferences}.
 * <p/>
 * This is a singleton implemented as an enum.
 */
public enum AppConfigUpdate {
    INSTANCE;

    public interface Listener {
        void onAppConfigUpdated();
    }

    /**
     * Weak references let listeners be collected without unregistering; cleared entries stay in
     * the list and are skipped.
     */
    private final List<WeakReference<Listener>> mUpdateListeners = new ArrayList<>();
    private SharedPreferences.Editor mEditor;

    /**
     * Configure the shared preference file input
     *
     * @param context to create preference from
     */
    @SuppressLint("CommitPrefEdits")
    public final void configure(final Context context) {
        // Must be called before setAppConfig, which throws otherwise.
        mEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    }

    /**
     * Set content to be stored in the default shared preference. Since this uses {@link android.content.SharedPreferences.Editor#apply()}
     * the changes are written to disk asynchronously.
     *
     * @param appConfig app config JSON to store
     */
    public final void setAppConfig(final String appConfig, final String etag) {
        Log.debug(appConfig);

        if (mEditor == null) {
            throw new IllegalStateException("This class has not been configured");
        }

        //User profile
        mEditor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", appConfig);
        mEditor.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag);
        // Listeners may be notified before the write reaches disk, but reads through the same
        // preferences see the new values.
        mEditor.apply();

        // Guards against concurrent registration while iterating.
        synchronized (mUpdateListeners) {
            for (final WeakReference<Listener> listenerWeakReference : mUpdateListeners) {
                final Listener listener = listenerWeakReference.get();
                if (listener != null) {
                    // Each callback runs on the main thread, whatever thread stored the config.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAppConfigUpdated();
                        }
                    });
                }
            }
        }
    }

    public final void addUpdateListener(Listener listener) {
        synchronized (mUpdateListeners) {
            mUpdateListeners.add(new WeakReference<>(listener));
        }
    }
}
