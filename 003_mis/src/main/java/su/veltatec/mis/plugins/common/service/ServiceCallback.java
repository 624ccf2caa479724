package su.veltatec.mis.plugins.common.service;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Completes the future with the answer body; a non-2xx answer fails it with the error body text
 * (or "HTTP code" when the body is empty), a network error with the error itself.
 */
public class ServiceCallback<T> implements Callback<T> {
    private final CompletableFuture<T> result;

    public ServiceCallback(CompletableFuture<T> result) {
        this.result = result;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            // An empty 2xx answer completes with null.
            result.complete(response.body());
            return;
        }
        String text;
        try {
            text = response.errorBody().string();
        } catch (IOException e) {
            text = "";
        }
        // An empty error body falls back to the code alone, e.g. "HTTP 404".
        result.completeExceptionally(new RuntimeException(text.isEmpty() ? "HTTP " + response.code() : text));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        result.completeExceptionally(t);
    }
}
