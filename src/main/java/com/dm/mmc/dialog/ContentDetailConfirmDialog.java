/*
 * Shows a confirmation screen built on ContentDetailView whose two exits end the activity with a
 * result: the left path returns RESULT_CANCELED and the right path returns RESULT_OK. Button
 * captions come from two optional intent extras, and fall back to defaults chosen by
 * MMCUtil.isDMUser(). onCreate reads the extras into fields before captioning the buttons, because
 * optCancelText and optOkText read those fields.
 */
package com.dm.mmc.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvator.common.ContentDetailView;
import com.elvator.common.ContentTextView;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;

public class ContentDetailConfirmDialog extends ContentDetailView {

    /**
     * Intent extra key for the left button caption; an absent or empty value makes optCancelText
     * use its default.
     */
    public static final String SET_INTENT_LEFT_TEXT = "SetIntentLeftText";

    public static final String SET_INTENT_RIGHT_TEXT = "SetIntentRightText";

    private String leftButtonText;

    private String rightButtonText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_contentdetailconfirm);

        Intent intent = getIntent();
        leftButtonText = intent.getStringExtra(SET_INTENT_LEFT_TEXT);
        rightButtonText = intent.getStringExtra(SET_INTENT_RIGHT_TEXT);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativelayout);
        // The layout is made focusable so that the inherited key listener set on it can receive
        // key events.
        layout.setOnKeyListener(onKeyListener);
        layout.setFocusable(true);

        textView = (ContentTextView) findViewById(R.id.text);

        initTextView();
        initContentDisplay();

        TextView btnLeft = (TextView) findViewById(R.id.btn_left);
        // Each button is wired only if the layout contains it, and its click runs the same handler
        // as the matching fling.
        if (btnLeft != null) {
            btnLeft.setText(optCancelText());
            btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFlingLeft();
                }
            });
        }

        TextView btnRight = (TextView) findViewById(R.id.btn_right);
        if (btnRight != null) {
            btnRight.setText(optOkText());
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFlingRight();
                }
            });
        }
    }

    @Override
    protected void onFlingLeft() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onFlingRight() {
        setResult(RESULT_OK);
        finish();
    }

    protected String optCancelText() {
        if (!TextUtils.isEmpty(leftButtonText))
            return leftButtonText;
        // With no supplied caption, MMCUtil.isDMUser() chooses between the swipe hint "左划取消" and
        // the plain "取消".
        return MMCUtil.isDMUser() ? "左划取消" : "取消";
    }

    protected String optOkText() {
        if (!TextUtils.isEmpty(rightButtonText))
            return rightButtonText;

        return MMCUtil.isDMUser() ? "右划确定" : "确定";
    }

    /**
     * Always returns the fixed caption "确定", whatever extras were passed.
     */
    protected String onOkText() {
        return "确定";
    }

}
