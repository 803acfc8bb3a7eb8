/*
 * Shows the accounts saved from the last author login as a single-choice list and switches to the
 * one the user taps. onCreate reads the stored auth response from UserProfile and builds the
 * adapter with AccountAdapter.from. It then pre-checks the row whose server matches the server
 * name in the current AppConfig. A tap passes the Account and the shared AppConfigUpdate to
 * AuthorUtils.switchSelectedAccount and closes the activity.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.preview.PreviewConstants;
import fi.selbenix.maggio.library.preview.model.Account;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.richiekit.Log;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class AccountPickerActivity extends ListActivity {
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    private UserProfile mUserProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserProfile = UserProfile.newInstance(this);

        String accountsJson = mUserProfile.getString(PreviewConstants.KEY_AUTH_RESPONSE);
        // An empty or unparsable response gives an empty list instead of an exception, so the
        // screen opens even before any login.
        setListAdapter(AccountAdapter.from(this, accountsJson));

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // -1 means no row matched, and it stays -1 when there is no AppConfig yet.
        int selectedIndex = -1;
        AppConfig appConfig = mUserProfile.getAppConfig();
        if (appConfig != null) {
            selectedIndex = findItemPosition(appConfig.serverName);
        }

        if (selectedIndex != -1) {
            listView.setItemChecked(selectedIndex, true);
        }

        listView.setSelection(selectedIndex);
    }

    /**
     * Returns the index of the first account whose server equals serverName. It returns -1 when
     * the name is null or empty or when no account matches, and each outcome is logged.
     */
    private int findItemPosition(String serverName) {
        if (!TextUtils.isEmpty(serverName)) {
            AccountAdapter adapter = (AccountAdapter) getListAdapter();
            int len = adapter.getCount();
            for (int i = 0; i < len; i++) {
                if (adapter.getItem(i).server.equals(serverName)) {
                    Log.verbose("found position %d for serverName %s", i, serverName);
                    return i;
                }
            }
            Log.warn("could not find position for %s", serverName);

        } else {
            Log.warn("cannot find position, no serverName given");
        }

        return -1;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes the adapter, which holds the sorted Account list built in onCreate.
        Account selectedAccount = (Account) l.getAdapter().getItem(position);
        AuthorUtils.switchSelectedAccount(this, mUserProfile, selectedAccount, mAppConfigUpdate);
        // The activity closes right after the switch. The switch does nothing more than invalidate
        // the API instance when the same server is chosen again.
        finish();
    }

    static class AccountAdapter extends ArrayAdapter<Account> {
        AccountAdapter(Context context, List<Account> list) {
            super(context, android.R.layout.simple_list_item_single_choice, list);
        }

        /**
         * Never returns null; missing JSON and a JSONException both produce an adapter over an
         * empty list, and the cause is logged.
         */
        public static AccountAdapter from(Context context, String json) {
            AccountAdapter adapter;
            if (TextUtils.isEmpty(json)) {
                Log.warn("no accounts data available");
                adapter = new AccountAdapter(context, Collections.<Account> emptyList());
            } else {
                try {
                    List<Account> accounts = Account.accountsFrom(json, context);
                    adapter = new AccountAdapter(context, accounts);
                } catch (JSONException e) {
                    Log.error("parsing accounts from author response failed", e);
                    adapter = new AccountAdapter(context, Collections.<Account> emptyList());
                }
            }

            return adapter;
        }
    }
}
