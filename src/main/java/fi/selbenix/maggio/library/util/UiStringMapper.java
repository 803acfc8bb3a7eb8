package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.library.R;

import java.util.HashMap;
import java.util.Map;

public enum UiStringMapper {
    /*
     * INSTANCE singleton (resource mapper)
     *
     * map API resource strings to translated resource strings
     */
    INSTANCE;

    private final LocaleContext mLocaleContext;
    private final Map<String, Integer> mStringMap;

    /**
     * The enum is built on first access, and the locale is captured then. LocaleContextHolder must
     * already be configured, or class initialization fails.
     */
    UiStringMapper() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
        mStringMap = new HashMap<String, Integer>();
        // Both capitalizations map to the same resource because the API sends either.
        mStringMap.put("Sign In", R.string.ui_login_sign_in);
        mStringMap.put("Sign in", R.string.ui_login_sign_in);
        mStringMap.put("Email", R.string.ui_login_email);
        mStringMap.put("Username", R.string.ui_login_username);
        mStringMap.put("Password", R.string.ui_login_password);
        mStringMap.put("Reset password", R.string.ui_login_reset_password);
        mStringMap.put("Activate", R.string.ui_login_activate);
        mStringMap.put("Subscriber number", R.string.ui_login_subscriber_number);
        mStringMap.put("Postal code", R.string.ui_login_postal_code);
        mStringMap.put("Continue", R.string.ui_login_continue);
        mStringMap.put("Forgot email", R.string.ui_login_forgot_email);
        mStringMap.put("To download the issue below", R.string.ui_login_download_issue);
        mStringMap.put("Activate your subscriber account", R.string.ui_login_activate_account);
        mStringMap.put("Did you forget your password?", R.string.ui_login_forget_password);
        mStringMap.put("Fill in your email in the field below", R.string.ui_login_fill_in_email);
        mStringMap.put("Type in your subscriber details below", R.string.ui_login_subscriber_details);
    }

    /*
     * Get translated resource string
     *
     * ApiString: resource string provided by API
     *
     * @return: localised resource string
     */
    public final String getResourceString(String ApiString) {
        // An unmapped string gives a null resourceCode. Unboxing it throws, and that exception is
        // the path that returns the API text unchanged.
        try {
            // get API string from resource map
            final Integer resourceCode = mStringMap.get(ApiString);
            // get localised string
            ApiString = mLocaleContext.getString(resourceCode);
        } catch (final Exception e) {
            // not mapped, keep the original string
        }

        // return original or localised string
        return ApiString;
    }

}
