/*
 * Builds a Retrofit client for the update server and offers the version check as a
 * CompletionStage. The constructor sets up OkHttp with body-level logging and a one-minute connect
 * timeout, Gson for JSON, and the base URL from Configuration. getVersion then starts each request
 * asynchronously.
 */
package su.veltatec.mis.launcher.update.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.veltatec.mis.launcher.Configuration;
import su.veltatec.mis.launcher.update.model.Version;

public class UpdateService {

    private final UpdateApi api;

    public UpdateService() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs the headers and the full request and response bodies of every call.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.MINUTES)
                .addInterceptor(logging)
                .build();
        Gson gson = new GsonBuilder().create();
        System.out.println("url: " + Configuration.getUpdateUri());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Configuration.getUpdateUri())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
        api = retrofit.create(UpdateApi.class);
    }

    /**
     * Returns at once without waiting for the request. The future is handed to ServiceCallback
     * together with the enqueued call, so it completes through that callback and not on this
     * thread.
     */
    public CompletionStage<Version> getVersion() {
        CompletableFuture<Version> completableFuture = new CompletableFuture<>();
        api.getVersion().enqueue(new ServiceCallback<>(completableFuture));
        return completableFuture;
    }
}
