/*
 * Provides static launchers that start the camera or the gallery with the caller's request code,
 * and a helper that turns a returned Intent into a file path. For the camera, the caller supplies
 * the capture file and receives the result in its own onActivityResult. The path helper reads the
 * Uri in the result's data.
 */
package com.bravavex.intelligentpow.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Starts the camera or the gallery for a picture and resolves a picked picture to its file path.
 */
public class PhotoPicker {

    public static void launchCamera(Activity activity, int requestCode, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the full-size picture is written to this file rather than
        // returned as a thumbnail in the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchGallery(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limits the picker to images in the shared external media store.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A file:// Uri gives its path; a content:// Uri is looked up in the media store. Returns
     * null when the result holds no picture.
     */
    public static String getPhotoPathByLocalUri(Context context, Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = null;
        try {
            // Asks only for the DATA column, which holds the file path the media store keeps for
            // the image.
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex gives -1 when the provider has no such column, which leaves path
                // null.
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any failure of the query is logged and the method returns null.
            LogUtil.v("Bravavex", "photo path fail");
        } finally {
            // Closed in finally, so the cursor is freed on both the success path and the failure
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
}
