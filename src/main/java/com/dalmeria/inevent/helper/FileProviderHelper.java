package com.dalmeria.inevent.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Files shared with other apps go through the FileProvider declared as "<package>.fileprovider"
 * over the app's external files dir (res/xml/file_paths.xml).
 */
public class FileProviderHelper {

    /**
     * A new empty file in the app's external files dir of the given type, or null if it can't be
     * created.
     */
    public static File createFile(Context context, String type, String extension) {
        File storageDir = context.getExternalFilesDir(type);
        if (storageDir == null) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            return File.createTempFile(timeStamp + "_", "." + extension, storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Uri getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * The file path behind uri: the MediaStore DATA column for a content uri when the provider
     * has one, otherwise the uri's own path.
     */
    public static String getPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }
}
