/*
 * Builds an HTTP user agent string from the application's package metadata.
 */
package fi.selbenix.maggio.reader.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import fi.selbenix.richiekit.Log;

/**
 * Builds a user agent of the form "AppName/versionName (versionCode) / http.agent".
 */
public class UserAgent {
	public static String getUserAgent(Application application) {
		String ua = null;
		try {
			String packageName = application.getPackageName();
			PackageManager packageManager = application.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

			ua = (String) packageManager.getApplicationLabel(packageInfo.applicationInfo);

			ua = ua + "/" + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
			// Without the http.agent property the string ends after the version code.
			String appended = System.getProperty("http.agent", null);
			if (appended != null) {
				ua += " / " + appended;
			}
		} catch (Exception e) {
			// Any failure, such as the package not being found, yields null, so callers must
			// handle a missing user agent.
			Log.warn(e);
			ua = null;
		}
		return ua;
	}
}
