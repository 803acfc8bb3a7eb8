package fi.selbenix.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives messages from the ad's Javascript code and hands them to the main thread.
 * Subclasses override the messageReceived methods to handle them.
 */
class RichieJavascriptInterface {
    /**
     * Bound to the main looper, so every messageReceived override runs on the UI thread, whatever
     * thread posted the message.
     */
    private final Handler mHandler;

    public RichieJavascriptInterface() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Can be overriden to get the message as a String.
     *
     * @param message A message from the Javascript code
     */
    protected void messageReceived(final String message) {
    }

    /**
     * Can be overriden to get the message and parameters as Strings.
     *
     * @param message    A message from the Javascript code
     * @param parameters Parameters for the message
     */
    protected void messageReceived(final String message, final String parameters) {
    }

    /**
     * Can be overriden to get the message, parameters and callback as Strings.
     *
     * @param message    A message from the Javascript code
     * @param parameters Parameters for the message
     * @param callback   The callback for the message
     */
    protected void messageReceived(final String message, final String parameters, final String callback) {
    }

    /**
     * The override runs later, in posting order. It never runs before this method returns, so
     * callers must not expect it to have been handled by then.
     */
    void postMessageOnUiThread(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(message);
            }
        });
    }

    /**
     * Same queueing as the one-argument form. Only the two-argument override is called.
     */
    void postMessageOnUiThread(final String message, final String parameters) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(message, parameters);
            }
        });
    }

    /**
     * Same queueing. The callback string is passed on as received.
     */
    void postMessageOnUiThread(final String message, final String parameters, final String callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                messageReceived(message, parameters, callback);
            }
        });
    }
}
