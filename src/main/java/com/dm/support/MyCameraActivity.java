/*
 * An activity that only runs the base onCreate, with no layout or behaviour.
 */
package com.dm.support;

import android.app.Activity;
import android.os.Bundle;

public class MyCameraActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		
    }
}
