/*
 * Installs a client package and reports progress as an RxJava observable stream. subscribe must
 * run before loadResource, because every notification goes through the stored emitter.
 * loadResource zips the current home folder as a backup, then downloads the package asynchronously
 * into a temp file through FileSubscriber. FileSubscriber reports bytes via notify. On HTTP 200
 * the archive is unpacked into the home folder and the stream completes; any failure ends the
 * stream with onError.
 */
package su.veltatec.mis.launcher.update.resource;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

import su.veltatec.mis.launcher.Configuration;
import su.veltatec.mis.launcher.update.model.ResourceMessage;

public class ResourceManager implements ObservableOnSubscribe<ResourceMessage>, DownloadNotifyer {
    /**
     * Set only by subscribe; every notify method dereferences it.
     */
    ObservableEmitter<ResourceMessage> emitter;

    @Override
    public void notify(long completed, long fullSize) {
        // Below 1 MiB the size is shown in KB, otherwise in whole MB by integer division. For
        // example, 512000 bytes gives "500 Кбайт" and 3500000 bytes gives "3 Мбайт".
        if (completed < 1 * 1024 * 1024) // если меньше 1 мегабайта
            notifyMessage(String.format("Загрузка пакета: %d Кбайт", completed / 1024), completed, fullSize);
        else
            notifyMessage(String.format("Загрузка пакета: %d Мбайт", completed / (1024 * 1024)), completed, fullSize);
    }

    private void notifyMessage(String text, long completed, long fullSize) {
        ResourceMessage message = new ResourceMessage(text, completed, fullSize);
        emitter.onNext(message);
    }

    private void notifyMessage(String text) {
        ResourceMessage message = new ResourceMessage(text);
        emitter.onNext(message);
    }

    private void notifyComplete() {
        emitter.onComplete();
    }

    private void errorComplete(String message) {
        emitter.onError(new Throwable(message));
    }

    ZipManager zipManager;

    public ResourceManager() {
        zipManager = new ZipManager();
    }

    private static final int BUFFER_SIZE = 4096;

    public void loadResource(String url) {
        notifyMessage("Подготовка к загрузке пакета...");
        String path = url.substring(0, url.lastIndexOf('/') + 1);
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        try {
            notifyMessage("Создание бэкапа...");
            // The backup is taken before any download; if zipping throws, the outer catch reports
            // the error and nothing is fetched.
            zipManager.zipDirectory(Configuration.getHomePath(), Configuration.getBackupPath() + File.separator + "client.zip");
            notifyMessage("Загрузка пакета...");
            System.out.println("Package path: " + path + fileName);
            HttpClient httpClient = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofSeconds(20))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .GET()
                    .uri(URI.create(path + fileName))
                    .build();

            // Each response is streamed to a new randomly named file in the temp folder, with this
            // object as the progress notifier.
            HttpResponse.BodyHandler<Path> bodyHandler = resInfo -> new FileSubscriber(
                    Path.of(Configuration.getTempPath(), UUID.randomUUID().toString()), this, resInfo);
            // Returns at once; the completion and error callbacks run later on an HttpClient
            // thread, not the caller's.
            httpClient.sendAsync(request, bodyHandler)
                    .thenAccept(res -> {
                        // Redirects are already followed, so only a final 200 leads to extraction;
                        // any other status ends the stream with an error.
                        if (res.statusCode() == 200) extract(res.body());
                        else errorComplete("Response code: " + res.statusCode());
                    })
                    .exceptionally(ex -> {
                        // Also receives exceptions thrown inside the thenAccept callback, not only
                        // network failures.
                        errorComplete("Response exception: " + ex.getMessage());
                        ex.printStackTrace();
                        return null;
                    });
        } catch (Exception ex) {
            errorComplete("Response exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    private void extract(Path filename) {
        try {
            notifyMessage("Распаковка пакета...");
            System.out.println("Q4 home path: " + Configuration.getHomePath());
            // Unpacks over the existing home folder; the stream completes only if unzipping
            // succeeds.
            zipManager.unzipArchive(filename.toFile(), new File(Configuration.getHomePath()));
            notifyMessage("Установка завершена.");
            notifyComplete();
        } catch (IOException e) {
            errorComplete(String.format("Ошибка при распаковке пакета: %s", e.getMessage()));
            e.printStackTrace();
        }
    }


    @Override
    public void subscribe(ObservableEmitter<ResourceMessage> emitter) throws Exception {
        // Stores the emitter for later notifications; nothing is emitted until loadResource is
        // called.
        this.emitter = emitter;
    }

}
