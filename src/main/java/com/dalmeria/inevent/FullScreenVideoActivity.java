/*
 * Plays a video full screen from a URI taken from saved state or the launching intent, and uses a
 * local path instead when one has been recorded for that URI. If a remote source fails to play, it
 * asks for storage write permission and posts a download request on the default EventBus. The
 * result comes back through the three @Subscribe handlers, which are registered only between
 * onResume and onPause. On success the handler maps the remote URI to the downloaded path and
 * relaunches this activity on the local file, so later opens of the same URI play the local copy.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.easyvideoplayer.EasyVideoCallback;
import com.afollestad.easyvideoplayer.EasyVideoPlayer;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.FileService;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FullScreenVideoActivity extends AppCompatActivity implements EasyVideoCallback, ActionPermission {

    private EasyVideoPlayer player;
    private String uri;
    private static final int REQ_DOWNLOAD = 101;

    //Permission manager
    private final PermissionsManager permissionsManager = new PermissionsManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keep-screen-on flag is also cleared in onPause and added again in onResume, so it
        // holds only while the activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_full_screen_video);
        GlobalContents.setStatusBarColor(this);

        // The saved value is the uri after any local-path substitution below, so a recreated
        // activity may start from a file path rather than the remote URI.
        if(savedInstanceState != null){
            uri = savedInstanceState.getString("uri");
        } else {
            uri = getIntent().getStringExtra("uri");
        }

        // With nothing to play, finish before the player is looked up or given a source.
        if(uri == null || uri.equals("")){
            finish();
            return;
        }

        Log.d("Video",uri);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = this.getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        player = (EasyVideoPlayer) findViewById(R.id.player);
        player.setCallback(this);

        // Prefer a previously downloaded local copy of the video
        String possibleLocal = ContentHelper.getKey(this, uri);
        if(possibleLocal != null) uri = possibleLocal;

        if(uri.contains("http")){
            player.setSource(Uri.parse(uri));
        } else {
            player.setSource(Uri.fromFile(new File(uri)));
        }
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
        // Registering here and unregistering in onPause means download events are handled only
        // while this activity is resumed.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player.pause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override public void onStarted(EasyVideoPlayer player) {}
    @Override public void onPaused(EasyVideoPlayer player) {}
    @Override public void onPreparing(EasyVideoPlayer player) {}
    @Override public void onPrepared(EasyVideoPlayer player) {}
    @Override public void onBuffering(int percent) {}
    /**
     * Only a remote source falls back to downloading; a local file that fails to play simply
     * closes the screen.
     */
    @Override public void onError(EasyVideoPlayer player, Exception e) {
        Log.d("onError", e.getMessage());
        e.printStackTrace();
        if(uri.contains("http")) checkPermissionAndDownloadFile();
        else finish();
    }
    @Override public void onCompletion(EasyVideoPlayer player) {}
    @Override public void onRetry(EasyVideoPlayer player, Uri source) {}
    @Override public void onSubmit(EasyVideoPlayer player, Uri source) {}
    @Override public void onClickVideoFrame(EasyVideoPlayer player) {}

    @Subscribe
    public void onFileDownloaded(FileService.FileDownloadedEvent ev){
        Log.d("Video","onFileDownloaded()");
        if(player != null){
            player.reset();
            player.release();
        }

        ContentHelper.setKey(this,uri,ev.absPath);

        Intent newVideo = new Intent(this, FullScreenVideoActivity.class);
        newVideo.putExtra("uri",ev.absPath);
        startActivity(newVideo);

        finish();
    }

    @Subscribe
    public void onFileDownloadError(FileService.FileDownloadErrorEvent ev){
        Log.d("Video","onFileDownloadError()");
        ToastHelper.make(R.string.toastNetworkError, this);
        finish();
    }

    /**
     * A canceled download closes the screen without a message.
     */
    @Subscribe public void onFileDownloadCanceled(FileService.FileDownloadCanceledEvent ev){
        Log.d("Video","onFileDownloadCanceled()");
        finish();
    }

    /**
     * Callbacks already registered under REQ_DOWNLOAD are reused, so repeated playback errors
     * don't register a second set. Both granted outcomes start the download. A denial shows a
     * snackbar anchored on the player view and finishes.
     */
    public void checkPermissionAndDownloadFile(){
        final PermissionsManager permissionManager = getPermissionManager();
        PermissionCallbacks permissionCallbacks = permissionManager.getPermissionCallbacks(REQ_DOWNLOAD);

        String[] permission = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if(permissionCallbacks == null){
            permissionCallbacks = new PermissionCallbacks() {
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
                    SnackbarHelper.make(player, R.string.access_storage_rationale);
                    finish();
                }
            };

            permissionManager.registerPermissionCallbacks(REQ_DOWNLOAD, permissionCallbacks);
        }

        permissionManager.doCheckForPermissions(this, REQ_DOWNLOAD, R.string.access_storage_take_picture_rationale, permission);
    }

    public void doDownloadVideo(){
        // The file name is the current epoch milliseconds plus ".mp4", e.g. 123456789 becomes
        // "123456789.mp4", so successive downloads get different names.
        String nameOfDownload = new Date().getTime() + ".mp4";
        // The request carries the remote uri, the target name and this activity. FileService
        // answers with one of the downloaded, error or canceled events handled above.
        EventBus.getDefault().post(new FileService.FileDownloadWithDialogEvent(uri, nameOfDownload, this));
    }

    @Override
    public PermissionsManager getPermissionManager() { return permissionsManager; }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarding lets the manager dispatch the result to the callbacks registered under its
        // request code, such as REQ_DOWNLOAD.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
