/*
 * Stand-in for the app's outside servers, one JDK HttpServer on 127.0.0.1:18731 (the port of the app's endpoint
 * strings): the distribution server (app config, issue list, encrypted issue archives and metadata), the sign-in
 * and account server (authenticate, register, forgot password), the news feed server, the push registration
 * server, the HTTP analytics collector, the Play Store's backend (product details in products.json, the user's
 * purchases, receipt checks) that the billing stand-in playstore.StandInStore answers from, and the ads server (MRAID
 * script, ad selector script, ad packages, ads analytics; see SampleAds), and, on a second HTTPS listener on
 * 127.0.0.1:18732 with the same answers, HockeySDK's crash and metrics servers. Every answer is computed from
 * stubs/server/data/; push, analytics, crash and metrics requests (like all others) are recorded for tests to read.
 *
 * Run alone from the project root (the data path is relative to it), after `mvn -B -o test-compile` and
 * `mvn -B -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt`:
 *   java --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED \
 *        -cp target/test-classes:$(cat target/cp.txt) standin.StandInServer
 * (--add-opens lets the server send the header spelled "ETag", which the app matches case-sensitively.)
 * In-process (tests, the start command): StandInServer.start() ... StandInServer.stop().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

public class StandInServer {
    private static final int PORT = 18731;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    /** HockeySDK's servers (HTTPS only): the same answers; certificate and key in data/standin.p12. */
    private static final int HTTPS_PORT = 18732;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** Push registration and HTTP analytics: answered with an empty 200, read by the tests from the recorded requests. */
    private static final Set<String> RECORDED = new HashSet<>(Arrays.asList(
            "/push/register", "/push/acknowledge", "/analytics/page", "/analytics/event"));
    /** HockeySDK's crash uploads (form fields, /api/2/apps/<app id>/crashes/) and metrics posts: 202, recorded. */
    private static final Pattern HOCKEY = Pattern.compile("/api/2/apps/\\w+/crashes/|/v2/track");
    private static final Field HEADERS_MAP;
    private static StandInServer sInstance;

    static {
        try {
            HEADERS_MAP = Headers.class.getDeclaredField("map");
            HEADERS_MAP.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("run with --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED", e);
        }
    }

    private final File mData = new File("stubs/server/data");
    private final String mAppKey = SampleIssue.randomHex(16);
    private final String mAppIv = SampleIssue.randomHex(16);
    private final Map<String, SampleIssue> mIssues = new LinkedHashMap<>();
    private final SampleAds mAds;
    private final HttpServer mServer;
    private final HttpsServer mHttpsServer;
    private final ExecutorService mExecutor;
    private JsonObject mConfig;
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Set<String> mRemovedIssues = new HashSet<>();
    private final Map<String, Integer> mFailures = new LinkedHashMap<>();
    private final Map<String, Long> mThrottles = new LinkedHashMap<>();
    private final List<Request> mRequests = new ArrayList<>();
    private JsonObject[] mProducts;
    private final List<JsonObject> mPurchases = new ArrayList<>();
    private final Map<String, Set<String>> mReceipts = new LinkedHashMap<>();

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String path;
        private final String query;
        private final Headers headers = new Headers();
        /** The body as text, gunzipped when it came gzipped. */
        public final String body;
        final byte[] rawBody;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers.putAll(exchange.getRequestHeaders());
            rawBody = IOUtils.toByteArray(exchange.getRequestBody());
            byte[] text = rawBody;
            if ("gzip".equals(header("Content-Encoding"))) {
                try {
                    text = SampleAds.gunzip(rawBody);
                } catch (IOException e) {
                    // not gzip after all: kept as it came
                }
            }
            body = new String(text, StandardCharsets.UTF_8);
        }

        /** The first value of a header, the name in any case. */
        public String header(String name) {
            return headers.getFirst(name);
        }

        public String queryParameter(String name) throws IOException {
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (URLDecoder.decode(nameValue[0], "UTF-8").equals(name)) {
                    return nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "";
                }
            }
            return null;
        }
    }

    private static final class User {
        String username;
        String password;
        @SerializedName("product_tags")
        List<String> productTags = new ArrayList<>();
        String token;
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private StandInServer() throws Exception {
        File[] issueDirs = new File(mData, "issues").listFiles(File::isDirectory);
        Arrays.sort(issueDirs);
        mAds = new SampleAds(mData);
        for (File dir : issueDirs) {
            SampleIssue issue = new SampleIssue(dir, mAppKey, mAds.metadataValues());
            mIssues.put(issue.guid, issue);
        }
        reset();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(mData, "standin.p12"))) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        mHttpsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
        mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mHttpsServer.setExecutor(mExecutor);
        mHttpsServer.createContext("/", this::handle);
        mHttpsServer.start();
    }

    /** Starts the server once and returns the running instance. */
    public static synchronized StandInServer start() {
        if (sInstance == null) {
            try {
                sInstance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return sInstance;
    }

    public static synchronized void stop() {
        if (sInstance != null) {
            sInstance.mServer.stop(0);
            sInstance.mHttpsServer.stop(0);
            sInstance.mExecutor.shutdownNow();
            sInstance = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server on " + BASE_URL);
    }

    /**
     * Back to the data as read at start: config, users, products, all issues; no purchases, receipts or recorded
     * requests (keys stay).
     */
    public synchronized void reset() throws IOException {
        mConfig = GSON.fromJson(data("config.json"), JsonObject.class);
        mConfig.addProperty("server_name", BASE_URL);
        mConfig.addProperty("key", mAppKey);
        mConfig.addProperty("iv", mAppIv);
        mUsers.clear();
        for (User user : GSON.fromJson(data("users.json"), User[].class)) {
            mUsers.put(user.username, user);
        }
        mProducts = GSON.fromJson(data("products.json"), JsonObject[].class);
        mPurchases.clear();
        mReceipts.clear();
        mRemovedIssues.clear();
        mFailures.clear();
        mThrottles.clear();
        mRequests.clear();
        mAds.forgetTokens();
    }

    /** The user pays for the product at the Play Store: from now on it is one of the user's purchases. */
    public synchronized void pay(String productId) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("orderId", "GPA." + SampleIssue.randomHex(8));
        purchase.addProperty("productId", productId);
        purchase.addProperty("purchaseTime", System.currentTimeMillis());
        purchase.addProperty("purchaseState", 0);
        purchase.addProperty("purchaseToken", SampleIssue.randomHex(20));
        mPurchases.add(purchase);
    }

    /** Play backend: the details (JSON) of the listed products that are of the type (inapp or subs). */
    public synchronized List<String> productDetails(String type, List<String> productIds) {
        List<String> result = new ArrayList<>();
        for (JsonObject product : mProducts) {
            String productId = product.get("productId").getAsString();
            if (product.get("type").getAsString().equals(type) && productIds.contains(productId)) {
                result.add(GSON.toJson(product));
            }
        }
        return result;
    }

    /** Play backend: the user's purchases (JSON) of products of the type. */
    public synchronized List<String> purchases(String type) {
        List<String> result = new ArrayList<>();
        for (JsonObject purchase : mPurchases) {
            String productId = purchase.get("productId").getAsString();
            if (!productDetails(type, Collections.singletonList(productId)).isEmpty()) {
                result.add(GSON.toJson(purchase));
            }
        }
        return result;
    }

    /** Sets a top-level app config field (Gson-converted value), or removes it when value is null. */
    public synchronized void setConfigValue(String name, Object value) {
        if (value == null) {
            mConfig.remove(name);
        } else {
            mConfig.add(name, GSON.toJsonTree(value));
        }
    }

    /** Answers the requests whose path starts with the prefix with this status and no body. */
    public synchronized void failRequests(String pathPrefix, int status) {
        mFailures.put(pathPrefix, status);
    }

    /** Sends the bodies of the answers whose path starts with the prefix 1 kB at a time, with a pause after each. */
    public synchronized void throttle(String pathPrefix, long millisPerKilobyte) {
        mThrottles.put(pathPrefix, millisPerKilobyte);
    }

    public synchronized String configJson() {
        return GSON.toJson(mConfig);
    }

    /** Makes the ads analytics collector forget the user tokens it has issued. */
    public void forgetAnalyticsTokens() {
        mAds.forgetTokens();
    }

    /** Leaves the issue out of later issue lists. */
    public synchronized void removeIssue(String guid) {
        mRemovedIssues.add(guid);
    }

    /** Recorded requests whose path starts with the prefix, oldest first. */
    public synchronized List<Request> requests(String pathPrefix) {
        List<Request> result = new ArrayList<>();
        for (Request request : mRequests) {
            if (request.path.startsWith(pathPrefix)) {
                result.add(request);
            }
        }
        return result;
    }

    public synchronized void clearRequests() {
        mRequests.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            Reply reply = null;
            long pause = 0;
            synchronized (this) {
                mRequests.add(request);
                // An injected failure is answered before any answer is worked out, so it leaves no trace.
                for (Map.Entry<String, Integer> failure : mFailures.entrySet()) {
                    if (request.path.startsWith(failure.getKey())) {
                        reply = new Reply(failure.getValue(), null, null);
                    }
                }
                if (reply == null) {
                    reply = answer(request);
                }
                for (Map.Entry<String, Long> throttle : mThrottles.entrySet()) {
                    if (request.path.startsWith(throttle.getKey())) {
                        pause = throttle.getValue();
                    }
                }
            }
            send(exchange, reply, pause);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, new Reply(500, null, null), 0);
        } finally {
            exchange.close();
        }
    }

    private Reply answer(Request r) throws Exception {
        String path = r.path;
        if (path.equals("/")) {
            return r.queryParameter("bundle_identifier") == null ? notFound() : withETag(r, json(mConfig));
        } else if (path.equals("/issues.json")) {
            return issues(r);
        } else if (path.equals("/authenticate/") || path.equals("/authenticate")) {
            return authenticate(r);
        } else if (path.startsWith("/issues/")) {
            String[] parts = path.split("/");
            SampleIssue issue = parts.length == 4 ? mIssues.get(parts[2]) : null;
            if (issue == null) {
                return notFound();
            }
            return "archive".equals(parts[3]) ? ranged(r, issue.archive)
                    : "metadata".equals(parts[3]) ? ranged(r, issue.metadata) : notFound();
        } else if (path.startsWith("/covers/")) {
            for (SampleIssue issue : mIssues.values()) {
                if (issue.coverPath().equals(path)) {
                    return new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", issue.cover);
                }
            }
            return notFound();
        } else if ((path.startsWith("/images/") || path.startsWith("/web/")) && !path.contains("..")) {
            File file = new File(mData, path);
            return !file.isFile() ? notFound() : new Reply(200, path.startsWith("/web/") ? "text/html; charset=utf-8" : "image/png",
                    Files.readAllBytes(file.toPath()));
        } else if (path.equals("/news/feed.json")) {
            return withETag(r, data("news.json").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/account/register")) {
            return register(r);
        } else if (path.startsWith("/account/forgot_password")) {
            JsonObject body = GSON.fromJson(r.body, JsonObject.class);
            boolean known = body != null && body.has("email") && mUsers.containsKey(body.get("email").getAsString());
            return result(new JsonObject(), known, known ? null : "unknown email");
        } else if (RECORDED.contains(path)) {
            return new Reply(200, null, null);
        } else if (HOCKEY.matcher(path).matches()) {
            return new Reply(202, null, null);
        } else if (path.startsWith("/android/") || path.startsWith("/analytics-upload/") || path.startsWith("/ads/")) {
            return ads(r);
        }
        return notFound();
    }

    /** The ads server: MRAID script (If-Modified-Since), selector script (ETag), ad zips, analytics. */
    private Reply ads(Request r) throws IOException {
        String path = r.path;
        String appId = mConfig.has("richie_app_id") ? mConfig.get("richie_app_id").getAsString() : "";
        if (path.equals("/android/mraid/62.mraid.js")) {
            long modified = mAds.mraidScript.lastModified() / 1000 * 1000;
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                String since = r.header("If-Modified-Since");
                if (since != null && format.parse(since).getTime() >= modified) {
                    return new Reply(304, null, null);
                }
            } catch (ParseException e) {
                // answered in full
            }
            return new Reply(200, "application/javascript; charset=utf-8", Files.readAllBytes(mAds.mraidScript.toPath()))
                    .header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            Instant.ofEpochMilli(modified).atOffset(ZoneOffset.UTC)));
        } else if (path.equals("/android/" + appId + "/adselector.js")) {
            return r.header("Richie-SDK-Version") == null ? new Reply(400, null, null)
                    : withETag(r, mAds.selectorScript(), "application/javascript; charset=utf-8");
        } else if (path.equals("/analytics-upload/v1/new-token")) {
            if (!"POST".equals(r.method) || !"application/x-www-form-urlencoded".equals(r.header("Content-Type"))) {
                return new Reply(400, null, null);
            }
            JsonObject token = new JsonObject();
            token.addProperty("token", mAds.newToken());
            return new Reply(200, "application/json; charset=utf-8", json(token));
        } else if (path.equals("/analytics-upload/v2/events")) {
            return new Reply(mAds.eventsStatus(r, appId), null, null);
        }
        for (Map.Entry<String, byte[]> ad : mAds.zips.entrySet()) {
            if (path.equals(SampleAds.zipPath(ad.getKey()))) {
                return ranged(r, ad.getValue());
            }
        }
        return notFound();
    }

    /**
     * P2: free issues with keys for all, the others with keys only for an entitled user or for a device that sent a
     * receipt ("googleplayreceipt=" in the POST body) of a purchase of one of the issue's products.
     */
    private Reply issues(Request r) throws IOException {
        User user = user(r.header("Authorization"));
        String device = r.header("X-MAGGIO-TOKEN");
        if (device != null && r.method.equals("POST") && r.body.startsWith("googleplayreceipt=")) {
            acceptReceipt(device, URLDecoder.decode(r.body.substring("googleplayreceipt=".length()), "UTF-8"));
        }
        Set<String> paid = mReceipts.getOrDefault(device, Collections.emptySet());
        JsonArray list = new JsonArray();
        for (SampleIssue issue : mIssues.values()) {
            if (!mRemovedIssues.contains(issue.guid)) {
                boolean bought = issue.productIds().stream().anyMatch(paid::contains);
                boolean subscriber = user != null && user.productTags.contains(issue.productTag);
                list.add(issue.listEntry(issue.free || bought || subscriber));
            }
        }
        String etag = etag(json(list));
        // As in withETag, only an exact single-tag If-None-Match gives 304; a list of tags, "*" or
        // a weak tag gets the full list.
        if (etag.equals(r.header("If-None-Match"))) {
            return new Reply(304, null, null).header("ETag", etag);
        }
        JsonObject root = new JsonObject();
        root.add("issues", list);
        if (r.header("X-MAGGIO-TOKEN") == null) {
            root.addProperty("token", SampleIssue.randomHex(16));
        }
        return new Reply(200, "application/json; charset=utf-8", json(root)).header("ETag", etag);
    }

    /** Keeps for the device the products of the receipt's purchases that the Play Store made (a token check). */
    private void acceptReceipt(String device, String receipt) {
        for (Map.Entry<String, JsonElement> list : GSON.fromJson(receipt, JsonObject.class).entrySet()) {
            for (JsonElement sent : list.getValue().getAsJsonArray()) {
                for (JsonObject purchase : mPurchases) {
                    if (purchase.get("purchaseToken").equals(sent.getAsJsonObject().get("purchaseToken"))) {
                        String productId = purchase.get("productId").getAsString();
                        mReceipts.computeIfAbsent(device, key -> new HashSet<>()).add(productId);
                    }
                }
            }
        }
    }

    /** Basic auth decoded as HTTP defines it; the bearer token is made once per user. */
    private Reply authenticate(Request r) {
        User user = user(r.header("Authorization"));
        String authorization = r.header("Authorization");
        if (user == null || !authorization.startsWith("Basic ")) {
            return new Reply(401, null, null);
        }
        if (user.token == null) {
            user.token = SampleIssue.randomHex(20);
        }
        JsonObject body = new JsonObject();
        body.addProperty("maggio_bearer_token", user.token);
        return new Reply(200, "application/json; charset=utf-8", json(body));
    }

    private Reply register(Request r) {
        JsonObject body = GSON.fromJson(r.body, JsonObject.class);
        String email = body != null && body.has("email") ? body.get("email").getAsString() : null;
        String password = body != null && body.has("password") ? body.get("password").getAsString() : null;
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return result(new JsonObject(), false, "email and password are required");
        } else if (mUsers.containsKey(email)) {
            return result(new JsonObject(), false, "user already exists");
        }
        User user = new User();
        user.username = email;
        user.password = password;
        mUsers.put(email, user);
        JsonObject reply = new JsonObject();
        JsonObject credentials = new JsonObject();
        credentials.addProperty("username", email);
        credentials.addProperty("password", password);
        reply.add("credentials", credentials);
        return result(reply, true, null);
    }

    private User user(String authorization) {
        if (authorization == null) {
            return null;
        } else if (authorization.startsWith("MaggioBearer ")) {
            String token = authorization.substring("MaggioBearer ".length());
            for (User user : mUsers.values()) {
                if (token.equals(user.token)) {
                    return user;
                }
            }
        } else if (authorization.startsWith("Basic ")) {
            try {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                        StandardCharsets.UTF_8).split(":", 2);
                User user = mUsers.get(credentials[0]);
                if (user != null && credentials.length == 2 && user.password.equals(credentials[1])) {
                    return user;
                }
            } catch (IllegalArgumentException e) {
                // not standard Base64
            }
        }
        return null;
    }

    private static Reply result(JsonObject reply, boolean success, String error) {
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        if (error != null) {
            result.addProperty("error", error);
        }
        reply.add("result", result);
        return new Reply(200, "application/json; charset=utf-8", json(reply));
    }

    private static Reply withETag(Request r, byte[] body) {
        return withETag(r, body, "application/json; charset=utf-8");
    }

    private static Reply withETag(Request r, byte[] body, String type) {
        String etag = etag(body);
        // Only an If-None-Match that is exactly this one quoted tag gives 304. HTTP also allows a
        // list of tags, "*" and weak W/ tags, and all of those get the full 200 answer in this
        // stub.
        if (etag.equals(r.header("If-None-Match"))) {
            return new Reply(304, null, null).header("ETag", etag);
        }
        return new Reply(200, type, body).header("ETag", etag);
    }

    /** The whole content, or from "Range: bytes=N-[M]" on with 206. */
    private static Reply ranged(Request r, byte[] data) {
        String range = r.header("Range");
        // Only one range of the form bytes=N- or bytes=N-M is honoured here. HTTP also defines
        // suffix ranges (bytes=-N) and lists of ranges, and those get the whole content with 200
        // in this stub.
        Matcher m = RANGE.matcher(range != null ? range : "");
        if (!m.matches()) {
            return new Reply(200, "application/octet-stream", data).header("Accept-Ranges", "bytes");
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
        if (from > to) {
            return new Reply(416, null, null).header("Content-Range", "bytes */" + data.length);
        }
        return new Reply(206, "application/octet-stream", Arrays.copyOfRange(data, from, to + 1))
                .header("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
    }

    private static Reply notFound() {
        return new Reply(404, null, null);
    }

    private static void send(HttpExchange exchange, Reply reply, long pause) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        if (reply.type != null) {
            headers.set("Content-Type", reply.type);
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, List<String>> raw = (Map<String, List<String>>) HEADERS_MAP.get(headers);
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                raw.put(header.getKey(), Collections.singletonList(header.getValue()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        boolean hasBody = reply.body != null && reply.body.length > 0 && !"HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, hasBody ? reply.body.length : -1);
        if (hasBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                int step = pause > 0 ? 1024 : reply.body.length;
                for (int from = 0; from < reply.body.length; from += step) {
                    out.write(reply.body, from, Math.min(step, reply.body.length - from));
                    out.flush();
                    Thread.sleep(pause);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away (a cancelled download)
            }
        }
    }

    /** A data file with ${server} replaced by this server's base URL. */
    private String data(String name) throws IOException {
        return SampleIssue.read(new File(mData, name)).replace("${server}", BASE_URL);
    }

    private static byte[] json(Object value) {
        return GSON.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    private static String etag(byte[] body) {
        try {
            return "\"" + SampleIssue.hex(MessageDigest.getInstance("SHA-1").digest(body)).substring(0, 20) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
