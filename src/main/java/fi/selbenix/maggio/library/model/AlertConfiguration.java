package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.richiekit.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AlertConfiguration
{
    /** NagType.always: always show this alert. */
    public static final int NAG_TYPE_ALWAYS = 0;

    /** NagType.once: show this alert only once. */
    public static final int NAG_TYPE_ONCE = 1;
    
    public String identifier;
    public String title;
    @SerializedName("nag_type")
    public String nagType;
    public Button[] buttons;
    
    public static class Button
    {
        public String title;
        @SerializedName("actionURL")
        public String actionUrl;
    }

    /** See {@link #NAG_TYPE_ALWAYS} and {@link #NAG_TYPE_ONCE}. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NagType {}

    /**
     * If string nagType specified valid, return it. If invalid, log warning and return default value (ONCE).
     *
     * @return nag type value.
     */
    @NagType
    public int getNagType()
    {
        // Starting from ONCE makes a null, missing or unknown nag_type fall back to showing the
        // alert once, with a warning logged.
        @NagType int result = NAG_TYPE_ONCE;
        if ("always".equals(nagType))
        {
            result = NAG_TYPE_ALWAYS;
        }
        else if (!"once".equals(nagType))
        {
            Log.warn("Invalid nag type '" + nagType + "'.");
        }
        return result;
    }

}
