/*
 * Asks the platform server asynchronously for the newest launcher release, given the current MD5,
 * and downloads a release file. Both calls share one HttpClient that follows normal redirects, and
 * both report failure through the returned future.
 */
package su.veltatec.mis.launcher.runner.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import su.veltatec.mis.launcher.runner.Constants;
import su.veltatec.mis.launcher.runner.service.dto.LauncherReleaseDto;

/**
 * Server calls of the runner: the newest launcher release and its download.
 */
public class PlatformService {
    private final String url;
    private final HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    public PlatformService(String url) {
        this.url = url.endsWith("/") ? url : url + "/";
    }

    /**
     * Completes with null when the server's launcher has the given MD5 hash (HTTP 204).
     */
    public CompletableFuture<LauncherReleaseDto> getLatestLauncherRelease(String md5) {
        // A null md5 is sent as an empty parameter.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url + "mis/api/update/v1/launcher?md5=" + (md5 == null ? "" : md5))).GET().build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() == 204) {
                return null;
            }
            // Any status other than 200 or 204 fails the future with the status code appended to
            // the message.
            if (response.statusCode() != 200) {
                throw new RuntimeException(Constants.GET_ACTUAL_LAUNCHER_RELEASE_ERROR + ": " + response.statusCode());
            }
            try {
                // Jackson parses the body; a parse error fails the future as an
                // UncheckedIOException.
                return new ObjectMapper().readValue(response.body(), LauncherReleaseDto.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public CompletableFuture<Path> downloadUpdate(String uri) {
        try {
            // The temp file exists before the request starts; FileSubscriber writes the body into
            // it, and the future completes with its path.
            Path file = Files.createTempFile("launcher", ".jar");
            HttpRequest request = HttpRequest.newBuilder(URI.create(uri)).GET().build();
            return httpClient.sendAsync(request, responseInfo -> new FileSubscriber(file, responseInfo)).thenApply(HttpResponse::body);
        } catch (IOException e) {
            // A failure to create the file comes back as a failed future rather than being thrown.
            return CompletableFuture.failedFuture(e);
        }
    }
}
