/*
 * Wraps a file as an OkHttp request body that streams it in 2048-byte chunks and posts
 * UploadProgressEvent percentages to the default EventBus while writing, ending with 100.
 */
package com.dalmeria.inevent.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.greenrobot.eventbus.EventBus;

public class ProgressRequestBody {

    public static class UploadProgressEvent {
        public final Integer progress;

        public UploadProgressEvent (Integer progress) {
            this.progress = progress;
        }
    }

    private static final int DEFAULT_BUFFER_SIZE = 2048;

    /**
     * Throws NullPointerException for a null file; contentLength reports the file size read at
     * call time.
     */
    public static RequestBody create(final MediaType contentType, final File file) {
        if (file == null) throw new NullPointerException("content == null");

        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long fileLength = file.length();
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                FileInputStream in = new FileInputStream(file);
                long uploaded = 0;

                int lastProgressPercentage = -1;
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Progress is taken before the chunk is counted, so the first event is 0
                        // and 100 comes only after the loop. For a 5000-byte file the events are
                        // 0, 40, 81, then 100. An empty file never enters the loop, so there is no
                        // division by zero and only 100 is posted.
                        int progress = (int) (100 * uploaded / fileLength);
                        // Posts only when the integer percentage changes, so many small chunks do
                        // not flood the bus.
                        if (lastProgressPercentage != progress) {
                            EventBus.getDefault().post(new UploadProgressEvent (progress));
                            lastProgressPercentage = progress;
                        }
                        uploaded += read;
                        sink.write(buffer, 0, read);
                    }
                    EventBus.getDefault().post(new UploadProgressEvent (100));
                } finally {
                    in.close();
                }
            }
        };
    }
}
