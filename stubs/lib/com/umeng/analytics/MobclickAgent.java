// Stand-in for the Umeng analytics SDK's MobclickAgent (not served here): the two calls the app makes, as no-ops.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
