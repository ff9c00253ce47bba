/*
 * Loads the picture whose file path arrives in the "path" extra and shows it. Confirm stores a
 * cropped icon in AppConfig and returns RESULT_OK. Cancel returns RESULT_CANCELED, and so does a
 * path that is missing or cannot be read. clip takes the largest centred square that fits, scales
 * it down when it is larger than ICON_SIZE, and encodes it as PNG text.
 */
package com.bravavex.intelligentpow.UI;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.AppConfig;
import com.bravavex.intelligentpow.tools.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 头像裁剪：取extra "path"图片的中间正方形，缩小后以Base64存入AppConfig。
 */
public class ClipSquare extends AppCompatActivity {

    /**
     * Edge length in pixels of the stored icon; squares that are already smaller keep their own
     * size.
     */
    private static final int ICON_SIZE = 200;
    private ImageView image;
    private Button confirm;
    private Button cancel;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clipsquare);
        image = (ImageView) findViewById(R.id.clip_image);
        confirm = (Button) findViewById(R.id.clip_confirm);
        cancel = (Button) findViewById(R.id.clip_cancel);

        String path = getIntent().getStringExtra("path");
        // The isFile check keeps decodeFile away from a missing path or a directory. decodeFile
        // gives null for a file it cannot decode, so both cases end at the toast below.
        bitmap = path == null || !new File(path).isFile() ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            // Returning here stops the buttons from getting listeners on a screen that is already
            // finishing.
            return;
        }
        image.setImageBitmap(bitmap);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.getInstance().setIcon(clip(bitmap));
                setResult(RESULT_OK);
                finish();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** 裁出中间的正方形，缩到至多ICON_SIZE，返回PNG的Base64字符串（getIconBitmap解码的形式） */
    private String clip(Bitmap src) {
        int side = Math.min(src.getWidth(), src.getHeight());
        // For a 640x480 picture, side is 480 and the crop starts at x 80, y 0, so equal 80-pixel
        // strips are cut from the left and the right.
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side);
        if (side > ICON_SIZE) {
            // Scaled with filtering, so a 480-pixel square becomes 200x200; a 150x150 square is
            // kept as it is.
            square = Bitmap.createScaledBitmap(square, ICON_SIZE, ICON_SIZE, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect here.
        square.compress(Bitmap.CompressFormat.PNG, 100, out);
        LogUtil.v("Bravavex", "头像 " + square.getWidth() + "x" + square.getHeight());
        // Base64.DEFAULT wraps the output into lines rather than giving one long string.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
