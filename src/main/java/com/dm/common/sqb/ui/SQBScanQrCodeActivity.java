package com.dm.common.sqb.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Takes the payer's payment code and returns it with result code 162 under "qr_scan_result"; the
 * code comes from the starting intent's "qr_scan_result" extra or is typed (or sent by a scanner
 * acting as a keyboard) into the field. Leaving the screen otherwise cancels.
 */
public class SQBScanQrCodeActivity extends Activity {

    public static final int RESULT_CODE_SCAN = 162;
    public static final String EXTRA_SCAN_RESULT = "qr_scan_result";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        String code = getIntent().getStringExtra(EXTRA_SCAN_RESULT);
        if (!TextUtils.isEmpty(code)) {
            returnCode(code);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                returnCode(text);
            }
        });
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
    }

    private void returnCode(String code) {
        setResult(RESULT_CODE_SCAN, new Intent().putExtra(EXTRA_SCAN_RESULT, code));
        finish();
    }
}
