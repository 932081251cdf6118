package com.dm.ui.activity.tool;

import com.elvator.common.ContentDetailView;

/**
 * Shows the text passed in the "ContentDetail" extra, read aloud and browsable like any content
 * detail view. When started for a result, a right swipe confirms it with RESULT_OK; leaving any
 * other way gives RESULT_CANCELED.
 */
public class ContentShowActivity extends ContentDetailView {

    @Override
    protected void onFlingRight() {
        if (getCallingActivity() != null) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        super.onFlingRight();
    }
}
