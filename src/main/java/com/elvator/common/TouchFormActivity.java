/*
 * Base activity that stores itself as mContext in onCreate and holds per-screen entry and help
 * prompt strings for subclasses to overwrite. getContextHelpString falls back to a fixed string
 * when the help field is null.
 */
package com.elvator.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class TouchFormActivity extends AppCompatActivity 
{
    protected final int mInitSeed = 0;
    protected int mSeed;
    protected Context mContext;
    protected String mEnterString = "此界面尚未设置提示语";
    protected String mContextHelpString = "此界面尚未提供帮助信息";
    protected boolean mIsEvaluationVersion = false;
    /**
     * These static flags are shared by every instance of every subclass, unlike the per-instance
     * mIsEvaluationVersion.
     */
    public static boolean mIsB5530 = false;
    public static boolean mStaticIsEvaluation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
    }
    
    private Handler mHandler = new Handler();
    
    protected String getContextHelpString()
    {
        if ( mContextHelpString != null )
            return mContextHelpString;
        else
            return "此界面尚未设置帮助提示语，请设置";
    }
    
    public boolean isEvaluationVersion() 
    {
    	return mIsEvaluationVersion;
    }
}
