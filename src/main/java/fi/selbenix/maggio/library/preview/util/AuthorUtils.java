/*
 * Switches the preview app to another author account and clears data that belongs to the previous
 * server.
 */
package fi.selbenix.maggio.library.preview.util;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.provider.LibraryContract;
import fi.selbenix.maggio.library.util.IOUtils;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;

public final class AuthorUtils {
    private AuthorUtils() {}

    /**
     * Always calls MaggioPrivateApi.invalidateInstance. Only when there is no AppConfig or its
     * server differs does it continue. It then writes a new AppConfig with the account's server
     * and app id, clears the issues ETag and stores the account name. Finally it deletes all
     * library rows, removes the issues cache directory and calls Librarian.syncIssues.
     */
    public static void switchSelectedAccount(Context context, UserProfile profile,
            Account account, AppConfigUpdate appConfigUpdate) {
        MaggioPrivateApi.invalidateInstance();

        AppConfig oldResponse = profile.getAppConfig();
        if ((oldResponse == null) ||
                !(oldResponse.serverName.equals(account.server))) {
            AppConfig appConfig = new AppConfig();
            appConfig.serverName = account.server;
            appConfig.richieAppId = account.richieAppId;

            profile.setIssuesETag(null);
            appConfigUpdate.setAppConfig(new Gson().toJson(appConfig), null);

            profile.setString(PreviewConstants.KEY_ACCOUNT_NAME, account.name);

            context.getContentResolver().delete(LibraryContract.ALL, null, null);
            IOUtils.deleteDirQuietly(Librarian.getIssuesCacheDir(context));
            Librarian.syncIssues(context, null, Bundle.EMPTY, true);
        }
    }
}
