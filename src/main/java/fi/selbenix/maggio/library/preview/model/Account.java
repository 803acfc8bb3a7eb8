/*
 * Parses the accounts list of an author authentication response into Account objects sorted
 * case-insensitively by name. accountsFrom walks the JSON "accounts" array and reads name and
 * server_name directly. It picks richieAppId through getRichieAppIdentifier, which first tries a
 * per-variant entry in the order VariantConfigurator gives and otherwise uses
 * richie_app_id_retina. A missing required key throws JSONException, and callers treat that as a
 * parse failure.
 */
package fi.selbenix.maggio.library.preview.model;

import android.content.Context;

import fi.selbenix.maggio.reader.model.VariantConfigurator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account implements Comparable<Account> {
    public String name;
    public String richieAppId;
    public String server;

    /**
     * Parses the raw string first, so malformed text throws JSONException before any account is
     * read.
     */
    public static List<Account> accountsFrom(String json, Context context) throws JSONException {
        return accountsFrom(new JSONObject(json), context);
    }

    public static List<Account> accountsFrom(JSONObject jsonObj, Context context) throws JSONException {
        JSONArray accounts = jsonObj.getJSONArray("accounts");
        ArrayList<Account> items = new ArrayList<Account>(accounts.length());
        for (int i = 0; i < accounts.length(); i++) {
            Account account = new Account();
            JSONObject jsonAccount = accounts.getJSONObject(i);
            account.name = jsonAccount.getString("name");
            account.server = jsonAccount.getString("server_name");
            account.richieAppId = getRichieAppIdentifier(jsonAccount, context);
            items.add(account);
        }
        // Sorting uses compareTo, so the returned order is by lower-cased name, not the order the
        // server sent.
        Collections.sort(items);
        return items;
    }

    private static String getRichieAppIdentifier(JSONObject jsonAccount, Context context) throws JSONException {
        String appIdentifier = null;
        if (jsonAccount.has("richie_app_ids")) {
            JSONObject richieAppIds = jsonAccount.getJSONObject("richie_app_ids");
            for (String variant : VariantConfigurator.buildPrioritizedSupportedVariantsList(context)) {
                if (richieAppIds.has(variant)) {
                    appIdentifier = richieAppIds.getString(variant);
                    break;
                }
            }
        }

        // If no variant matched, or the matched value is the text "null", the retina id is used
        // instead; getString throws JSONException if that key is absent too.
        if (appIdentifier == null || appIdentifier.equals("null")) {
            appIdentifier = jsonAccount.getString("richie_app_id_retina");
        }

        return appIdentifier;
    }

    @Override public String toString() {
        return name;
    }

    /**
     * Both names are lower-cased with Locale.US, so the ordering does not depend on the device
     * locale.
     */
    @Override public int compareTo(Account another) {
        return name.toLowerCase(Locale.US).compareTo(another.name.toLowerCase(Locale.US));
    }
}
