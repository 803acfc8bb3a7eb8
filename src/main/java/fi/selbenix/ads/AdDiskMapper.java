package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remembers which ads are on disk in which container, across runs. The whole map is kept in one
 * JSON file in the base directory, {"<container path>": {"<identifier>": "<remote URL>"}}, and
 * rewritten on every change. Used from the AdStates loader thread and the main thread.
 */
class AdDiskMapper {
    private static final String MAP_FILENAME = "admap.json";

    private final Map<String, Properties> mContainers = new HashMap<>();
    private File mMapFile;

    /**
     * Reads the map from baseDir, which is also where later changes are written. Returns a copy
     * keyed by container path; each Properties maps identifier to remote URL.
     */
    synchronized Map<String, Properties> loadContainers(File baseDir) {
        mMapFile = new File(baseDir, MAP_FILENAME);
        mContainers.clear();

        // Null when there is no file yet.
        String json = Helpers.loadStringFromDisk(mMapFile);

        if (json != null) {
            try {
                JSONObject containersJson = new JSONObject(json);
                Iterator<String> containerPaths = containersJson.keys();

                while (containerPaths.hasNext()) {
                    String containerPath = containerPaths.next();
                    JSONObject adsJson = containersJson.getJSONObject(containerPath);
                    Iterator<String> identifiers = adsJson.keys();
                    Properties ads = new Properties();

                    while (identifiers.hasNext()) {
                        String identifier = identifiers.next();
                        ads.setProperty(identifier, adsJson.getString(identifier));
                    }

                    mContainers.put(containerPath, ads);
                }
            } catch (JSONException exception) {
                Log.error("Could not read ad map, starting empty.", exception);
                mContainers.clear();
            }
        }

        Map<String, Properties> containers = new HashMap<>();

        for (Map.Entry<String, Properties> entry : mContainers.entrySet()) {
            Properties ads = new Properties();
            ads.putAll(entry.getValue());
            containers.put(entry.getKey(), ads);
        }

        return containers;
    }

    synchronized void add(Ad ad) {
        String containerPath = ad.getContainerDir().getPath();
        Properties ads = mContainers.get(containerPath);

        if (ads == null) {
            ads = new Properties();
            mContainers.put(containerPath, ads);
        }

        ads.setProperty(ad.getIdentifier(), ad.getRemoteURL().toString());
        save();
    }

    synchronized void remove(String identifier, File container) {
        Properties ads = mContainers.get(container.getPath());

        if (ads != null && ads.remove(identifier) != null) {
            if (ads.isEmpty()) {
                mContainers.remove(container.getPath());
            }

            save();
        }
    }

    synchronized void remove(File container) {
        if (mContainers.remove(container.getPath()) != null) {
            save();
        }
    }

    private void save() {
        try {
            JSONObject containersJson = new JSONObject();

            for (Map.Entry<String, Properties> entry : mContainers.entrySet()) {
                JSONObject adsJson = new JSONObject();

                for (String identifier : entry.getValue().stringPropertyNames()) {
                    adsJson.put(identifier, entry.getValue().getProperty(identifier));
                }

                containersJson.put(entry.getKey(), adsJson);
            }

            Helpers.saveStringToDisk(mMapFile, containersJson.toString());
        } catch (JSONException exception) {
            Log.error(exception);
        }
    }
}
