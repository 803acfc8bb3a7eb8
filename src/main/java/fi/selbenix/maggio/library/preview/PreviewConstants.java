/*
 * Constants for preview login and account switching: the author endpoint and the UserProfile keys.
 */
package fi.selbenix.maggio.library.preview;

public interface PreviewConstants {
    String AUTHOR_ENDPOINT = "https://author.publisher.example";

    String KEY_ACCOUNT_NAME = "preview.accountName";
    String KEY_AUTH_RESPONSE = "preview.authResponse";
}
