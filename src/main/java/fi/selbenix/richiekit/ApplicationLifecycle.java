package fi.selbenix.richiekit;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells when the app comes to the foreground and goes to the background
 * <p>
 * The started activities of the application are counted: the first start brings the app to the
 * foreground and the stop of the last one sends it to the background. Callbacks run on the main
 * thread.
 */
public class ApplicationLifecycle implements Application.ActivityLifecycleCallbacks
{
    public interface Callbacks
    {
        void onAppToForeground();

        void onAppToBackground();
    }

    private final Callbacks mCallbacks;
    /**
     * A set rather than a count: a repeated start of the same activity adds nothing, and a stop
     * can be matched against a start actually seen.
     */
    private final Set<Activity> mStartedActivities = new HashSet<>();

    public ApplicationLifecycle(Application application, Callbacks callbacks)
    {
        mCallbacks = callbacks;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        mStartedActivities.add(activity);
        // Only the step from none to one started activity reports the foreground; moving between
        // activities keeps the set non-empty because the next one starts before the previous one
        // stops.
        if (mStartedActivities.size() == 1)
        {
            mCallbacks.onAppToForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // An activity started before registration stops without having been counted
        if (!mStartedActivities.remove(activity))
        {
            return;
        }

        if (mStartedActivities.isEmpty())
        {
            mCallbacks.onAppToBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
