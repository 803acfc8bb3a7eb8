/*
 * Carries out MRAID system actions by launching Android components. It opens URLs, downloads an
 * image after user confirmation, plays video through a viewer intent, and opens the calendar
 * insert screen. Calendar intent fields come from MraidCalendarEventParser.
 */
package fi.selbenix.ads;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import fi.selbenix.richiekit.CommonIntentLauncher;
import fi.selbenix.richiekit.Log;

import org.json.JSONObject;

class MraidSystemEvents {

  void openUrl(final String url, final Context context) {
    CommonIntentLauncher.openUrl(url, context);
  }

  /**
   * Nothing is downloaded until the user taps Download. Cancel or dismissing the dialog does
   * nothing.
   */
  void storePicture(final String url, final Context context) {
    Log.debug(url);
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    dialogBuilder.setTitle("Download Image");
    dialogBuilder.setMessage("Are you sure you want to download this image?");
    dialogBuilder.setCancelable(true);
    dialogBuilder.setPositiveButton(
      "Download",
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
          try {
            // DownloadManager.Request rejects URIs whose scheme is not http or https with
            // IllegalArgumentException. That case is logged instead of crashing the click handler.
            DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
            downloadManager.enqueue(downloadRequest);
          } catch (IllegalArgumentException e) {
            Log.debug("Unable to download image: " + e);
          }
        }
      });

    dialogBuilder.setNegativeButton(
      "Cancel",
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

        }
      });

    dialogBuilder.show();

  }

  void playVideo(final String url, final Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    // NEW_TASK lets the intent start from a context that is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    intent.setDataAndType(Uri.parse(url), "video/*");
    CommonIntentLauncher.launchIntent(intent, context);
  }

  void createCalendarEvent(final JSONObject parameters, final Context context) {
    Intent intent = new Intent(Intent.ACTION_INSERT);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setData(CalendarContract.Events.CONTENT_URI);
    MraidCalendarEventParser parser = new MraidCalendarEventParser();
    // The parser fills in whatever fields are valid. An intent with no extras still opens an empty
    // new-event screen.
    parser.createCalendarEvent(parameters, intent);
    CommonIntentLauncher.launchIntent(intent, context);
  }
}
