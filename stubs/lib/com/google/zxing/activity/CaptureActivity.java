// Stand-in for the QR/barcode scanner screen of the zxing scanner module (not served here): no camera, the code comes from the intent or is typed.
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Result contract: 161 with String extra "qr_scan_result" for a code, RESULT_OK when the user
 * asks for manual entry, RESULT_CANCELED otherwise. A code given in the starting intent's
 * "qr_scan_result" extra is returned at once; otherwise the user types it into the field.
 */
public class CaptureActivity extends Activity {

    public static final int RESULT_CODE_QR_SCAN = 161;
    public static final String INTENT_EXTRA_KEY_QR_SCAN = "qr_scan_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent().getStringExtra(INTENT_EXTRA_KEY_QR_SCAN);
        if (!TextUtils.isEmpty(code)) {
            returnCode(code);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setHint("code");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String text = input.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                returnCode(text);
            }
        });
        Button manual = new Button(this);
        manual.setText("manual");
        manual.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(input);
        layout.addView(ok);
        layout.addView(manual);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }

    private void returnCode(String code) {
        setResult(RESULT_CODE_QR_SCAN, new Intent().putExtra(INTENT_EXTRA_KEY_QR_SCAN, code));
        finish();
    }
}
