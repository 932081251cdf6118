/*
 * Application class that installs the crash handler, exposes itself and its context through static
 * fields, logs each created activity's class name, sets up push and a notification service, and
 * creates the Bluetooth client manager. The static helpers read the application field, so they
 * work only after onCreate has run. weekUpApp uses the isAppRunning check and acts only when the
 * app is not in front.
 */
package com.dm.dmbtspp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elvator.automationtools.AutomationApplication;
import com.elvator.support.Fusion;
import com.dm.common.UmPushHelper;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.service.ServiceLifeHelper;
import com.dm.mmc.service.UmNotificationHandleService;

import java.util.List;

public class DmBTSPPApplication extends AutomationApplication {
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    public static DmBTSPPApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        // add crash exception handler
        CrashHandler.getInstance().initial();

        context = this;
        application = this;

        // 设定捕获Activity的生命周期
        registerActivityLifecycleCallbacks(new DefaultActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                Log.d("DM_IGNORE", "activity name -> " + a.getClass().getName());
            }
        });

        // preInit always runs, but init runs only once PreferenceCache reports that the privacy
        // agreement was accepted.
        UmPushHelper.getInstance().preInit();
        if (PreferenceCache.isAgreePrivacy(this)) {
            UmPushHelper.getInstance().init();
        }
        // this.getContext() calls the static getter, which already returns this instance because
        // context was assigned above.
        ServiceLifeHelper.getInstance().startService(this.getContext(), UmNotificationHandleService.class, null);
        // The manager is created last, so getBTClientManager returns null to anything that calls
        // it during the earlier steps of onCreate.
        mBTClientManager = new BTClientManager(this);
    }

    public static Context getContext() {
        return context;
    }

    public static boolean canWeekUpApp() {
        return !application.isAppRunning();
    }

    public static void weekUpApp(Context activity, Class<? extends Activity> targetActClazz) {
        weekUpApp(activity, targetActClazz, -1);
    }

    /**
     * targetExtra becomes the notifyType extra; the two-argument overload passes -1.
     */
    public static void weekUpApp(Context activity, Class<? extends Activity> targetActClazz, int targetExtra) {
        if (!canWeekUpApp()) {
            return;
        }

        ActivityManager mActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 20 tasks are scanned. The first task whose base activity belongs to this
        // package is moved to the front along with the home screen, targetActClazz is started, and
        // the method returns. If no task matches, nothing is started.
        List<ActivityManager.RunningTaskInfo> list = mActivityManager.getRunningTasks(20);
        for (ActivityManager.RunningTaskInfo rti : list) {
            if (rti.baseActivity != null && rti.topActivity != null) {
                if (rti.baseActivity.getPackageName().equals(activity.getPackageName())) {
                    mActivityManager.moveTaskToFront(rti.id, ActivityManager.MOVE_TASK_WITH_HOME);
                    Intent i = new Intent(activity, targetActClazz);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.putExtra("notifyType", targetExtra);
                    i.setAction(Intent.ACTION_MAIN);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    activity.startActivity(i);
                    return;
                }
            }
        }
    }

    /**
     * Only list.get(0) is checked, using a substring match, so any top activity whose class name
     * contains com.dm. counts as running. An empty list or a null top activity gives false.
     */
    public boolean isAppRunning() {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
        return !Fusion.isEmpty(list) && null != list.get(0).topActivity && list.get(0).topActivity.getClassName().contains("com.dm.");
    }

    public static boolean equalTopActivity(Class<? extends Activity> activityClazz) {
        return application.isTopActivity(activityClazz);
    }

    /**
     * Every returned task is checked with an exact class-name match, so this is true when the
     * class is the top activity of any task, not only the front one.
     */
    public boolean isTopActivity(Class<? extends Activity> activityClazz) {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = mActivityManager.getRunningTasks(Integer.MAX_VALUE);
        if (!Fusion.isEmpty(list)) {
            for (ActivityManager.RunningTaskInfo info : list) {
                if (null != info.topActivity && info.topActivity.getClassName().equals(activityClazz.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Empty versions of every callback, so the anonymous subclass in onCreate overrides only
     * onActivityCreated.
     */
    private static class DefaultActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }


    // ****************** About Bluetooth *******************
    private BTClientManager mBTClientManager = null;


    public BTClientManager getBTClientManager() {
        return mBTClientManager;
    }
}
