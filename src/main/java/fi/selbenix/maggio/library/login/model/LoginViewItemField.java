package fi.selbenix.maggio.library.login.model;

/**
 * Configuration for an input field in a Login View.
 */
public class LoginViewItemField {
    public String name;
    public String label;

    @Override
    public String toString() {
        return "LoginViewItemField{" +
                "name='" + name + '\'' +
                ", label='" + label + '\'' +
                '}';
    }
}
