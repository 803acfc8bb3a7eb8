package fi.selbenix.maggio.library;

import android.content.Context;

import fi.selbenix.richiekit.Assertions;

/**
 * Description of this library deployment. Deployment class should contain all different
 * configuration parameters that exist between two different builds of this library.
 */
public abstract class LibraryDeployment
{
    /**
     * Singleton instance of the deployment class.
     */
    public final static LibraryDeployment INSTANCE;

    /**
     * Default prefix for action strings.
     */
    public static final String DEFAULT_ACTION_PREFIX = "fi.selbenix.maggio.library.intent.action.";

    /**
     * Default prefix for extra strings.
     */
    public static final String DEFAULT_EXTRA_PREFIX = "fi.selbenix.maggio.library.intent.extra.";

    /**
     * The concrete deployment is loaded by name at class init. If that class is missing or cannot
     * be instantiated, the first access to LibraryDeployment fails with IllegalStateException.
     */
    static
    {
        final String deploymentClassName = "fi.selbenix.maggio.library.LibraryDeploymentImpl";
        try
        {
            INSTANCE = (LibraryDeployment) Class.forName(deploymentClassName).newInstance();
        }
        catch (final Exception exception)
        {
            throw new IllegalStateException("Make sure you have created class: "
                    + deploymentClassName + " that extends "
                    + LibraryDeployment.class.getName() + ": " + exception);
        }
    }

    /**
     * Return the authority associated with the deployment.
     *
     * @return the authority associated with the deployment.
     */
    public abstract String getAuthority();

    /**
     * Returns the prefix for action strings.
     *
     * @return Non-null action string prefix.
     */
    public String getActionPrefix()
    {
        return DEFAULT_ACTION_PREFIX;
    }

    /**
     * Returns the prefix for extra strings.
     *
     * @return Non-null extra string prefix.
     */
    public String getExtraPrefix()
    {
        return DEFAULT_EXTRA_PREFIX;
    }

    /**
     * Returns the HockeyApp application ID.
     *
     * @return A unique HockeyApp app ID (hash string)
     */
    public static String getHockeyAppId(final Context context)
    {
        return context.getString(R.string.m_config_hockey_app_id);
    }

    /**
     * Returns whether the deployment is writing the library in preview mode only.
     *
     * @return boolean True if the deployment is preview only.
     */
    public boolean isPreview()
    {
        return false;
    }

    /**
     * Set the Assertions debug build mode to either true or false
     */
    public void setAssertDebugMode()
    {
        // Always false here; subclasses override it to turn on debug assertions.
        Assertions.setDebugBuild(false);
    }
}
