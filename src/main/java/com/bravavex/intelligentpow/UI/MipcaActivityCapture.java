/*
 * Opens the camera in onResume and releases it in onPause, while the SurfaceHolder callbacks track
 * whether the preview surface exists. The preview starts only when both the camera and the surface
 * are ready, from whichever of the two arrives second. Every preview frame goes to decode, and the
 * first frame that yields text sets done, returns that text and closes the screen. The back key
 * returns 200 instead of RESULT_CANCELED.
 */
package com.bravavex.intelligentpow.UI;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.LogUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 二维码扫描：相机预览的每一帧用zxing解码，读到的第一个码作为extra "result"返回（RESULT_OK）；
 * 按返回键退出返回200，AddDevice随后重新搜索局域网。
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set and cleared by the surface callbacks; openCamera reads it to decide whether to start the
     * preview itself or leave that to surfaceCreated.
     */
    private boolean hasSurface = false;
    /**
     * Frames can keep arriving after finish is called; this flag stops a second result from being
     * set.
     */
    private boolean done = false;
    /**
     * Size of the frames the camera delivers, read once when it opens; decode needs it to
     * interpret the byte array.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * One reader is reused for every frame, and decode resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (done || data == null) {
                return;
            }
            String text = decode(data);
            if (text != null) {
                done = true;
                LogUtil.v("Bravavex", "扫描结果：" + text);
                Intent intent = new Intent();
                intent.putExtra("result", text);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    /** 打开相机并设好预览回调；预览画面在surface就绪后开始 */
    private void openCamera() {
        // Guards against opening the camera twice; releaseCamera sets it back to null in onPause.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open opens the first back-facing camera. It throws a RuntimeException when
            // that camera is in use or unavailable, and returns null when the device has no back
            // camera, so both cases are handled here.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Rotates only the on-screen image; the frame bytes keep the camera's own orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(previewCallback);
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            LogUtil.v("Bravavex", "预览失败：" + e.toString());
        }
    }

    /** NV21帧的亮度部分即可解码，读不出码时返回null */
    private String decode(byte[] data) {
        try {
            // Reads the first width*height bytes of the frame as luminance. For a 640x480 NV21
            // frame that is the first 307200 bytes, and the colour data after them is ignored. The
            // window covers the whole frame, and false means the image is not mirrored.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
                    0, 0, previewWidth, previewHeight, false);
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed before stopping, so no frame reaches decode after the camera
            // is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onBackPressed() {
        setResult(200);
        finish();
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Does nothing when onPause has already released the camera, since camera is null by then.
        releaseCamera();
        super.onDestroy();
    }
}
