package fi.selbenix.richiekit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts activities for common intents, logging instead of failing when no app handles them.
 */
public class CommonIntentLauncher
{
    /**
     * Opens the URL in the app that views it, usually the browser.
     */
    public static void openUrl(String url, Context context)
    {
        launchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
    }

    /**
     * The context may be any context; outside an Activity the intent gets a new task.
     */
    public static void launchIntent(Intent intent, Context context)
    {
        if (! Helpers.isIntentAvailable(context, intent))
        {
            Log.warn("No activity found for intent " + intent);
            return;
        }

        // Android refuses to start an activity from a non-Activity context unless the intent asks
        // for a new task.
        if (! (context instanceof Activity))
        {
            // The flag is added to the caller's own intent object.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }
}
