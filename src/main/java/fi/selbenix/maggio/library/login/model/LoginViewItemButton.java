/*
 * Holds one login view button's action, name and label, and maps the action string onto the login
 * view type enum.
 */
package fi.selbenix.maggio.library.login.model;

/**
 * Configuration for a button in a Login View.
 */
public class LoginViewItemButton {
    public String action;
    public String name;
    public String label;

    /**
     * Returns the Login View type
     */
    public LoginViewItem.Type getType() {
        // Unlike LoginViewItem.getType, this does not recognise "reset_password_external", which
        // yields INVALID here. A null action throws NullPointerException.
        if(action.equals("register")) {
            return LoginViewItem.Type.REGISTER;
        } else if(action.equals("forgot_password")) {
            return LoginViewItem.Type.FORGOT_PASSWORD;
        } else if(action.equals("sign_in")) {
            return LoginViewItem.Type.SIGN_IN;
        } else {
            return LoginViewItem.Type.INVALID;
        }
    }

    @Override
    public String toString() {
        return "LoginViewItemButton{" +
                "action='" + action + '\'' +
                ", name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
