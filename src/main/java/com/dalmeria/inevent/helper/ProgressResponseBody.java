/*
 * Delegates the content type and length to the wrapped body and returns a counting source from
 * source(). Each read through it calls the listener once.
 */
package com.dalmeria.inevent.helper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports to the listener after each read: bytes so far, the total
 * (-1 when unknown), the percentage (0 while the total is unknown) and whether the body ended.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        void update(long bytesRead, long contentLength, int progress, boolean finished);
    }

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    /**
     * Created on the first source() call and reused afterwards, so the byte count keeps running
     * across calls.
     */
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                // Running total over all reads of this source.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // A result of -1 marks the end of the stream and is not added to the total.
                    if (bytesRead != -1) {
                        totalBytesRead += bytesRead;
                    }
                    long contentLength = responseBody.contentLength();
                    // Integer percentage: 512 of 2048 bytes gives 25. Multiplying before dividing
                    // keeps the fraction, and a zero or unknown length gives 0.
                    int progress = contentLength > 0 ? (int) (100 * totalBytesRead / contentLength) : 0;
                    // Called synchronously on the reading thread for every read, including the
                    // final end-of-stream read.
                    progressListener.update(totalBytesRead, contentLength, progress, bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
