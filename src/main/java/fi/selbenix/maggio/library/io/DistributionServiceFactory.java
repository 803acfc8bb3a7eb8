/*
 * Creates Retrofit DistributionService proxies over OkHttp with a 60-second read timeout. Each
 * service is bound to one endpoint, and the optional token and ETag given at creation are attached
 * by an interceptor to every request it makes. A static helper looks up response headers by name.
 */
package fi.selbenix.maggio.library.io;

import com.squareup.okhttp.OkHttpClient;

import fi.selbenix.richiekit.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Factory for Retrofit {@link DistributionService} instances.
 */
public class DistributionServiceFactory {
    private static final String CONTENT_ENDPOINT_TEMPLATE = "https://%s.magg.io";

    public static DistributionService newService(final String endpoint) {
        return newService(endpoint, null, null);
    }

    /**
     * Token and etag may be null; each is only sent when non-null.
     */
    public static DistributionService newService(final String endpoint, final String token, final String etag) {
        Log.debug("endpoint: " + endpoint + ", etag: " + etag);

        // Choose RestAdapter.LogLevel.FULL to debug all traffic
        final RestAdapter.LogLevel level = RestAdapter.LogLevel.NONE;

        final OkHttpClient okClient = new OkHttpClient();
        final int DEFAULT_TIMEOUT = 60;
        okClient.setReadTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);

        final String url = formatEndpoint(endpoint);

        return new RestAdapter.Builder()
                .setClient(new OkClient(okClient))
                .setLogLevel(level)
                .setEndpoint(url)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        request.addHeader("Accept-Encoding", "gzip; identity");
                        if (etag != null) {
                            // Turns each request into a conditional one against the given ETag.
                            request.addHeader("If-None-Match", etag);
                        }
                        if (token != null) {
                            // Token is sent verbatim as the Authorization value, with no scheme
                            // prefix added.
                            request.addHeader("Authorization", token);
                        }
                    }
                })
                .build()
                .create(DistributionService.class);
    }

    static String formatEndpoint(final String initialEndpoint) {
        // Allow given endpoint to be used directly if it is a full url for Magg.io content distribution
        if (initialEndpoint.startsWith("http://") || initialEndpoint.startsWith("https://")) {
            return initialEndpoint;
        }
        return String.format(Locale.ENGLISH, CONTENT_ENDPOINT_TEMPLATE, initialEndpoint);
    }

    /**
     * Returns the value of the first header whose name equals the argument exactly,
     * case-sensitively, or null when none matches or the response has no headers.
     */
    public static String getHeader(Response response, String header) {
        String results = null;
        List<Header> headers = response.getHeaders();
        if (headers != null && !headers.isEmpty()) {
            for (Header h : headers) {
                String name = h.getName();
                if (name != null) {
                    if (name.equals(header)) {
                        results = h.getValue();
                        break;
                    }
                }
            }
        }
        return results;
    }

}
