/*
 * Streams an HTTP response body into a file, reporting cumulative progress after each chunk and
 * completing the body future with the file path. onSubscribe opens the file, creating or
 * truncating it, and requests one chunk; each onNext writes it, reports progress and requests the
 * next, so chunks are pulled one at a time. onComplete or onError closes the channel and completes
 * the future normally or exceptionally.
 */
package su.veltatec.mis.launcher.update.resource;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicLong;

public class FileSubscriber implements HttpResponse.BodySubscriber<Path> {

    /**
     * A zero-length template makes toArray allocate an array of exactly the list's size.
     */
    private final static ByteBuffer[] empty_array = new ByteBuffer[0];
    private final CompletableFuture<Path> result = new CompletableFuture<>();
    private final DownloadNotifyer notifier;
    private AtomicLong size = new AtomicLong(0);
    private volatile Flow.Subscription subscription;
    private final HttpResponse.ResponseInfo responseInfo;
    private final long fullSize;
    private volatile FileChannel out;
    private final Path file;

    public FileSubscriber(Path file, DownloadNotifyer notifier, HttpResponse.ResponseInfo responseInfo) {
        this.notifier = notifier;
        this.responseInfo = responseInfo;
        // The total comes from the first Content-Length header, or -1 without one, and is passed
        // as-is to the notifier; a non-numeric value throws NumberFormatException here.
        fullSize = responseInfo.headers().firstValue("Content-Length").stream()
                .mapToLong(Long::parseLong).findFirst().orElse(-1);
        this.file = file;
    }

    @Override
    public CompletionStage<Path> getBody() { return result; }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;
        try {
            out = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e1) {
            result.completeExceptionally(e1);
            subscription.cancel();
            return;
        }
        subscription.request(1);
    }

    @Override
    public void onNext(List<ByteBuffer> item) {
        try {
            ByteBuffer[] buffer = item.toArray(empty_array);
            long writeSize = out.write(buffer);
            size.getAndAdd(writeSize);
            notifier.notify(size.get(), fullSize);
            subscription.request(1);
        } catch (Exception e) {
            // On a write or notifier failure the channel is closed and the subscription cancelled
            // before failing the future, so no more chunks are requested.
            close();
            subscription.cancel();
            result.completeExceptionally(e);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        close();
        result.completeExceptionally(throwable);
    }

    @Override
    public void onComplete() {
        close();
        result.complete(file);
    }

    private void close(){
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
    }
}
