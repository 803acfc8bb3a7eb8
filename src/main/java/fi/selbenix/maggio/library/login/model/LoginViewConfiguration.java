/*
 * Builds and queries the set of items shown in the login view. The static factory assembles one
 * sign-in item with a single button and username and password fields, taking every label from the
 * locale context. getItem then scans the items for the first whose type string maps to the
 * requested enum. The strings set here ("sign_in") must match the ones LoginViewItem.getType
 * recognises, or the item reports INVALID.
 */
package fi.selbenix.maggio.library.login.model;

import fi.selbenix.maggio.library.R;
import fi.selbenix.maggio.library.util.LocaleContext;

import java.util.Arrays;

/**
 * Configuration for displaying Login View.
 */
public class LoginViewConfiguration {
    /**
     * No code reads this flag; it appears only in toString.
     */
    public boolean legacy;

    /**
     * Content of the views
     */
    public LoginViewItem[] items;

    /**
     * Each call creates new objects, so a caller may change the returned configuration without
     * affecting other calls. The button action "sign_in" makes the button's getType return
     * SIGN_IN.
     */
    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext) {
        LoginViewConfiguration configuration = new LoginViewConfiguration();

        LoginViewItem item = new LoginViewItem();
        item.title = localeContext.getString(R.string.ui_action_sign_in);
        // Setting type to "sign_in" is what lets getItem(Type.SIGN_IN) find this item.
        item.type = "sign_in";
        item.buttons = new LoginViewItemButton[1];

        item.buttons[0] = new LoginViewItemButton();
        item.buttons[0].action = "sign_in";
        item.buttons[0].name = "sign_in";
        item.buttons[0].label = localeContext.getString(R.string.ui_action_sign_in);

        item.fields = new LoginViewItemField[2];
        item.fields[0] = new LoginViewItemField();
        item.fields[0].name = "username";
        item.fields[0].label = localeContext.getString(R.string.ui_login_prompt_email);

        item.fields[1] = new LoginViewItemField();
        item.fields[1].name = "password";
        item.fields[1].label = localeContext.getString(R.string.ui_login_prompt_password);

        configuration.items = new LoginViewItem[] {
                item
        };

        return configuration;
    }


    /**
     * Returns the first item of the given type, or null if there is none
     */
    public LoginViewItem getItem(LoginViewItem.Type type) {
        // items must be set before this is called: a null array throws NullPointerException, and
        // so does an item whose type string is null.
        for (LoginViewItem item : items) {
            if (item.getType() == type) {
                return item;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "LoginViewConfiguration{" +
                "legacy=" + legacy +
                ", items=" + Arrays.toString(items) +
                '}';
    }
}
