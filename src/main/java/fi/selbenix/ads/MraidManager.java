/*
 * Keeps the local MRAID script current. On construction and on every refresh, it runs a background
 * task on the executor that removes stale versions and ensures a local copy exists. The task then
 * queues a conditional download with If-Modified-Since set to that file's modification time. A
 * successful 200 or 206 response with a non-empty body is saved over the local file in a second
 * background task.
 */
package fi.selbenix.ads;

import android.os.AsyncTask;
import android.os.Process;

import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;

class MraidManager {

  /**
   * HTTP date pattern, switched to UTC in the constructor before first use.
   */
  private final SimpleDateFormat mHttpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
  private final Executor mExecutor;
  private final URLDownloadQueue mDownloadQueue;
  private final URLDownload mMraidDownload;
  private final MraidFiles mMraidFiles;

  public MraidManager(final String baseUrl, final String version, final File baseDir,
                      final Executor executor, final URLDownloadQueue downloadQueue, final MraidFiles mraidFiles) {
    mExecutor = executor;
    mDownloadQueue = downloadQueue;
    mMraidDownload = configureMraidDownload(baseUrl + "mraid/" + version + ".mraid.js");
    mMraidFiles = mraidFiles;
    mHttpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    // The constructor starts the first check immediately, so the mraidFiles argument must be fully
    // usable at construction.
    checkLocalMraidAndStartDownload();
  }

  public void refresh() {
    checkLocalMraidAndStartDownload();
  }

  private URLDownload configureMraidDownload(final String urlString) {
    final URLDownload urlDownload = new URLDownload(urlString);
    urlDownload.setCanTryResume(false);
    urlDownload.setListener(new URLDownload.Listener() {
      @Override
      public void onCompletion(final URLDownload download, final boolean success, final Exception e) {
        // Only 200 and 206 carry a new script. Other statuses, such as a not-modified response,
        // leave the local file as it is.
        if (success && (download.getHttpStatusCode() == 200 || download.getHttpStatusCode() == 206)) {
          mraidDownloaded(download.getResponseAsUTF8String());
        }
      }
    });
    return urlDownload;
  }

  private void checkLocalMraidAndStartDownload() {
    new AsyncTask<Void, Void, Date>() {
      @Override
      protected Date doInBackground(final Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        mMraidFiles.removeOldMraidFiles();
        // This call creates the bundled copy if the file is missing, so lastModified always refers
        // to an existing file.
        final File mraidFile = mMraidFiles.getMraidFile();
        return new Date(mraidFile.lastModified());
      }

      @Override
      protected void onPostExecute(final Date lastModifiedDate) {
        Log.debug("Starting MRAID download...");
        final String formattedDate = mHttpDateFormat.format(lastModifiedDate);
        mMraidDownload.setRequestHeader("If-Modified-Since", formattedDate);
        mDownloadQueue.queueDownload(mMraidDownload);
      }
    }.executeOnExecutor(mExecutor);
  }

  private void mraidDownloaded(final String mraid) {
    Log.debug("");
    // An empty or null body is rejected so the existing script is never replaced with nothing.
    if (mraid == null || mraid.length() == 0) {
      Log.error("Invalid MRAID value.");
      return;
    }
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(final Void... params) {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        mMraidFiles.saveMraid(mraid);
        return null;
      }
    }.executeOnExecutor(mExecutor);
  }

}
