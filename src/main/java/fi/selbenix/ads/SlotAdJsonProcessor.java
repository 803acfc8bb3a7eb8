/*
 * Turns JSON replies from the ad selector into actions. An ad list makes each listed ad either
 * enabled, if already loaded, or downloaded, and removes stored ads that are no longer listed. A
 * single-ad reply saves the selector state and then decides whether to post an ad. Results go back
 * to the caller only through the two callback interfaces, so these static methods keep no state of
 * their own.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SlotAdJsonProcessor {
    public interface ProcessAdListCallback {
        void onDownloadAd(String identifier);
        void onEnableAd(String identifier);
    }

    public interface ReceivedAdCallbacks {
        void onSaveState(String state);
        void onPostAd(Ad ad, String slotName, String userInfo);
    }

    /**
     * For each entry, an ad already loaded in the container is reported through onEnableAd;
     * otherwise its load is started and onDownloadAd is called. For example, stored {a,b} and list
     * [a,c] give: a enabled, c downloaded, b deleted.
     */
    public static void processAdList(
        String adListJson,
        AdManagerInternal adManagerInternal,
        AdLoading adLoading,
        File slotAdContainer,
        ProcessAdListCallback processAdListCallback
    ) {
        try {
            List<String> adIdentifiers = new ArrayList<>();

            JSONArray adList = new JSONArray(adListJson);
            for (int i = 0; i < adList.length(); i++) {
                JSONObject ad = adList.getJSONObject(i);

                String identifier = ad.getString("id");
                URL url = new URL(ad.getString("url"));
                // byteSize is optional; an absent or non-numeric value leaves 0 and is only
                // logged.
                long byteSize = 0;
                try {
                    byteSize = ad.getLong("byteSize");
                } catch (Exception e) {
                    Log.debug("File size missing for ad: " + identifier);
                }

                if (adLoading.hasLoadedAd(identifier, slotAdContainer)) {
                    processAdListCallback.onEnableAd(identifier);
                } else {
                    adLoading.loadAd(identifier, url, byteSize, slotAdContainer);
                    processAdListCallback.onDownloadAd(identifier);
                }

                adIdentifiers.add(identifier);
            }

            // Runs only when every entry parsed. An exception in any entry skips deletion, while
            // the effects of earlier entries remain.
            deleteRemovedAds(adManagerInternal, adLoading, slotAdContainer, adIdentifiers);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    private static void deleteRemovedAds(
        AdManagerInternal adManagerInternal,
        AdLoading adLoading,
        File slotAdContainer,
        List<String> adIdentifiers
    ) {
        for (String existingAdIdentifier : adManagerInternal.getAdIdentifiers(slotAdContainer)) {
            // See if existingAdIdentifier is in adIdentifiers
            boolean found = false;
            for (String adIdentifier : adIdentifiers) {
                if (existingAdIdentifier.equals(adIdentifier)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // existingAdIdentifier was not in adIdentifiers so delete it
                adLoading.deleteAd(existingAdIdentifier, slotAdContainer);
            }
        }
    }

    /**
     * The state is saved before any other field is read, so it is kept even when later fields are
     * missing.
     */
    public static void receivedAd(
        String json,
        AdLoading adLoading,
        File slotAdContainer,
        ReceivedAdCallbacks receivedAdCallbacks
    ) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            String state = jsonObject.getString("currentState");
            receivedAdCallbacks.onSaveState(state);

            String identifier = jsonObject.getString("id");
            Ad ad;
            // The literal identifier "null" means the selector chose no ad. It also marks a
            // request made to always return.
            if (identifier == null || "null".equals(identifier)) {
                ad = null;
            } else {
                ad = adLoading.getAd(identifier, slotAdContainer);
            }

            JSONObject arguments = jsonObject.getJSONObject("params");
            String slotName = arguments.getString("slotName");

            String userInfo = null;
            // userInfo is the JSON text of the nested params value, whatever its type.
            if (arguments.has("params")) {
                userInfo = arguments.get("params").toString();
            }

            boolean hasAd = ad != null;
            boolean hasUserInfo = userInfo != null;
            boolean getAdConfiguredToAlwaysReturn = ("null".equals(identifier));

            // An ad is posted only when something is available. For example, id x that is not
            // loaded, with no params, produces no onPostAd call at all.
            if (hasAd || hasUserInfo || getAdConfiguredToAlwaysReturn) {
                receivedAdCallbacks.onPostAd(ad, slotName, userInfo);
            }
        } catch (Exception e) {
            Log.warn(e);
        }
    }
}
