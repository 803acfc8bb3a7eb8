package fi.selbenix.ads.interfaces;

/**
 * Fetches the analytics user token and hands it to its listener.
 */
public interface IAnalyticsUserTokenDownloader {
    void setTokenListener(TokenListener tokenListener);

    void fetchUserToken();

    interface TokenListener {
        void onReceivedToken(String token);
    }
}
