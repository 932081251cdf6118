package com.dm.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the image at the URL passed in the "url" extra. It is downloaded off the main thread; a
 * failed download or a left swipe closes the viewer.
 */
public class ShowNetImageActivity extends Activity {

    private Bitmap bitmap;
    private ImageView imageView;

    /**
     * Message 1 closes the viewer; any other message shows the downloaded bitmap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 1) {
                imageView.setImageBitmap(bitmap);
            } else {
                MMCUtil.syncPrompt("图片加载失败");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netimage);
        imageView = (ImageView) findViewById(R.id.netimage);
        final String url = getIntent().getStringExtra("url");
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
                conn.disconnect();
                handler.sendEmptyMessage(bitmap == null ? 1 : 0);
            } catch (Exception e) {
                Log.d("DM_DEBUG", e.toString(), e);
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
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
