package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Calls onActivityDestroyed() once when the given activity is destroyed, then stops listening.
 */
abstract class ActivityLifecycleNotifier {
    private final Activity mActivity;

    private final Application.ActivityLifecycleCallbacks mCallbacks =
            new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == mActivity) {
                mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
                ActivityLifecycleNotifier.this.onActivityDestroyed();
            }
        }
    };

    ActivityLifecycleNotifier(Activity activity) {
        mActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(mCallbacks);
    }

    abstract void onActivityDestroyed();
}
