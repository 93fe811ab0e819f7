/*
 * Shows one image full screen in one of two modes chosen by the "display" extra. Display mode uses
 * a plain overlay that either loads photoUrl with Picasso or, with forQrCode, draws a QR code
 * built from that text; a tap on the outside area closes it. Viewer mode loads the image each time
 * the activity resumes, behind a progress dialog: as an animated GIF when the URL ends in ".gif",
 * and otherwise into a zoomable view. Viewer mode also offers back, download and share actions.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.DownloadHelper;
import com.dalmeria.inevent.helper.GifDataDownloader;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.view.TouchImageView;
import com.felipecsl.gifimageview.library.GifImageView;
import com.google.zxing.WriterException;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class FullScreenSinglePhotoActivity extends Activity implements ActionPermission {
    private GlobalContents globalContents;
    private TouchImageView imageView;
    private GifImageView pictureGif;

    private final PermissionsManager permissionsManager = new PermissionsManager();

    private String photoUrl = "";
    private ProgressDialog progressDialog;
    /**
     * When true, photoUrl is text to encode as a QR code rather than an image address.
     */
    private boolean forQrCode = false;
    /**
     * Selects display mode; in viewer mode imageView and pictureGif are set, and in display mode
     * they stay null.
     */
    private boolean display = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                finish();
                return;
            }

            photoUrl = extras.getString("photoUrl", "");
            display = extras.getBoolean("display", false);
            forQrCode = extras.getBoolean("forQrCode", false);
        } else {
            photoUrl = savedInstanceState.getString("photoUrl", "");
            display = savedInstanceState.getBoolean("display", false);
            forQrCode = savedInstanceState.getBoolean("forQrCode", false);
        }

        // An empty URL, whether missing or saved empty, closes the activity before any layout is
        // set.
        if (photoUrl.equals("")) {
            finish();
            return;
        }

        // Request a larger Facebook profile picture
        if (photoUrl != null) {
            if (photoUrl.contains("/graph.facebook.com/")) {
                // Every occurrence of "150" in the address becomes "800".
                photoUrl = photoUrl.replaceAll("150", "800");
            }
        }

        globalContents = GlobalContents.getGlobalContents(this);

        if (display) {
            setContentView(R.layout.activity_full_screen_single_photo_display);

            final ImageView picture = (ImageView)findViewById(R.id.picture);
            if (!forQrCode) {
                // The Picasso load waits 250 ms after onCreate before filling the picture.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Picasso.with(FullScreenSinglePhotoActivity.this)
                                .load(photoUrl)
                                .into(picture);
                    }
                }, 250L);
            } else {
                // buildStandaloneQrCode encodes photoUrl; if encoding throws WriterException the
                // activity closes.
                try {
                    picture.setImageBitmap(LabelBuilder.buildStandaloneQrCode(photoUrl));
                } catch (WriterException e) {
                    e.printStackTrace();
                    finish();
                }
            }

            findViewById(R.id.outside).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view passed to onClick is the one the listener is attached to,
                    // R.id.outside.
                    if (!(view instanceof ImageView)) {
                        finish();
                    }
                }
            });
        } else {
            setContentView(R.layout.activity_full_screen_single_photo);
            GlobalContents.setStatusBarColor(this);

            imageView = (TouchImageView) findViewById(R.id.imageView);
            pictureGif = (GifImageView) findViewById(R.id.pictureGif);

            View actionBack = findViewById(R.id.actionBack);
            View actionDownload = findViewById(R.id.actionDownload);
            View actionShare = findViewById(R.id.actionShare);

            actionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            actionDownload.setOnClickListener(new View.OnClickListener() {
                boolean lock = false;
                public void onClick(View view) {
                    if (lock) return;
                    lock = true;

                    // setDestinationInExternalPublicDir can throw IllegalStateException when the
                    // public folder cannot be used; the user then gets a try-again toast instead
                    // of a crash.
                    try {
                        download();
                    }
                    catch (IllegalStateException ex) {
                        ToastHelper.make(R.string.try_again_later, FullScreenSinglePhotoActivity.this);
                    }

                    lock = false;
                }
            });

            actionShare.setOnClickListener(new View.OnClickListener() {
                boolean lock = false;

                public void onClick(View view) {
                    // Sharing is handed to InEvent over EventBus with empty text and the photo
                    // URL, passing this activity along with it.
                    EventBus.getDefault().post(new InEvent.ShareIntentEvent("", photoUrl, FullScreenSinglePhotoActivity.this));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!display) {
            // Any dialog from an earlier resume is dismissed before a new one is shown, since the
            // image is reloaded on every resume.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Only the view for the chosen kind is visible: imageView for stills, pictureGif for
            // URLs ending in ".gif".
            if (!photoUrl.endsWith(".gif") && pictureGif != null && imageView != null) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_please_wait), true, false);

                pictureGif.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);

                if (!photoUrl.equals("")) {
                    // The loader callback dismisses the dialog on success or error, so a failed
                    // load still clears the wait.
                    globalContents.getImageLoader(photoUrl, imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }

                        @Override
                        public void onError() {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    });
                }
            } else if (photoUrl.endsWith(".gif") && pictureGif != null && imageView != null) {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_please_wait), true, false);

                pictureGif.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);

                new GifDataDownloader() {
                    @Override
                    protected void onPostExecute(final byte[] bytes) {
                        // The GIF bytes go straight to the view; the dialog is dismissed after the
                        // animation starts.
                        pictureGif.setBytes(bytes);
                        pictureGif.startAnimation();

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        Log.d("FSSPA", "GIF width is " + pictureGif.getGifWidth());
                        Log.d("FSSPA", "GIF height is " + pictureGif.getGifHeight());
                    }
                }.execute(photoUrl);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window is not left attached to a finished
        // activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }

    public void download() throws IllegalStateException {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(photoUrl));
        // Same request as in FullScreenPhotoActivity: public Downloads folder, "photo-" plus
        // milliseconds, and a visible notification.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "photo-" + (new Date()).getTime());
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        DownloadHelper.startDownload(this, request);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoUrl", photoUrl);
        outState.putBoolean("display", display);
        outState.putBoolean("forQrCode", forQrCode);
    }

    @Override
    public PermissionsManager getPermissionManager() {
        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
