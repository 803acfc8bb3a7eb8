/*
 * Declares Retrofit calls against the distribution service: app configuration and issue lists,
 * with token-authorized and anonymous variants selected by the can_auth query flag.
 */
package fi.selbenix.maggio.library.io;

import fi.selbenix.maggio.library.io.model.AppConfig;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

/**
 * Retrofit interface for accessing Magg.io distribution service for app and issue information.
 */
public interface DistributionService {

    @GET("/")
    AppConfig getAppConfig(@Query("bundle_identifier") String name,
                           @Query("client_version") String client,
                           @Query("build_version") String build);

    /**
     * Same request as getAppConfig but returns the raw Response so status and headers stay
     * readable.
     */
    @GET("/")
    Response getAppConfigRaw(@Query("bundle_identifier") String name,
                             @Query("client_version") String client,
                             @Query("build_version") String build);

    /**
     * Body is sent pre-encoded as form data; the token travels in the X-MAGGIO-TOKEN header.
     */
    @Headers("Content-type: application/x-www-form-urlencoded; charset=UTF-8")
    @POST("/issues.json?can_auth=true")
    Response postIssues(@Header("X-MAGGIO-TOKEN") String token, @Body TypedInput body);

    /**
     * Takes no parameters; credentials come only from headers the factory's interceptor adds.
     */
    @GET("/authenticate/")
    Response authenticate();

    /**
     * GET counterpart of postIssues, with no body.
     */
    @GET("/issues.json?can_auth=true")
    Response getIssues(@Header("X-MAGGIO-TOKEN") String token);

    @Headers("Content-type: application/x-www-form-urlencoded; charset=UTF-8")
    @POST("/issues.json?can_auth=false")
    Response postIssuesAnonymous(@Header("X-MAGGIO-TOKEN") String token, @Body TypedInput body);

    @GET("/issues.json?can_auth=false")
    Response getIssuesAnonymous(@Header("X-MAGGIO-TOKEN") String token);
}
