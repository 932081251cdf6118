/*
 * A background task whose work step does nothing and returns null.
 */
package com.dm.support;

import android.os.AsyncTask;

public class PostBackground extends AsyncTask<String,Integer,String> {
    @Override
    protected String doInBackground(String... strings) {
        return null;
    }
}
