package com.dm.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;

/**
 * Shows a downloaded WeChat image, read from the local file named in the "mediaPath" extra. A
 * file that cannot be decoded, or a left swipe, closes the viewer.
 */
public class ShowWXImageActivity extends Activity {

    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netimage);
        ImageView imageView = (ImageView) findViewById(R.id.netimage);
        String path = getIntent().getStringExtra("mediaPath");
        bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            MMCUtil.syncPrompt("图片加载失败");
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onDestroy() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        super.onDestroy();
    }

    private int x, y;
    private boolean actionStart;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                actionStart = true;
                x = (int) event.getX();
                y = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A mostly horizontal move of more than 200 px to the left closes the viewer.
                int _x = (int) event.getX();
                int _y = (int) event.getY();
                if (actionStart && Math.abs(_x - x) > Math.abs(_y - y) && x - _x > 200) {
                    actionStart = false;
                    finish();
                }
                break;
        }
        return true;
    }
}
