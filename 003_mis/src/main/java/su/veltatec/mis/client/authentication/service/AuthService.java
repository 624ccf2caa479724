/*
 * Sends the login request and returns the session user asynchronously. The constructor builds one
 * Retrofit client with Gson bodies, a one-minute connect timeout and basic request logging.
 * authentication enqueues the call, and ServiceCallback completes the returned stage when the
 * answer arrives.
 */
package su.veltatec.mis.client.authentication.service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.veltatec.mis.client.authentication.model.AuthUserInfo;
import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.common.service.ServiceCallback;

/**
 * The base URL comes from the system property server.uri, as in CommonService. A refused login
 * fails the future with the server's answer text.
 */
public class AuthService {
    private final AuthApi api;

    public AuthService() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.MINUTES).addInterceptor(logging).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("server.uri"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        api = retrofit.create(AuthApi.class);
    }

    public CompletionStage<User> authentication(AuthUserInfo userInfo) {
        CompletableFuture<User> result = new CompletableFuture<>();
        // The stage is returned at once; it completes with the User on a 2xx answer, and otherwise
        // fails as ServiceCallback decides.
        api.getAuth(userInfo).enqueue(new ServiceCallback<>(result));
        return result;
    }
}
