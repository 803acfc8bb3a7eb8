/*
 * Persists two strings, the ad selector script and the selector state, to their files. Each read
 * or write runs as an AsyncTask on the supplied executor. Load results reach the caller through a
 * completion in onPostExecute. Whether a load sees an earlier save depends on the executor running
 * tasks in submission order.
 */
package fi.selbenix.ads;

import android.os.AsyncTask;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.concurrent.Executor;

class SlotAdFiles {
    private final Executor mExecutor;
    private final File mAdSelectorFile;
    private final File mStateFile;

    public SlotAdFiles(Executor executor, File adSelectorFile, File stateFile) {
        mExecutor = executor;
        mAdSelectorFile = adSelectorFile;
        mStateFile = stateFile;
    }

    public void saveAdSelector(final String adSelectorJavascript) {
        Log.debug("Saving ad selector.");
        saveString(mAdSelectorFile, adSelectorJavascript);
    }

    public void loadAdSelector(final StringLoadCompletion completion) {
        Log.debug("Loading ad selector.");
        loadString(mAdSelectorFile, completion);
    }

    public void saveState(String state) {
        Log.debug("Saving state.");
        saveString(mStateFile, state);
    }

    public void loadState(final StringLoadCompletion completion) {
        Log.debug("Loading state.");
        loadString(mStateFile, completion);
    }

    /**
     * The write has no completion, so callers cannot tell when it has finished.
     */
    private void saveString(final File file, final String contents) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Helpers.saveStringToDisk(file, contents);
                return null;
            }
        }.executeOnExecutor(mExecutor);
    }

    /**
     * The completion runs in onPostExecute, which AsyncTask calls on the main thread, with
     * whatever Helpers returned. SlotAdManager treats a null result as nothing saved.
     */
    private void loadString(final File file, final StringLoadCompletion completion) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return Helpers.loadStringFromDisk(file);
            }

            @Override
            protected void onPostExecute(String contents) {
                completion.onComplete(contents);
            }
        }.executeOnExecutor(mExecutor);
    }

    public interface StringLoadCompletion {
        void onComplete(String string);
    }
}
