/*
 * The capture screen of the MaterialCamera stand-in (see MaterialCamera): it shows nothing of its
 * own, asks the camera app for a video, copies the recording into the app's files and returns it
 * as the data uri "file:///" + absolute path, the form its caller strips back to a path.
 */
package com.afollestad.materialcamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CaptureActivity extends Activity {

    private static final int REQUEST_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent capture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, getIntent().getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1));
            startActivityForResult(capture, REQUEST_VIDEO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(RESULT_CANCELED);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            File video = new File(getFilesDir(), "VID_" + System.currentTimeMillis() + ".mp4");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(video)) {
                byte[] buffer = new byte[8192];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                setResult(RESULT_OK, new Intent().setData(Uri.parse("file:///" + video.getAbsolutePath())));
            } catch (IOException e) {
                video.delete();
            }
        }
        finish();
    }
}
