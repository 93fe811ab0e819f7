/*
 * Reads the URL given as the first execute argument into memory in 4 KB chunks and returns the
 * whole body as one byte array.
 */
package com.dalmeria.inevent.helper;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a gif's bytes off the main thread; callers take them in onPostExecute (null when the
 * download failed).
 */
public class GifDataDownloader extends AsyncTask<String, Void, byte[]> {
    private static final String TAG = "GifDataDownloader";

    @Override
    protected byte[] doInBackground(String... params) {
        try {
            InputStream input = new URL(params[0]).openStream();
            // This finally closes the stream whether reading succeeds or throws.
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            } finally {
                input.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not download " + params[0], e);
            return null;
        }
    }
}
