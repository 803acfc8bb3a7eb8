/*
 * Requests a user token by POSTing to the configured URL through the shared download queue. The
 * "token" string from the JSON response is passed to the registered listener. fetchUserToken only
 * queues the request; parsing happens in the completion callback. Nothing is reported when the
 * body is null, the JSON lacks a token, or no listener is set.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import org.json.JSONObject;

class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader
{
    private final URLDownloadQueue mDownloadQueue;
    private final String mTokenUrl;
    /**
     * Set by AnalyticsEventStore's constructor; stays null until then.
     */
    private TokenListener mTokenListener;

    AnalyticsUserTokenDownloader(String tokenUrlString, URLDownloadQueue queue)
    {
        mDownloadQueue = queue;
        mTokenUrl = tokenUrlString;
    }

    @Override
    public void setTokenListener(TokenListener tokenListener) {
        mTokenListener = tokenListener;
    }

    @Override
    public void fetchUserToken()
    {
        final URLDownload tokenRequest = new URLDownload(mTokenUrl);
        tokenRequest.setContentType("application/x-www-form-urlencoded");
        tokenRequest.setRequestMethod(URLDownload.RequestMethod.POST);

        tokenRequest.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean hasCompleted, Exception exception) {
                // Only the presence of a body is checked, not the status code; an error body
                // without "token" makes getString throw, and the exception is logged as a warning.
                if (tokenRequest.getResponseAsUTF8String() != null) {
                    tokenDownloaded(tokenRequest.getResponseAsUTF8String());
                }
            }
        });

        mDownloadQueue.queueDownload(tokenRequest);
    }

    /**
     * A failed parse is only logged; no retry is made from this class.
     */
    private void tokenDownloaded(String tokenJSONObjectString)
    {
        try {
            JSONObject tokenJSON = new JSONObject(tokenJSONObjectString);
            String token = tokenJSON.getString("token");
            Log.debug("Got user token: " + token);

            if (mTokenListener != null) {
                mTokenListener.onReceivedToken(token);
            }
        } catch (Exception e) {
            Log.warn(e.toString());
        }
    }
}
