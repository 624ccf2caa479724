/*
 * Sends organisation data loaded from XML to the server over HTTP. The constructor builds one
 * Retrofit client from the server.uri system property. loadMO, loadDepart and loadPerson each pass
 * one object to the shared api and hand back a stage for its result.
 */
package su.veltatec.mis.plugins.desk.loader.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.veltatec.mis.plugins.common.service.ServiceCallback;
import su.veltatec.mis.plugins.common.service.dto.LocalDateTimeAdapter;
import su.veltatec.mis.plugins.desk.loader.model.Depart;
import su.veltatec.mis.plugins.desk.loader.model.MO;
import su.veltatec.mis.plugins.desk.loader.model.Person;

/**
 * Each call is enqueued at once; ServiceCallback completes its future on OkHttp's thread.
 */
public class DictLoaderService {
    private final DictLoaderApi api;

    public DictLoaderService() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // The connect timeout is one minute, while read and write timeouts stay at OkHttp's
        // defaults. BASIC logging writes one line per request and one per response.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.MINUTES).addInterceptor(logging).build();
        // Registers LocalDateTimeAdapter, so LocalDateTime values are converted by that adapter
        // instead of by Gson's field reflection.
        Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter()).create();
        // server.uri must be set before construction; Retrofit rejects a null base URL and one
        // that does not end in "/".
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("server.uri"))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();
        // One generated api is shared by all three load methods of this instance.
        api = retrofit.create(DictLoaderApi.class);
    }

    /**
     * Returns at once. Nothing orders later loadDepart or loadPerson calls after this one unless
     * the caller waits on the returned stage before making them.
     */
    public CompletionStage<Void> loadMO(MO mo) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        api.loadMO(mo).enqueue(new ServiceCallback<>(result));
        return result;
    }

    /**
     * ogrn names the organisation and is passed to the api alongside the depart; MO.getOgrn
     * supplies it.
     */
    public CompletionStage<Void> loadDepart(String ogrn, Depart depart) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        api.loadDepart(ogrn, depart).enqueue(new ServiceCallback<>(result));
        return result;
    }

    /**
     * Like loadDepart, it does not wait for any earlier call to finish.
     */
    public CompletionStage<Void> loadPerson(String ogrn, Person person) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        api.loadPerson(ogrn, person).enqueue(new ServiceCallback<>(result));
        return result;
    }
}
