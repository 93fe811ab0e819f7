/*
 * Shows a GIF full screen from the "uri" extra. A GifDataDownloader fetches the bytes and
 * GifImageView animates them. When no bytes come back for a web address, the activity asks for
 * storage permission and posts a download request to FileService over EventBus. The outcome
 * arrives as an EventBus event while the activity is resumed, and on success the activity restarts
 * itself on the local file. The video-player callbacks are empty apart from onError, which takes
 * the same download-or-close path.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.GifDataDownloader;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.FileService;
import com.felipecsl.gifimageview.library.GifImageView;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FullScreenGifActivity extends AppCompatActivity implements EasyVideoCallback, ActionPermission {
    /**
     * Request code that ties the storage-permission callbacks and the system permission result to
     * this download.
     */
    private static final int REQ_DOWNLOAD = 101;
    /**
     * Source of the GIF: a web address or, after a download, a local file path; kept across
     * recreation through onSaveInstanceState.
     */
    private String uri;
    private GifImageView gifView;

    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while the GIF plays. The flag is cleared in onPause and set again in
        // onResume.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_full_screen_gif);

        GlobalContents.setStatusBarColor(this);

        if (savedInstanceState != null)
            uri = savedInstanceState.getString("uri");
        else
            uri = getIntent().getStringExtra("uri");

        // A missing or empty address leaves nothing to show, so the activity closes at once.
        if (uri == null || uri.equals("")) {
            finish();
            return;
        }
        Log.d("Video", uri);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        gifView = (GifImageView) findViewById(R.id.gif);

        new GifDataDownloader() {
            @Override
            protected void onPostExecute(final byte[] bytes) {
                // Null means the bytes could not be loaded. Any address containing "http", so
                // https too, gets a download attempt; anything else, such as a local path, has no
                // fallback and closes.
                if (bytes == null) {
                    if (uri.contains("http")) {
                        checkPermissionAndDownloadFile();
                    } else {
                        finish();
                    }
                    return;
                }
                gifView.setBytes(bytes);
                gifView.startAnimation();
            }
        }.execute(uri);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("uri", uri);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registering only between onResume and onPause means download events posted while the
        // activity is in the background are not delivered to it.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        Log.d("onError", e.getMessage());
        e.printStackTrace();

        if (uri.contains("http")) {
            checkPermissionAndDownloadFile();
        } else {
            finish();
        }
    }

    @Override
    public void onClickVideoFrame(EasyVideoPlayer player) {
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
    }

    @Override
    public void onSubmit(EasyVideoPlayer player, Uri source) {
    }

    @Override
    public void onRetry(EasyVideoPlayer player, Uri source) {
    }

    @Subscribe
    public void onFileDownloaded(FileService.FileDownloadedEvent event) {
        Log.d("Video", "onFileDownloaded()");

        // Records the original address against the downloaded file's absolute path through
        // ContentHelper, then relaunches this activity on that path so the GIF loads from disk.
        ContentHelper.setKey(this, uri, event.absPath);

        Intent intent = new Intent(this, FullScreenGifActivity.class);
        intent.putExtra("uri", event.absPath);
        startActivity(intent);

        finish();
    }

    @Subscribe
    public void onFileDownloadError(FileService.FileDownloadErrorEvent event) {
        Log.d("Video", "onFileDownloadError()");
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }

    @Subscribe
    public void onFileDownloadCanceled(FileService.FileDownloadCanceledEvent event) {
        Log.d("Video", "onFileDownloadCanceled()");
        finish();
    }

    public void checkPermissionAndDownloadFile() {
        PermissionsManager permissionManager = getPermissionManager();
        // Callbacks are registered once per request code; a later call finds them already present
        // and only repeats the permission check.
        PermissionCallbacks callbacks = permissionManager.getPermissionCallbacks(REQ_DOWNLOAD);

        String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };

        if (callbacks == null) {
            permissionManager.registerPermissionCallbacks(REQ_DOWNLOAD, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
                    doDownloadVideo();
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> perms) {
                    doDownloadVideo();
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> perms) {
                    finish();
                }
            });
        }

        // Depending on the current grant state the manager answers through the callbacks above: a
        // grant, earlier or new, starts the download and a denial closes the activity.
        permissionManager.doCheckForPermissions(this, REQ_DOWNLOAD,
                R.string.access_storage_take_picture_rationale, permissions);
    }

    public void doDownloadVideo() {
        // The download is named after the current time in milliseconds, e.g. 1234567890123.gif, so
        // each request gets a time-based file name.
        EventBus.getDefault().post(new FileService.FileDownloadWithDialogEvent(uri, String.valueOf(new Date().getTime()) + ".gif", this));
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system's answer to the manager, which matches it by request code to the
        // callbacks registered in checkPermissionAndDownloadFile.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
