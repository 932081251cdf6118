/*
 * Runs batches of automation tasks on a background HandlerThread while holding a wake lock, then
 * posts the batch back to the main-thread UiHandler, which passes it to the caller's
 * OnTasksFinishedListener. requestExecuteTasks packs the task list and the listener into a
 * two-element array, and that same array travels through both handlers. mCurIndependentTask is
 * shared between the worker thread and UI-thread callbacks (download results and accessibility
 * polling), so those callbacks can signal the step that is currently running. UiHandler remembers
 * the DownloadInfo from the latest MSG_DOWNLOAD_PREPARE, so a later download-finished or
 * download-failed message can verify and install the file or report failure to the current task.
 */
package com.elvator.automationtools;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;

import com.elvator.common.IDmSpeakEndListener;
import com.elvator.common.SessionManager;
import com.elvator.common.UrlDownloader;
import com.elvator.common.Util;
import com.elvator.common.WeakReferenceHandler;
import com.elvator.common.security.ApkPackageParser;
import com.elvator.support.Md5;
import com.elvator.tools.tasks.Conditions;
import com.elvator.tools.tasks.DownloadInfo;
import com.elvator.tools.tasks.IndependentTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutomationApplication extends Application {
    /**
     * Codes handled by UiHandler: MSG_DOWNLOAD_PREPARE carries a DownloadInfo to remember,
     * MSG_TASK_FINISHED carries the tasks-and-listener array, and MSG_POLLING triggers an
     * accessibility check. They must stay distinct from the UrlDownloader codes handled in the
     * same switch.
     */
    public static final int MSG_DOWNLOAD_PREPARE = 1000;
    public static final int MSG_TASK_FINISHED   = 1100;
    public static final int MSG_POLLING         = 1200;

    /**
     * Handled only by the worker-thread handler, never by UiHandler.
     */
    private static final int MSG_EXECUTE_TASKS  = 1;

    /**
     * Created while the application object is constructed, so it is bound to the looper of the
     * constructing thread.
     */
    private final UiHandler mUiHandler = new UiHandler(this);
    private Handler mThreadHandler;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Written by the worker thread and read from UI-thread callbacks, which copy it into a local
     * first because it can be set to null between their check and their use.
     */
    private IndependentTask mCurIndependentTask = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // init wake lock
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // SCREEN_DIM keeps the screen on (dimmed) while tasks run; ON_AFTER_RELEASE resets the
        // user-activity timer at release, so the screen does not go off the moment work ends.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, "MainApplication");

        // One worker thread means batches queue and run one at a time, in the order they were
        // requested.
        HandlerThread workerThread = new HandlerThread("TaskWorker");
        workerThread.start();
        mThreadHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_EXECUTE_TASKS) {
                    Object[] tasksAndListener = (Object[]) msg.obj;
                    final List<IndependentTask> tasks = (List<IndependentTask>) tasksAndListener[0];
                    final OnTasksFinishedListener autoCheck = (OnTasksFinishedListener) tasksAndListener[1];
                    executeTasks(tasks, autoCheck);
                    // Posted only after executeTasks returns, including after an early stop, so
                    // the listener always runs on the UI thread with the whole batch done.
                    mUiHandler.obtainMessage(MSG_TASK_FINISHED, tasksAndListener).sendToTarget();
                }
            }
        };
    }

    /**
     * 立即发声
     * @param content 需要发声的文本
     */
    public void speakNow(final String content, final IDmSpeakEndListener speakEndListener) {
        SessionManager.getInstance().speakNow(SessionManager.VOICE_TYPE_MAIN, content, speakEndListener);
    }

    /**
     * 立即发声到文本尾部
     * @param content 需要发声的文本
     */
    public void speakNowToEnd(final String content, final IDmSpeakEndListener speakEndListener) {
        SessionManager.getInstance().speakNowToEnd(SessionManager.VOICE_TYPE_MAIN, content, speakEndListener);
    }

    /**
     * 请求后台线程，执行任务列表
     * @param tasks 任务列表
     * @param autoCheck 任务完成后的回调
     */
    public void requestExecuteTasks(final List<IndependentTask> tasks, final OnTasksFinishedListener autoCheck) {
        // Index 0 is the task list and index 1 the listener; both handlers read it in that order.
        // executeTasks reorders this list in place, so it must be modifiable, and the listener
        // receives the reordered list.
        Object[] tasksAndListener = new Object[] {tasks, autoCheck};
        mThreadHandler.obtainMessage(MSG_EXECUTE_TASKS, tasksAndListener).sendToTarget();
    }

    /**
     * 通知当前任务其循环步骤已完成
     * @param loopId 循环步骤的 id
     * @param resultCode 结果码
     */
    public void signalLoopTaskComplete(int loopId, int resultCode) {
        IndependentTask currentTask = mCurIndependentTask;
        if (currentTask != null) {
            currentTask.signalLoopTaskComplete(loopId, resultCode);
        }
    }

    /**
     * Runs on the worker thread. It saves and clears two stored flags, moves the prepared tasks
     * forward, runs every task in order while setting check states, stops early only if an install
     * task fails, then restores the flags, releases the wake lock and speaks a summary.
     */
    private void executeTasks(final List<IndependentTask> tasks, final OnTasksFinishedListener autoCheck) {
        // Acquire a wake lock
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        // Each flag is read and then forced to false for the whole run; afterwards it is written
        // back to true only if it was true before. Example: FirstOpenInputMethod true before the
        // run, false while tasks run, true again after.
        boolean firstOpenInputMethod = SessionManager.getInstance().GBool(
                "FirstOpenInputMethod", true);
        SessionManager.getInstance().PBool("FirstOpenInputMethod", false);
        boolean lruAFEnable = SessionManager.getInstance().GBool("LruAFEnable", true);
        SessionManager.getInstance().PBool("LruAFEnable", false);

        // 准备编号在 30 到 50 之间的任务，移到第一组任务之后执行
        List<IndependentTask> firstPriorityTasks = new ArrayList<IndependentTask>();
        // Removes tasks whose prepare id lies in [PREPARED_TASK_MIN, PREPARED_TASK_MAX] inclusive
        // and keeps their relative order. Removing through the iterator avoids a
        // ConcurrentModificationException.
        Iterator<IndependentTask> iter = tasks.iterator();
        while (iter.hasNext()) {
            IndependentTask indTask = iter.next();
            int prepareId = indTask.getPrepareId();
            if (prepareId >= Conditions.PREPARED_TASK_MIN && prepareId <= Conditions.PREPARED_TASK_MAX) {
                iter.remove();
                firstPriorityTasks.add(indTask);
            }
        }
        if (!firstPriorityTasks.isEmpty()) {
            // index counts the leading run of tasks in group GID_DMPHONEAPP and stops at the first
            // task outside it. Example: groups [G, G, X, G] with G = GID_DMPHONEAPP give index 2,
            // so the prepared tasks go in before X. If the first task is outside G, they go first.
            int index = 0;
            for (IndependentTask independentTask : tasks) {
                int taskId = independentTask.getTaskId();
                if (Conditions.getGroupIdByTaskId(taskId) == Conditions.GID_DMPHONEAPP) {
                    index++;
                } else {
                    break;
                }
            }
            tasks.addAll(index, firstPriorityTasks);
        }

        boolean failed = false;
        // tasks.size() is read on every pass, so the list must not change size while the loop
        // runs.
        for (int i = 0; i < tasks.size(); ++i) {
            IndependentTask task = mCurIndependentTask = tasks.get(i);
            int loopId = task.getLoopId();
            // Queues the first accessibility poll before the task runs, and the poll finds this
            // task through mCurIndependentTask.
            registerAccessibilityEnableIfNeed(loopId);
            if (mCurIndependentTask.execute(SessionManager.getInstance())) {
                boolean ignoreCheckState = task.isIgnoreCheckState();
                // On success the task gets CHECK_STATE_SUCCESS, or CHECK_STATE_UNKNOWN if it
                // ignores check state. A failed task leaves its state unchanged, and the run stops
                // only when the failed task is an install task.
                int checkSate = ignoreCheckState ? OnTasksFinishedListener.CHECK_STATE_UNKNOWN : OnTasksFinishedListener.CHECK_STATE_SUCCESS;
                mCurIndependentTask.setCheckState(checkSate);
            } else if (Conditions.isInstallTask(loopId)) {
                failed = true;
                break;
            }
            mCurIndependentTask = null;
        }
        // Restores the flags saved at the start, but only those that were true.
        if (lruAFEnable) {
            SessionManager.getInstance().PBool("LruAFEnable", lruAFEnable);
        }
        if (firstOpenInputMethod) {
            SessionManager.getInstance().PBool("FirstOpenInputMethod", firstOpenInputMethod);
        }
        // Paired with the conditional acquire at the start, so the lock is released once even if
        // it was already held.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Failed is true only when an install task failed; every other outcome is reported as
        // completion.
        String msg = failed ? "下载安装出错，请稍后再试！" : "自动化配置完成";
        speakNowToEnd(msg, null);
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    /**
     * Accepts the file only if its size is within 512 bytes of the expected size, its MD5 matches,
     * its package name matches and its certificate check passes. Example: expected 1,000,000 with
     * actual 1,000,400 passes on size; 1,000,600 fails. A rejected file is deleted and the step is
     * signalled CHECK_STATE_UNCHECKED; an accepted one is installed and signalled -1. A null info
     * does nothing.
     */
    private void onDownloadFinished(final DownloadInfo downloadInfo) {
        if (downloadInfo != null) {
            String downloadDir = Conditions.getDownloadDir(this);
            String downloadFile = downloadDir + downloadInfo.mDownloadFileName;
            ApkPackageParser parser = ApkPackageParser.getInstance(this, downloadFile);
            final String targetPackageName = parser.getPackageName();
            String finalMd5 = Md5.md5(new java.io.File(downloadFile));
            long finalSize = parser.getSize();
            final boolean sizeNotChanged = Math.abs(downloadInfo.mFileSize - finalSize) < 512;
            if (!sizeNotChanged || !finalMd5.equals(downloadInfo.mFileMD5) ||
                    !downloadInfo.mPkgName.equals(targetPackageName) ||
                    !Util.isArchiveSignedByDMCertificate(this, downloadFile)) {
                parser.deleteFile();
                signalLoopTaskComplete(downloadInfo.mLoopId, OnTasksFinishedListener.CHECK_STATE_UNCHECKED);
                return;
            }
            Util.installThirdPartyApplication(downloadInfo.mActivity, downloadInfo.mDownloadFileName, downloadInfo.mLoopId);
            signalLoopTaskComplete(downloadInfo.mLoopId, -1);
        }
    }

    /**
     * Speaks the network-failure message even when no download info was recorded; the current step
     * is signalled only when info exists.
     */
    private void onDownloadFaild(final DownloadInfo downloadInfo) {
        speakNow("网络连接失败，请检查网络后再试！", null);
        if (downloadInfo != null) {
            signalLoopTaskComplete(downloadInfo.mLoopId, OnTasksFinishedListener.CHECK_STATE_UNCHECKED);
        }
    }

    /**
     * Acts only for the two accessibility loop ids and only while the service is still off; the
     * first check comes 2000 ms later.
     */
    private void registerAccessibilityEnableIfNeed(int loopId) {
        if ((loopId == Conditions.IS_ACCESSIBILITY_ENABLED || loopId == Conditions.IS_ACCESSIBILITY_SERVICE_ENABLED)
                && !Conditions.ifByID(this, Conditions.IS_ACCESSIBILITY_SERVICE_ENABLED)) {
            mUiHandler.sendEmptyMessageDelayed(MSG_POLLING, 2000);
        }
    }

    /**
     * Runs on the UI thread. While the current task is an accessibility step, it signals -1 once
     * the service is on, or checks again every 1000 ms. Polling stops once the current task is
     * null or is a different kind of step.
     */
    private void accPolling() {
        IndependentTask currentTask = mCurIndependentTask;
        if (currentTask != null) {
            int loopId = currentTask.getLoopId();
            if (loopId == Conditions.IS_ACCESSIBILITY_ENABLED || loopId == Conditions.IS_ACCESSIBILITY_SERVICE_ENABLED) {
                if (Conditions.ifByID(this, Conditions.IS_ACCESSIBILITY_SERVICE_ENABLED)) {
                    signalLoopTaskComplete(mCurIndependentTask.getLoopId(), -1);
                } else {
                    mUiHandler.sendEmptyMessageDelayed(MSG_POLLING, 1000);
                }
            }
        }
    }

    /**
     * Dispatches main-thread messages to the application passed in as outter; it is static so it
     * holds no implicit reference to the outer instance.
     */
    private static final class UiHandler extends WeakReferenceHandler<AutomationApplication> {
        /** 最近一次准备下载的信息，下载完成或失败时使用 */
        private DownloadInfo mLastDownloadInfo = null;

        public UiHandler(AutomationApplication outter) {
            super(outter);
        }

        @Override
        protected void handleMessage(Message msg, AutomationApplication outter) {
            switch (msg.what) {
                case MSG_DOWNLOAD_PREPARE:
                    // Only one pending download is remembered, so a second prepare message
                    // replaces the first.
                    mLastDownloadInfo = (DownloadInfo) msg.obj;
                    break;
                case UrlDownloader.MSG_DL_FINISHED: // 下载完成
                    // The info is cleared after use, so a repeated finish message passes null and
                    // does nothing.
                    outter.onDownloadFinished(mLastDownloadInfo);
                    mLastDownloadInfo = null;
                    break;
                case UrlDownloader.MSG_DL_FAILED: // 下载失败
                    outter.onDownloadFaild(mLastDownloadInfo);
                    mLastDownloadInfo = null;
                    break;
                case UrlDownloader.MSG_DL_PROGRESS: // 下载进度
                    // arg1 holds the progress percentage sent by UrlDownloader.
                    outter.speakNow("已下载百分之" + msg.arg1, null);
                    break;
                case MSG_TASK_FINISHED: {
                    Object[] tasksAndListener = (Object[]) msg.obj;
                    final List<IndependentTask> tasks = (List<IndependentTask>) tasksAndListener[0];
                    final OnTasksFinishedListener autoCheck = (OnTasksFinishedListener) tasksAndListener[1];
                    // The listener runs on the UI thread and gets the list as reordered by
                    // executeTasks.
                    autoCheck.onTaskFinished(tasks);
                    break;
                }
                case MSG_POLLING: {
                    outter.accPolling();
                    break;
                }
            }
        }
    }
}
