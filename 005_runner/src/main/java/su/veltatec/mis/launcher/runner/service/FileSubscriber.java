/*
 * Streams an HTTP response body into a file and completes a future with that file's path. The HTTP
 * client calls onSubscribe first, which rejects any status other than 200 and opens the channel.
 * Each onNext then writes one batch of buffers and asks for the next, so only one batch is in
 * flight at a time. Any failure closes the channel and completes the future exceptionally, while
 * onComplete closes it and completes normally.
 */
package su.veltatec.mis.launcher.runner.service;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.veltatec.mis.launcher.runner.Constants;

public class FileSubscriber implements HttpResponse.BodySubscriber<Path> {

    private final Logger logger = LoggerFactory.getLogger(FileSubscriber.class);

    /**
     * Shared zero-length template for List.toArray, which then allocates an array of the list's
     * exact size.
     */
    private final static ByteBuffer[] empty_array = new ByteBuffer[0];

    private final CompletableFuture<Path> result = new CompletableFuture<>();

    /**
     * Running total of bytes written across all onNext calls.
     */
    private AtomicLong size = new AtomicLong(0);

    private volatile Flow.Subscription subscription;

    private final HttpResponse.ResponseInfo responseInfo;

    private final long    fullSize;

    private volatile FileChannel out;

    private final Path file;


    public FileSubscriber(Path file, HttpResponse.ResponseInfo responseInfo)
    {
        this.responseInfo = responseInfo;
        // Parsed Content-Length, or -1 when the header is absent; a header of 1024 yields 1024.
        this.fullSize = responseInfo.headers().firstValue("Content-Length")
                .stream().mapToLong(Long::parseLong).findFirst().orElse(-1);
        this.file = file;
    }
    @Override
    public CompletionStage<Path> getBody() {
        return result;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {

        if(responseInfo.statusCode() != 200)
        {
            subscription.cancel();
            String errorMessage = String.format(Constants.DOWNLOAD_UPDATE_FILE_ERROR, responseInfo.statusCode());
            logger.error(errorMessage);
            result.completeExceptionally(new Exception(errorMessage));
            return;
        }

        this.subscription = subscription;

        try
        {
            out = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        }
        catch (Exception e)
        {
            logger.error(Constants.WRITING_UPDATE_FILE_ON_DRIVE_ERROR, e);
            subscription.cancel();
            result.completeExceptionally(e);
            return;
        }
        // Backpressure starts here: one batch is requested, and onNext requests the next only
        // after its write succeeds.
        subscription.request(1);
    }

    @Override
    public void onNext(List<ByteBuffer> item) {
        try
        {
            ByteBuffer[] buffer = item.toArray(empty_array);
            long writeSize = out.write(buffer);
            size.addAndGet(writeSize);
            subscription.request(1);
        }
        catch (Exception e)
        {
            logger.error(Constants.READING_UPDATE_FILE_BYTES_ERROR, e);
            close();
            subscription.cancel();
            result.completeExceptionally(e);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        logger.error(throwable.getMessage(), throwable);
        // No cancel here, since the publisher has already ended the stream.
        close();
        result.completeExceptionally(throwable);
    }

    @Override
    public void onComplete() {
        close();
        result.complete(file);
    }

    private void close()
    {
        // The channel is null when onSubscribe rejected the status or failed to open the file.
        if(out != null)
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                logger.error(Constants.CLOSING_FILE_CHANNEL_ERROR, e);
            }
        }
    }
}
