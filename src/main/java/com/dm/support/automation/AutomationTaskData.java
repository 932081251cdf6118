/*
 * Holds the three task groups of an automation config, filled from JSON by
 * AutomationTaskResponse.getTaskData. getAppUsefulTaskList merges the setting and system-manager
 * groups, leaves out the installer group, and then keeps only what Conditions.groupTasks files
 * under GID_DMVOICE. toString reports group sizes only.
 */
package com.dm.support.automation;

import com.elvator.support.Fusion;
import com.elvator.tools.tasks.Conditions;
import com.elvator.tools.tasks.IndependentTask;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 自动化任务列表
 * </p>
 */
public class AutomationTaskData {
    private AutomationTask installerTasks;
    private AutomationTask settingTasks;
    private AutomationTask systemManagerTasks;

    public AutomationTask getInstallerTasks() {
        return installerTasks;
    }

    public void setInstallerTasks(AutomationTask installerTasks) {
        this.installerTasks = installerTasks;
    }

    public AutomationTask getSettingTasks() {
        return settingTasks;
    }

    public void setSettingTasks(AutomationTask settingTasks) {
        this.settingTasks = settingTasks;
    }

    public AutomationTask getSystemManagerTasks() {
        return systemManagerTasks;
    }

    public void setSystemManagerTasks(AutomationTask systemManagerTasks) {
        this.systemManagerTasks = systemManagerTasks;
    }

    /**
     * Setting tasks are added before system-manager tasks; a null group or an empty list adds
     * nothing, so with both absent the grouping receives an empty list.
     */
    public List<IndependentTask> getAppUsefulTaskList() {
        List<IndependentTask> allTask = new ArrayList<>();
        if (settingTasks != null && !Fusion.isEmpty(settingTasks.getTasks())) {
            allTask.addAll(settingTasks.getTasks());
        }

        if (systemManagerTasks != null && !Fusion.isEmpty(systemManagerTasks.getTasks())) {
            allTask.addAll(systemManagerTasks.getTasks());
        }

        // Returns only the GID_DMVOICE entry of the grouping.
        return Conditions.groupTasks(allTask).get(Conditions.GID_DMVOICE);
    }

    @Override
    public String toString() {
        // A null group, or a group with a null list, counts as 0.
        return "AutomationTaskData{" +
                "installerTasks.size=" + (installerTasks == null || installerTasks.getTasks() == null ? 0 : installerTasks.getTasks().size()) +
                ", settingTasks.size=" + (settingTasks == null || settingTasks.getTasks() == null ? 0 : settingTasks.getTasks().size()) +
                ", systemManagerTasks.size=" + (systemManagerTasks == null || systemManagerTasks.getTasks() == null ? 0 : systemManagerTasks.getTasks().size()) +
                '}';
    }
}
