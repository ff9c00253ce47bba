/*
 * Names the single file used for camera captures, falling back to internal storage when no
 * external cache directory is available.
 */
package com.bravavex.intelligentpow.tools;

import android.app.Activity;

import java.io.File;

public class FileUtil {

    /**
     * The file the camera writes a capture to: capture.jpg in the external cache, or in the
     * internal cache when there is no external storage. Each capture overwrites the last.
     */
    public static File getCaptureFile(Activity activity) {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        // The file is only named here, not created; the camera app writes it.
        return new File(dir, "capture.jpg");
    }
}
