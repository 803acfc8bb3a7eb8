/*
 * Stand-in for the ads server: the ad packages (zips built at start from the folders of stubs/server/data/ads/, one
 * an ad), the MRAID script (data/mraid.js), the ad selector script (data/adselector.js with the ad list filled in)
 * and the ads analytics collector, which issues user tokens and takes gzipped event batches only with a token it
 * issued (401 otherwise, so the SDK fetches a new one).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

final class SampleAds {
    /** Ad id to zip. */
    final Map<String, byte[]> zips = new LinkedHashMap<>();
    final File mraidScript;
    private final File mSelectorTemplate;
    private final Set<String> mTokens = new HashSet<>();

    SampleAds(File data) throws IOException {
        File[] adDirs = new File(data, "ads").listFiles(File::isDirectory);
        Arrays.sort(adDirs);
        for (File dir : adDirs) {
            zips.put(dir.getName(), zip(dir));
        }
        mraidScript = new File(data, "mraid.js");
        mSelectorTemplate = new File(data, "adselector.js");
    }

    static String zipPath(String id) {
        return "/ads/" + id + ".zip";
    }

    /** The values an issue's metadata template names ${ad.<id>.url} and ${ad.<id>.size}. */
    Map<String, String> metadataValues() {
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> ad : zips.entrySet()) {
            values.put("ad." + ad.getKey() + ".url", StandInServer.BASE_URL + zipPath(ad.getKey()));
            values.put("ad." + ad.getKey() + ".size", String.valueOf(ad.getValue().length));
        }
        return values;
    }

    /** The selector script with every ad as {"id", "url", "byteSize"}. */
    byte[] selectorScript() throws IOException {
        JsonArray ads = new JsonArray();
        for (Map.Entry<String, byte[]> ad : zips.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", ad.getKey());
            entry.addProperty("url", StandInServer.BASE_URL + zipPath(ad.getKey()));
            entry.addProperty("byteSize", ad.getValue().length);
            ads.add(entry);
        }
        return SampleIssue.read(mSelectorTemplate).replace("${ads}", StandInServer.GSON.toJson(ads))
                .getBytes(StandardCharsets.UTF_8);
    }

    synchronized String newToken() {
        String token = SampleIssue.randomHex(16);
        mTokens.add(token);
        return token;
    }

    synchronized void forgetTokens() {
        mTokens.clear();
    }

    /**
     * The status for an events upload: 400 unless it is a gzipped {"events": [...]} of this app whose events carry
     * what the SDK sends, 401 when an event's token was not issued here, else 200.
     */
    synchronized int eventsStatus(StandInServer.Request r, String appId) {
        if (!"POST".equals(r.method) || !"application/json".equals(r.header("Content-Type"))
                || !"gzip".equals(r.header("Content-Encoding"))) {
            return 400;
        }
        JsonObject body;
        try {
            body = StandInServer.GSON.fromJson(new String(gunzip(r.rawBody), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException | RuntimeException e) {
            return 400;
        }
        if (body == null || !body.has("events") || !body.get("events").isJsonArray() || body.getAsJsonArray("events").size() == 0) {
            return 400;
        }
        for (JsonElement element : body.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            for (String field : new String[] { "clientIdentifier", "richieAppIdentifier", "richieUserToken", "eventNumber",
                    "timestamp", "name", "richieSDKVersion", "richieSDKPlatform", "clientUploadTimestamp" }) {
                if (!event.has(field)) {
                    return 400;
                }
            }
            if (!appId.equals(event.get("richieAppIdentifier").getAsString()) || event.getAsJsonArray("name").size() == 0) {
                return 400;
            }
            if (!mTokens.contains(event.get("richieUserToken").getAsString())) {
                return 401;
            }
        }
        return 200;
    }

    static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IOUtils.toByteArray(in);
        }
    }

    /** A zip of every file in the folder, named by relative path. */
    private static byte[] zip(File dir) throws IOException {
        Path root = dir.toPath();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out);
             Stream<Path> walk = Files.walk(root)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
