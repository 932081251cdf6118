/*
 * Callback that receives a finished task batch, plus the check-state codes that tasks carry after
 * execution.
 */
package com.elvator.automationtools;

import com.elvator.tools.tasks.IndependentTask;

import java.util.List;

public interface OnTasksFinishedListener {

    public final static int CHECK_STATE_UNCHECKED = 0;
    public final static int CHECK_STATE_SUCCESS = 1;
    public final static int CHECK_STATE_UNKNOWN = 2;

    void onTaskFinished(final List<IndependentTask> tasks);
}
