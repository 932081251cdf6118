/*
 * Holds one list of IndependentTask objects, the group unit that AutomationTaskData keeps three
 * of.
 */
package com.dm.support.automation;

import com.elvator.tools.tasks.IndependentTask;

import java.util.List;

/**
 * <p>
 * 自动化配置任务封装类
 * </p>
 */
public class AutomationTask {
    private List<IndependentTask> tasks;

    public List<IndependentTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<IndependentTask> tasks) {
        this.tasks = tasks;
    }
}
