/*
 * Drives a fragment's picture and video flows, each gated by runtime permissions obtained through
 * the host activity's PermissionsManager. For a picture, a chooser offers the gallery or the
 * camera (request 9), and the camera writes into the shared static photoFile.
 * checkPermissionsAndHandleResultFromPicture then sends the chosen image to UCrop for a square
 * crop (request 10). checkPermissionsAndHandleResultFromCrop records the cropped file in
 * GlobalContents and runs the caller's listener. For video, a dialog offers recording (request 13)
 * or picking through a chooser (request 15), with the results returning to the fragment.
 */
package com.dalmeria.inevent.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.afollestad.materialcamera.MaterialCamera;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TakePhotoOrPickImageHelper {
    public final static String TAG = "TPOPIH";

    /**
     * Results return to this fragment, and its activity supplies both context and permissions. The
     * fragment must be attached whenever a flow starts, because getActivity is called throughout.
     */
    private Fragment fragment = null;
    /**
     * Static, so it is shared by all instances. The camera writes to it and
     * handleResultFromPicture reads it.
     */
    private static File photoFile = null;
    /**
     * Result intent stored by checkPermissionsAndHandleResultFromPicture for the grant callback to
     * read. When it is null or has no data URI, the source comes from photoFile.
     */
    private Intent data;

    public TakePhotoOrPickImageHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asks for storage and camera access and, once it is granted now or was granted earlier, opens
     * the gallery/camera chooser. A denial only shows a snackbar. Throws IllegalArgumentException
     * if the host activity does not implement ActionPermission.
     */
    public void checkPermissionAndTakeAPicture(int requestCode) {
        if(!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }
        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity()).getPermissionManager();
        final String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
            // The callbacks are registered under requestCode before doCheckForPermissions runs, so
            // whatever outcome the check reports for that code finds them in place.
            permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> allPermission) {
                    Log.d(TAG, "onPermissionsAlreadyGranted");
                    startTakePictureAndPickPhotoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> allPermission) {
                    Log.d(TAG, "onPermissionsGranted");
                    startTakePictureAndPickPhotoIntent(fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> allPermission) {
                    Log.d(TAG, "onPermissionsDenied");
                    SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                }
            });
        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode, R.string.access_storage_take_picture_rationale, permissions);
    }

    /**
     * Same flow as for pictures, but it also asks for RECORD_AUDIO and, when granted, shows the
     * record-or-gallery dialog.
     */
    public void checkPermissionAndTakeAVideo(int requestCode) {
        if(!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }
        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity()).getPermissionManager();
        final String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
            permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {
                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> allPermission) {
                    displayTakeVideoAndPickVideoDialog(fragment.getActivity());
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> allPermission) {
                    displayTakeVideoAndPickVideoDialog(fragment.getActivity());
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> allPermission) {
                    SnackbarHelper.make(fragment.getView(), R.string.all_permissions_denied);
                }
            });
        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode, R.string.access_storage_take_picture_rationale, permissions);
    }

    public void checkPermissionsAndHandleResultFromPicture(int requestCode, Intent data) {
        // Stored before the check because the grant may arrive later, in a callback that reads
        // this field rather than the argument.
        this.data = data;
        if(!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }
        Log.d("THPOSI", "checkPermissionsAndHandleResultFromPicture");
        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity()).getPermissionManager();
        final String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
            permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {

                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> allPermission) {
                    Log.d("THPOSI", "onPermissionsAlreadyGranted");
                    // An IOException from creating the crop file is only printed, and the flow
                    // ends without opening the cropper.
                    try {
                        handleResultFromPicture(fragment.getActivity());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> allPermission) {
                    Log.d("THPOSI", "onPermissionsGranted");
                    try {
                        handleResultFromPicture(fragment.getActivity());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> allPermission) {
                    SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
                }
            });
        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode, R.string.access_storage_rationale, permissions);
    }

    public void checkPermissionsAndHandleResultFromCrop(int requestCode, final Intent data, final ResultFromCropListener resultFromCropListener) {
        if(!(fragment.getActivity() instanceof ActionPermission)) {
            throw new IllegalArgumentException("The activity must implements ActionPermission");
        }
        PermissionsManager permissionsManager = ((ActionPermission) fragment.getActivity()).getPermissionManager();
        final String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Unlike the picture method, this records the crop output before asking for permissions,
        // so getCroppedImageFile returns it even when access is denied. data must carry a UCrop
        // output URI, since its path is read at once.
        Uri resultUri = UCrop.getOutput(data);
        GlobalContents.setCroppedImageFile(new File(resultUri.getPath()));
            permissionsManager.registerPermissionCallbacks(requestCode, new PermissionCallbacks() {

                @Override
                public void onPermissionsAlreadyGranted(int requestCode, List<String> allPermission) {
                    handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                }

                @Override
                public void onPermissionsGranted(int requestCode, List<String> allPermission) {
                    handleResultFromCrop(fragment.getActivity(), resultFromCropListener);
                }

                @Override
                public void onPermissionsDenied(int requestCode, List<String> allPermission) {
                    SnackbarHelper.make(fragment.getView(), R.string.access_storage_permission_denied);
                }
            });
        permissionsManager.doCheckForPermissions(fragment.getActivity(), requestCode, R.string.access_storage_rationale, permissions);
    }

    /**
     * Creates an empty, uniquely named .jpg in the app's external pictures directory and first
     * creates that directory if it is missing. The prefix is JPEG_ plus the local time to the
     * second, and createTempFile appends a unique part, so two calls in the same second still get
     * different files. A null storageDir makes createTempFile use the system temp directory. On
     * IOException the method returns null.
     */
    private File createImageFile(Activity activity) {
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir != null) {
            if(!storageDir.exists()) {
                Log.d(TAG, storageDir.getAbsolutePath() + " not exists, creating");
                if(storageDir.mkdirs()) {
                    Log.d(TAG, storageDir.getAbsolutePath() + " created");
                }
            }
        }
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Record starts the camera capture and Gallery starts the video picker. The neutral button has
     * no listener, so it only closes the dialog.
     */
    private void displayTakeVideoAndPickVideoDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("You wish to take a video from gallery or record?")
                .setPositiveButton("Record", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTakeVideoIntent(activity);
                    }
                })
                .setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startPickVideoIntent();
                    }
                })
                .setNeutralButton(R.string.buttonCancel, null)
                .create().show();
    }

    private void startTakePictureAndPickPhotoIntent(Activity activity) {
        Log.d(TAG, "startTakePictureAndPickPhotoIntent");
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");

        Intent chooserIntent = Intent.createChooser(pickPhoto, activity.getString(R.string.intent_title_select_picture));
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // photoFile is replaced on every call, so only the latest camera target is kept. If no
        // file could be made, the capture intent goes out without EXTRA_OUTPUT.
        photoFile = createImageFile(activity);
        if (photoFile != null) {
            takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, getUri(activity, photoFile));
        }
        // EXTRA_INITIAL_INTENTS lists the camera capture next to the gallery apps in the same
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhoto });
        // Started on the fragment rather than the activity, so the result is delivered to the
        // fragment with request code 9.
        fragment.startActivityForResult(chooserIntent, 9);
    }

    private void startTakeVideoIntent(Activity activity) {
        Intent videoCaptureIntent = new MaterialCamera(activity)
                .qualityProfile(1)
                .autoSubmit(false)
                .allowRetry(true)
                .showPortraitWarning(false)
                .getIntent();

        // The recorded video comes back to the fragment with request code 13.
        fragment.startActivityForResult(videoCaptureIntent, 13);
    }

    private void startPickVideoIntent() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The picked video comes back to the fragment with request code 15.
        fragment.startActivityForResult(Intent.createChooser(intent, "Select Video"),
                15);
    }

    private void handleResultFromCrop(Activity activity, ResultFromCropListener r) {
        r.run(activity);
    }

    /**
     * Builds the crop request. The destination is a new empty file, stored in GlobalContents
     * first. The source is the result's data URI when there is one, otherwise photoFile, otherwise
     * another new empty file.
     */
    private void handleResultFromPicture(Activity activity) throws IOException {
        Log.d(TAG, "handleResultFromPicture");
        File croppedImageFile = createImageFile(activity);
        if (croppedImageFile == null) {
            throw new IOException("Could not create the crop file");
        }
        GlobalContents.setCroppedImageFile(croppedImageFile);
        // createTempFile has already created the file, so the createNewFile branch runs only if
        // the file was removed in between.
        if(croppedImageFile.exists()) {
            Log.d(TAG, "croppedImageFile created ");
        } else {
            if(croppedImageFile.createNewFile()) {
                Log.d(TAG, "croppedImageFile created ");
            }
        }
        Uri sourceUri = null;
        // A result carrying a data URI is treated as a pick from the gallery. Otherwise the source
        // is taken from photoFile below.
        if(data != null) {
            if(data.getData() != null) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(data.getDataString());
                Uri contentUri = Uri.fromFile(f);
                mediaScanIntent.setData(contentUri);
                activity.sendBroadcast(mediaScanIntent);
                sourceUri = data.getData();
                // photoFile is overwritten with a File named after the URI string. Because it is
                // static, a later result without a data URI falls back to this value.
                photoFile = new File(sourceUri.toString());
            }
        }
        if(sourceUri == null) {
            if(photoFile == null) {
                // With no photo remembered, an empty new file is handed to the cropper as the
                // source.
                sourceUri = getUri(activity, createImageFile(activity));
            } else {
                sourceUri = getUri(activity, photoFile);
            }
        }
        Log.d(TAG, "Source " + sourceUri.toString());
        Uri destinationUri = Uri.fromFile(croppedImageFile);
        Log.d(TAG, "cropped " + destinationUri.toString());
        Log.d(TAG, "cropped real " + sourceUri.toString());
        UCrop.Options options = new UCrop.Options();
        options.setToolbarColor(activity.getResources().getColor(R.color.actionBarBackgroundInverse));
        options.setToolbarWidgetColor(activity.getResources().getColor(R.color.actionBarTextColorInverse));
        options.setStatusBarColor(activity.getResources().getColor(R.color.actionBarBackground));
        options.setActiveWidgetColor(activity.getResources().getColor(R.color.textHeader));
        // 8:8 fixes a square aspect, and the output is capped at 480 by 480 pixels. The cropped
        // result returns to the fragment with request code 10.
        Intent uCropIntent = UCrop.of(sourceUri, destinationUri)
                .withOptions(options)
                .withAspectRatio(8, 8)
                .withMaxResultSize(480, 480)
                .getIntent(activity.getApplicationContext());
        fragment.startActivityForResult(uCropIntent, 10);
    }

    private Uri getUri(Activity activity, File imageFile) {
        // The authority is the package name plus .fileprovider and must match a FileProvider
        // declared for this app. getUriForFile throws IllegalArgumentException for files outside
        // that provider's configured paths.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imageFile);
    }

    /**
     * Queries the DATA column for a content URI and returns the first row's value. Any failure,
     * such as a null cursor, a missing column or no rows, returns an empty string. The cursor is
     * closed in every case.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns whichever file was last stored in GlobalContents: the empty crop destination set by
     * handleResultFromPicture, or the UCrop output set by checkPermissionsAndHandleResultFromCrop.
     */
    public File getCroppedImageFile() {
        return GlobalContents.getCroppedImageFile();
    }

    /**
     * Run with the current activity once storage access is granted after a crop; by then the
     * cropped file is available from getCroppedImageFile.
     */
    public interface ResultFromCropListener {
        public void run(Activity activity);
    }
}
