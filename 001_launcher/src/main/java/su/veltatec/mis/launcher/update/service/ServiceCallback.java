/*
 * Bridges a Retrofit callback to a CompletableFuture. A 2xx answer completes the future with the
 * body, which may be null. A non-2xx answer fails it with a RuntimeException whose text holds the
 * HTTP code and the error body, or an empty string if the body is missing or unreadable. A network
 * failure fails it with that throwable.
 */
package su.veltatec.mis.launcher.update.service;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceCallback<T> implements Callback<T> {
    private final CompletableFuture<T> future;

    public ServiceCallback(CompletableFuture<T> future) {
        this.future = future;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            future.complete(response.body());
            return;
        }
        String text = "";
        try {
            if (response.errorBody() != null) text = response.errorBody().string();
        } catch (IOException ignored) { }
        future.completeExceptionally(new RuntimeException(String.format("Ошибка сервера (%d): %s", response.code(), text)));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        future.completeExceptionally(t);
    }
}
