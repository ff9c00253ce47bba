/*
 * Shows the icon that AppConfig holds, decoded by getIconBitmap from the text ClipSquare saves, in
 * a single image view. Tapping the image closes the screen and returns to whichever screen opened
 * it.
 */
package com.bravavex.intelligentpow.UI;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bravavex.intelligentpow.R;
import com.bravavex.intelligentpow.tools.AppConfig;

/**
 * 查看大头像，点击关闭。
 */
public class IconBig extends AppCompatActivity {

    private ImageView icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iconbig);
        icon = (ImageView) findViewById(R.id.iconbig);
        icon.setImageBitmap(AppConfig.getInstance().getIconBitmap());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
