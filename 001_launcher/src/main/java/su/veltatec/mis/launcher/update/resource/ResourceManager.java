package su.veltatec.mis.launcher.update.resource;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import su.veltatec.mis.launcher.Configuration;
import su.veltatec.mis.launcher.update.model.ResourceMessage;

public class ResourceManager implements ObservableOnSubscribe<ResourceMessage> {

    ObservableEmitter<ResourceMessage> emitter;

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

    ZipManager zipManager = new ZipManager();

    private static final int BUFFER_SIZE = 4096;

    public void loadResource(String url) {
        notifyMessage("Подготовка к загрузке пакета...");

        String path = url.substring(0, url.lastIndexOf('/') + 1);
        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());

        try {
            notifyMessage("Создание бэкапа...");
            ZipManager.zipDirectory(Configuration.getHomePath(), Configuration.getBackupPath() + File.separator + "client.zip");
            notifyMessage("Загрузка пакета...");

            System.out.println(String.format("Package path: " + path));

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.HOURS)
                    .readTimeout(1, TimeUnit.HOURS)
                    .writeTimeout(1, TimeUnit.HOURS).build();
            Retrofit retrofit = new Retrofit.Builder().baseUrl(path).client(okHttpClient).build();

            IResourceDownloader api = retrofit.create(IResourceDownloader.class);
            Call<ResponseBody> call = api.downloadFileWithDynamicUrlSync(fileName);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            String tmpFileDirPath = Configuration.getTempPath() + File.separator + UUID.randomUUID().toString();
                            System.out.println("Temp directory path: " + tmpFileDirPath);

                            File tmpFileDir = new File(tmpFileDirPath);
                            if (!tmpFileDir.isDirectory()) tmpFileDir.mkdirs();

                            String tmpFileName = tmpFileDirPath + File.separator + fileName;
                            System.out.println("Temp file path: " + tmpFileName);

                            File tmpFile = new File(tmpFileName);
                            writeResponseBodyToDisk(response.body(), tmpFile);

                            notifyMessage("Распаковка пакета...");

                            System.out.println(String.format("Q4 home path: " + Configuration.getHomePath()));

                            zipManager.unzipArchive(tmpFile, new File(Configuration.getHomePath()));

                            notifyMessage("Установка завершена.");
                            notifyComplete();
                        } catch (Exception ex) {
                            errorComplete(ex.getMessage());
                        }
                    } else {
                        errorComplete("Response error: " + response.message());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    errorComplete("Response failure: " + t.getMessage());
                    t.printStackTrace();
                }
            });
        } catch (Exception ex) {
            errorComplete("Response exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void writeResponseBodyToDisk(ResponseBody body, File file) throws IOException {
        long lenth = body.contentLength();

        OutputStream outputStream = new FileOutputStream(file);
        InputStream inputStream = body.byteStream();

        byte data[] = new byte[BUFFER_SIZE];
        int count;
        long completedBytes = 0;
        while ((count = inputStream.read(data)) != -1) {
            outputStream.write(data, 0, count);
            completedBytes += count;
            notifyMessage("Загрузка пакета...", completedBytes, lenth);
        }
        outputStream.flush();

        notifyMessage("Загрузка пакета...", lenth, lenth);
    }

    @Override
    public void subscribe(ObservableEmitter<ResourceMessage> emitter) throws Exception {
        this.emitter = emitter;
    }
}
