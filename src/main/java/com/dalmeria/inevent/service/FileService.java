/*
 * Uploads files to the backend and downloads files to external storage in response to EventBus
 * requests. Upload progress is shown in a notification, download progress in a ProgressDialog. An
 * upload builds a multipart body, progress-reporting when a context exists; its progress events
 * update one notification, which a finish or failure notice then replaces under the same id. A
 * download builds its own Retrofit instance wired to a progress listener, streams the body to disk
 * on an AsyncTask, and posts a downloaded, error or canceled event. The running download's call
 * and dialog sit in shared fields, so the Cancel button and the callbacks act on the latest
 * download only.
 */
package com.dalmeria.inevent.service;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.NetworkHelper;
import com.dalmeria.inevent.helper.NotificationBuilderHelper;
import com.dalmeria.inevent.helper.ProgressRequestBody;
import com.dalmeria.inevent.helper.ProgressResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class FileService {
    private EventBus bus;
    private Calls calls;
    /**
     * Created in the constructor for the upload channel; every notification method checks it for
     * null before use.
     */
    private NotificationManager mNotifyManager;
    private Context context = null;
    /**
     * Builder of the current upload notification; onUploadFileEvent sets it only when context is
     * non-null and buildNotificationFailedUpload replaces it, so progress and finish updates use
     * whichever builder was set last.
     */
    private NotificationCompat.Builder builder;

    /**
     * Passed to NotificationBuilderHelper for the manager and for every builder, so all upload
     * notifications share one channel.
     */
    private static final String CHANNEL_ID = "FILE_UPLOAD_CHANNEL";

    public FileService(EventBus bus, Context context) {
        this.bus = bus;
        Retrofit r = NetworkHelper.getRetrofit(context);
        calls = r.create(Calls.class);
        this.context = context;
        this.mNotifyManager = new NotificationBuilderHelper(CHANNEL_ID).getNotificationManager(this.context, true);
    }

    /**
     * One id for progress, success and failure, so each notify replaces the previous upload
     * notification instead of adding another.
     */
    public static final int UPLOAD_NOTIFICATION_ID = 2985922;

    /**
     * Runs on an EventBus background thread; the call is enqueued, so the callbacks below fire
     * after this handler has returned.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onUploadFileEvent(final UploadFileEvent event) {
        Log.d("FileService", "onUploadFileEvent begin");

        RequestBody requestFile;
        // The service's own context decides the mode; event.context is never read. With a context
        // a notification builder is prepared and ProgressRequestBody is used, giving
        // onUploadProgressEvent a builder to update; without one a plain RequestBody is sent and
        // no progress notification appears.
        if (context != null) {
            this.builder = new NotificationBuilderHelper(CHANNEL_ID).builder(this.context)
                    .setContentTitle(context.getString(R.string.file_upload_title))
                    .setContentText(context.getString(R.string.file_upload_text))
                    .setSmallIcon(android.R.drawable.ic_popup_sync)
                    .setOnlyAlertOnce(true);

            requestFile = ProgressRequestBody.create(
                MediaType.parse("multipart/form-data"),
                event.file
            );
        } else {
            requestFile = RequestBody.create(
                    MediaType.parse("multipart/form-data"),
                    event.file
            );
        }

        // The part is named file, and the file name is also sent as the name query parameter.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", event.file.getName(), requestFile);

        // tokenID comes from the event and may be null, in which case Retrofit leaves it out of
        // the query.
        Call<JsonResponse> call = calls.upload(Constants.COMPANY_ID, event.tokenID, event.file.getName(), body);

        call.enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                Log.d("FileService", "onResponse");
                Log.d("FileService", response.message());
                Log.d("FileService", response.raw().toString());
                if (response.body() != null && response.body().self != null) {
                    Log.d("FileService", response.body().self.toString());
                }

                // Only a successful status is notified as uploaded; an error status replaces the
                // progress with the failure notification. FileUploadedEvent is posted for every
                // HTTP response, and for an error status it carries a null response, which its
                // subscribers read as a failed upload.
                if (response.isSuccessful()) {
                    FileService.this.buildNotificationFinishUpload();
                } else {
                    FileService.this.buildNotificationFailedUpload();
                }
                bus.post(new FileUploadedEvent(response.body(), event.extra));
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                Log.d("FileService", "onFailure");
                Log.d("FileService", String.valueOf(t.getMessage()));
                // Transport failures show the failure notification and post FileUploadErrorEvent
                // instead of FileUploadedEvent, so subscribers need both events to see every
                // outcome.
                FileService.this.buildNotificationFailedUpload();

                bus.post(new FileUploadErrorEvent());
            }
        });
    }

    /**
     * ThreadMode.MAIN makes notification updates run on the main thread whatever thread reported
     * progress. A progress of 100 is skipped, leaving the final state to the finish or failure
     * notice, and updates are dropped while no builder exists, as for uploads started without a
     * context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadProgressEvent(ProgressRequestBody.UploadProgressEvent e) {
        Log.d("UploadCallback", "onProgressUpdate " + e.progress);
        if (this.builder != null && this.mNotifyManager != null && e.progress < 100) {
            // A maximum of 100 with the current value gives a determinate bar; e.g. progress 42
            // shows 42 of 100.
            this.builder.setProgress(100, e.progress, false);
            this.mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, this.builder.build());
        }
    }

    private void buildNotificationFinishUpload() {
        if (this.builder != null && this.mNotifyManager != null && this.context != null) {
            this.builder.setContentText(this.context.getString(R.string.file_uploaded_title))
                    .setProgress(0, 0, false);
            this.builder.setSmallIcon(R.drawable.m_ic_action_accept_light);
            this.mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, this.builder.build());
        }
    }

    private void buildNotificationFailedUpload() {
        if (this.context != null) {
            try {
                // A fresh builder is made instead of reusing the progress one, so the failure
                // shows even when no upload builder exists; any exception while building or
                // notifying is caught and dropped, so it never escapes into the upload callback.
                this.builder = new NotificationBuilderHelper(CHANNEL_ID).builder(this.context)
                        .setContentTitle(context.getString(R.string.file_upload_failed_title))
                        .setContentText(context.getString(R.string.file_upload_failed_text))
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setProgress(0, 0, false);
                if (this.mNotifyManager != null) {
                    this.mNotifyManager.notify(UPLOAD_NOTIFICATION_ID, this.builder.build());
                }
            } catch (Exception e) {}
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onDownloadFileEvent(final FileDownloadWithDialogEvent event) {
        // The handler runs on a background thread, so dialog work is posted to the main looper;
        // the dialog may not exist yet when the first progress updates arrive, which is why the
        // later uses check it for null.
        if (event.context != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Assigns the shared field, replacing the dialog of any earlier download.
                    progressDialog = new ProgressDialog(event.context);
                    progressDialog.setMessage(event.context.getString(R.string.downloadProgress));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // Back press and outside touch do not close it; the Cancel button is the only
                    // way to stop the download from the dialog.
                    progressDialog.setCancelable(false);
                    progressDialog.setProgress(0);

                    progressDialog.setButton(
                            DialogInterface.BUTTON_NEGATIVE,
                            event.context.getString(R.string.buttonCancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismisses the dialog, cancels the latest call if it is still
                                    // running, and posts FileDownloadCanceledEvent; the Retrofit
                                    // callbacks then see isCanceled and post nothing more.
                                    dialog.dismiss();
                                    if (singleCall != null) {
                                        if (!singleCall.isCanceled()) {
                                            singleCall.cancel();
                                        }
                                    }

                                    bus.post(new FileDownloadCanceledEvent());
                                }
                            }
                    );

                    progressDialog.show();
                }
            });
        }

        ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, int progress, boolean finished) {
                Log.d("DownloadCallback", "onProgressUpdate " + progress);
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        };

        // A new Retrofit instance is built per download because the progress listener is bound to
        // that instance, not to the shared Calls proxy.
        Retrofit r = NetworkHelper.getRetrofitWithDownloadProgress(progressListener);
        Calls downloadCalls = r.create(Calls.class);
        // Kept in singleCall so the Cancel button can reach it; a new download overwrites it.
        singleCall = downloadCalls.download(event.inputUri);
        singleCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // A response that arrives after Cancel is dropped, so no file is written and no
                // event follows FileDownloadCanceledEvent.
                if(call.isCanceled()) {
                    return;
                }

                // Writing to disk runs on an AsyncTask, so the stream is copied away from the
                // callback thread, which on Android is normally the main thread.
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        // outputUri is a path under the external storage root; e.g. Download/a.pdf
                        // writes to that file below the root.
                        File file = new File(Environment.getExternalStorageDirectory(), event.outputUri);
                        // Retrofit leaves body null for non-2xx replies, so an HTTP error status
                        // falls through to the FileDownloadErrorEvent below.
                        if (response.body() != null) {
                            byte data[] = new byte[4096]; //buffer for writing data
                            int count;
                            InputStream input = null;
                            OutputStream output = null;
                            try {
                                input = response.body().byteStream();
                                output = new FileOutputStream(file);
                                // Copies up to 4096 bytes per pass until read returns -1 at end of
                                // stream; a pass can read fewer, so only count bytes are written.
                                while ((count = input.read(data)) != -1) {
                                    output.write(data, 0, count);
                                }
                                input.close();
                                output.close();
                            } catch (IOException e) {
                                // On a read or write error both streams are closed, ignoring close
                                // errors, and an error event is posted; the partly written file
                                // stays on disk.
                                e.printStackTrace();
                                if (output != null) {
                                    try { output.close(); } catch (IOException ignored) {}
                                }
                                if (input != null) {
                                    try { input.close(); } catch (IOException ignored) {}
                                }
                                bus.post(new FileDownloadErrorEvent());
                                return null;
                            }

                            // Posted from the background thread with the absolute path, so
                            // subscribers can open the file without resolving outputUri again.
                            bus.post(new FileDownloadedEvent(file.getAbsolutePath()));
                            return null;
                        }

                        bus.post(new FileDownloadErrorEvent());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        // onPostExecute runs on the main thread, so the dialog is dismissed there
                        // after success and after failure alike.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                }.execute();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The dialog is dismissed before the cancel check, so a canceled call still clears
                // it, while the error event is posted only for real failures.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if(call.isCanceled()) {
                    return;
                }

                bus.post(new FileDownloadErrorEvent());
            }
        });
    }

    /**
     * Shared by all downloads: a second download replaces both, and the Cancel button and the
     * progress listener then act on the newer one.
     */
    private Call<ResponseBody> singleCall = null;
    private ProgressDialog progressDialog = null;

    public static class FileUploadErrorEvent {

    }

    /**
     * extra returns the caller's UploadFileEvent.extra unchanged, so a subscriber can match the
     * result to its request.
     */
    public static class FileUploadedEvent {
        public JsonResponse response;
        public Object extra = null;

        public FileUploadedEvent(JsonResponse response) {
            this.response = response;
        }

        public FileUploadedEvent(JsonResponse response, Object extra) {
            this.response = response;
            this.extra = extra;
        }
    }

    /**
     * context is stored but never read; the upload uses the service's context instead.
     */
    public static class UploadFileEvent {
        public String tokenID;
        public File file;
        public Context context = null;
        public Object extra = null;

        public UploadFileEvent(String tokenID, File file, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.context = context;
        }

        public UploadFileEvent(String tokenID, File file, Object extra, Context context) {
            this.tokenID = tokenID;
            this.file = file;
            this.extra = extra;
            this.context = context;
        }
    }

    public static class FileDownloadedEvent {
        public String absPath = null;
        public FileDownloadedEvent(String absPath) {
            this.absPath = absPath;
        }
    }

    public static class FileDownloadErrorEvent {}

    public static class FileDownloadCanceledEvent {}

    public static class FileDownloadWithDialogEvent {
        public String inputUri = null;
        public String outputUri = null;
        public Context context = null;
        public FileDownloadWithDialogEvent(String inputUri, String outputUri, Context context) {
            this.inputUri = inputUri;
            this.outputUri = outputUri;
            this.context = context;
        }
    }

    public interface Calls {
        /**
         * Multipart POST with the file part in the body; companyID, tokenID and name go in the
         * query string.
         */
        @Multipart
        @POST("?action=file.create")
        Call<JsonResponse> upload(
                @Query("companyID") Integer companyID,
                @Query("tokenID") String tokenID,
                @Query("name") String fileName,
                @Part MultipartBody.Part file
        );

        @Streaming
        @GET
        Call<ResponseBody> download(@Url String url);
    }
}
