package fi.selbenix.maggio.library.login.model;

import fi.selbenix.maggio.library.R;

import java.util.Arrays;

/**
 * Configuration for a Login View item.
 */
public class LoginViewItem {
    /**
     * Type of the Login View
     */
    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        RESET_PASSWORD_EXTERNAL
    }

    /**
     * Title of the Login View
     */
    public String title;

    /**
     * Subtitle of the Login View
     */
    public String subtitle;

    /**
     * Buttons of the Login View
     */
    public LoginViewItemButton[] buttons;

    /**
     * Fields of the Login View
     */
    public LoginViewItemField[] fields;

    /**
     * URL of the Login View
     */
    public String url;

    /**
     * Type of the Login View
     */
    String type;

    /**
     * Returns type of the Login View
     */
    public Type getType() {
        // Package-private type is compared case-sensitively; a null type throws
        // NullPointerException here rather than returning INVALID.
        if(type.equals("register")) {
            return Type.REGISTER;
        } else if(type.equals("forgot_password")) {
            return Type.FORGOT_PASSWORD;
        } else if(type.equals("sign_in")) {
            return Type.SIGN_IN;
        } else if(type.equals("reset_password_external")) {
            return Type.RESET_PASSWORD_EXTERNAL;
        } else {
            // Any unrecognised string, including an empty one, falls through to INVALID.
            return Type.INVALID;
        }
    }

    /**
     * Returns the string resource id of the button title for this type, or -1 if there is none
     */
    public int getResourceId() {
        // Calls getType up to four times, reparsing the string each time; INVALID yields -1, which
        // callers must check before resolving a resource.
        return getType() == Type.SIGN_IN ? R.string.ui_button_title_sign_in
                : getType() == Type.REGISTER ? R.string.ui_button_title_register
                : getType() == Type.FORGOT_PASSWORD ? R.string.ui_button_title_forgot_password
                : getType() == Type.RESET_PASSWORD_EXTERNAL ? R.string.ui_button_title_reset_password_external
                : -1;
    }

    @Override
    public String toString() {
        return "LoginViewItem{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", buttons=" + Arrays.toString(buttons) +
                ", fields=" + Arrays.toString(fields) +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
