/*
 * Builds a Retrofit service bound to one endpoint, converting bodies with a default Gson. Each
 * call builds a new adapter, so the service's "/" paths resolve against the URL given here.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

class LoginViewServiceFactory {
    /**
     * Create new instance of LoginViewService with the given endpoint
     */
    public static LoginViewService newService(String endpoint) {
        Gson gson = new GsonBuilder().create();

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setConverter(new GsonConverter(gson))
                .build();

        return adapter.create(LoginViewService.class);
    }
}
